package com.garvirio.fifteenmin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.min15.sek24";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sek24";
  public static final int VERSION_CODE = 135;
  public static final String VERSION_NAME = "3.0.1";
  public static final String GOOGLE_LOGIN_ID = "YOUR_GOOGLE_LOGIN_CLIENT_ID.apps.googleusercontent.com";
  public static final String USER_AGENT_APP_ID = "24sek";
  public static final String URL_HOMEPAGE = "/m/24sek";
  public static final int SPLASHSCREEN_WAIT_TIME = 1333;
}
