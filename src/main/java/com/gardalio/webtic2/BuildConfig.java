package com.gardalio.webtic2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.gardalio.movieplanet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "movieplanet";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.0.1";
}
