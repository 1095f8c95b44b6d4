package com.example.twitchteamviewer;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f060021;

    public static final int ic_launcher_background = 0x7f060068;

    public static final int purple_200 = 0x7f0602ff;

    public static final int purple_500 = 0x7f060300;

    public static final int purple_700 = 0x7f060301;

    public static final int teal_200 = 0x7f06030e;

    public static final int teal_700 = 0x7f06030f;

    public static final int white = 0x7f060312;

    private color() {}
  }

  public static final class drawable {
    public static final int gradient_overlay = 0x7f0800d5;

    public static final int ic_launcher_foreground = 0x7f0800e0;

    private drawable() {}
  }

  public static final class id {
    public static final int gameName = 0x7f0a00fe;

    public static final int loadingProgress = 0x7f0a012a;

    public static final int noStreamsText = 0x7f0a0175;

    public static final int playerView = 0x7f0a019d;

    public static final int profileImage = 0x7f0a01a2;

    public static final int streamTitle = 0x7f0a01eb;

    public static final int streamerName = 0x7f0a01ec;

    public static final int viewPager = 0x7f0a0228;

    public static final int viewerCount = 0x7f0a022f;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0d001c;

    public static final int item_stream = 0x7f0d0039;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0f0000;

    public static final int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f11001c;

    public static final int error_loading_streams = 0x7f110031;

    public static final int loading = 0x7f11006d;

    public static final int no_streams = 0x7f1100d2;

    private string() {}
  }

  public static final class style {
    public static final int Theme_TwitchTeamViewer = 0x7f120296;

    private style() {}
  }
}
