package com.solberio.translator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solberio.translator";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 146;
  public static final String VERSION_NAME = "1.4.1";
  public static final boolean LEGACY_140 = false;
  // Where UpdateChecker fetches the update info: the stand-in update server on this machine.
  public static String UPDATE_URL = "http://127.0.0.1:8765/update.json";
}
