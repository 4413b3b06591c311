package com.valvodex.generic;

import android.graphics.Bitmap;

/**
 * Game specific part of a puzzle's state: its progress and its thumbnails, both worked out from
 * the puzzle data (caf) and the save XML.
 */
public interface IPuzzleProgressCalculator {
    /**
     * @return progress from 0 to 1.
     */
    float calculatePuzzleProgress(String caf, String save);

    /**
     * @return the small thumbnail at index 0 and the large one at index 1.
     */
    Bitmap[] generatePuzzleThumbnails(String caf, String save);
}
