package com.valvodex.generic;

/**
 * What a volume's selection asks of the library screen.
 */
public enum GenVolumeSelectAction {
    Download, Open, Info, Purchase, Syncronize, Reset, Hide, Unhide
}
