package com.dalmeria.inevent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.whitelabel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generatingFlavor";
  public static final int VERSION_CODE = 431;
  public static final String VERSION_NAME = "3.3.6p23";
  public static final boolean INSTRUMENTATION = false;
}
