package com.valvodex.generic.format;

import org.xml.sax.Attributes;

/**
 * An element of the puzzle data read from its attributes (a block, a special cell ...).
 */
public class GenFormatObject {

	public void startParse(Attributes attributes) {
	}
}
