package com.tormeto.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hu.mon.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hu_mon";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "5.3";
}
