package com.syretro.mbm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syretro.mbm.direkt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direkt";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "0.200";
  public static final boolean DIREKT = true;
}
