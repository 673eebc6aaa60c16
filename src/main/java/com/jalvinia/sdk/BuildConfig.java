package com.jalvinia.sdk;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodRelease";
  public static final String STORE_INSTALL_URL = "https://gameportal.example/download";
  // Environment-specific configurations
  public static final String PRODUCTION_STORE_PACKAGE = "com.jalvinia.store";
  public static final String SANDBOX_STORE_PACKAGE = "";
  public static final String LIBRARY_PACKAGE_NAME = "com.jalvinia.sdk";
  // Environment-specific web base URLs
  public static final String SANDBOX_WEB_BASE_URL = "https://sbx.gameportal.example";
  public static final String PRODUCTION_WEB_BASE_URL = "https://gameportal.example";
}
