package com.melnonix.voicecall;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnonix.voicecall";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "38.4.50";
  public static final boolean IS_PLAY_STORE_BUILD = false;
}
