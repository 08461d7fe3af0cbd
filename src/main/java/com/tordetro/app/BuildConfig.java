package com.tordetro.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tordetro.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 379;
  public static final String VERSION_NAME = "0.0.379";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("true");
  public static final boolean IS_HERMES_ENABLED = Boolean.parseBoolean("true");
}
