package com.ralrelix.gimbalslf4jimpl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralrelix.gimbalslf4jimpl";
  public static final String BUILD_TYPE = "release";
}
