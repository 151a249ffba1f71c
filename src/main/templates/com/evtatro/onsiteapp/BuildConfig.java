package com.evtatro.onsiteapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evtatro.onsiteapp";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.3";
  public static final String API_DOMAIN = "${api.domain}";
  public static final String ONSITE_APP_DOMAIN = "https://app.example/onsite";
}
