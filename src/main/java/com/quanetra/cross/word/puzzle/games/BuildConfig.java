package com.quanetra.cross.word.puzzle.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanetra.cross.word.puzzle.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 210003;
  public static final String VERSION_NAME = "2.1";
}
