package com.obratra;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xiezhu.obratra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_release";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "3.1.4";
}
