package com.dorderio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.invitations";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "exampleInvt";
  public static final int VERSION_CODE = 462;
  public static final String VERSION_NAME = "4.7.2";
  public static final String BASE_HTTPS_URL = "https://app.example/";
}
