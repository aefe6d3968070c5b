package com.drarivex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drarivex.denmark.gp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GrandPrix_DK";
  public static final int VERSION_CODE = 1391;
  public static final String VERSION_NAME = "3.0.1391";
}
