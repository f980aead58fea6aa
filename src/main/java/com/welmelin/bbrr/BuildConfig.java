package com.welmelin.bbrr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.tmgp.bbcnact";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CN_blazblueACT";
  public static final int VERSION_CODE = 29013;
  public static final String VERSION_NAME = "1.55";
}
