package com.peltabex.mediation.common;

public final class R {
  public static final class drawable {
    public static final int ic_arrow_back_white_24dp = 0x7f0800af;
    public static final int ic_arrow_forward_white_24dp = 0x7f0800b0;
    public static final int ic_close_white_24dp = 0x7f0800b3;
    public static final int ic_open_in_browser_white_24dp = 0x7f08015d;
    public static final int ic_refresh_white_24dp = 0x7f080162;
    public static final int ic_share_white_24dp = 0x7f080163;
  }

  public static final class id {
    public static final int back_button = 0x7f09002b;
    public static final int forward_button = 0x7f09007d;
    public static final int refressh_button = 0x7f0900e5;
    public static final int webview = 0x7f090141;
    public static final int webview_controls = 0x7f090142;
  }

  public static final class layout {
    public static final int activity_in_app_browser = 0x7f0c001b;
  }

  public static final class string {
    public static final int app_name = 0x7f0f001d;
    public static final int title_activity_in_app_browser = 0x7f0f0092;
  }

  public static final class style {
    public static final int InAppBrowserTheme = 0x7f1000a9;
  }

  public static final class dimen {
    public static final int fab_margin = 0x7f070095;
  }
}
