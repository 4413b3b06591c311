package com.valvodex.generic;

/**
 * The header of one puzzle as VolumeParserHandler reads it from a volume file.
 */
public class GenPuzzleInfo {
    public String puzzleId;
    public String puzzleSize;
    public int mask;
    public String puzzleIdVariant;
    public String puzzleModel;
    public String puzzleName;
    public String puzzleDifficulty;
    public String puzzleDots;
}
