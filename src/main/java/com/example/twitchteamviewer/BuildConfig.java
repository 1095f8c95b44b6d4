package com.example.twitchteamviewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.example.twitchteamviewer.debug";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0.0";

  public static final String TWITCH_ACCESS_TOKEN = "";

  public static final String TWITCH_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";
}
