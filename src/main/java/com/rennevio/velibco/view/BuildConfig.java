package com.rennevio.velibco.view;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rennevio.valenbici.view";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "valenbici";
  public static final int VERSION_CODE = 273;
  public static final String VERSION_NAME = "2.7.1";
}
