package com.hc360.myhealthcheck360;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.hc360.myhealthcheck360";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.3.0";
  public static final int VERSION_CODE = 325;
}
