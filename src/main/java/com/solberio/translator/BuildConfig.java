package com.solberio.translator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solberio.translator";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 146;
  public static final String VERSION_NAME = "1.4.1";
  public static final boolean LEGACY_140 = false;
}
