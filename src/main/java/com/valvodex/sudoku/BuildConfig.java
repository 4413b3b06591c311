package com.valvodex.sudoku;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvodex.sumsudoku";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sumsudokuGoogle";
  public static final int VERSION_CODE = 171;
  public static final String VERSION_NAME = "1.7.1";
  // Fields from product flavor: google
  public static final String FLAVOR_platform = "google";
  // Fields from product flavor: sumsudoku
  public static final String FLAVOR_variant = "sumsudoku";
}
