package com.peltabex.mediation.ads.adapters.Vast;

public final class R {

	public static final class dimen {
		public static final int fab_margin = 2131165333;
	}

	public static final class drawable {
		public static final int ic_arrow_back_white_24dp = 2131230895;
		public static final int ic_arrow_forward_white_24dp = 2131230896;
		public static final int ic_close_white_24dp = 2131230899;
		public static final int ic_open_in_browser_white_24dp = 2131231069;
		public static final int ic_refresh_white_24dp = 2131231074;
		public static final int ic_share_white_24dp = 2131231075;
	}

	public static final class id {
		public static final int back_button = 2131296299;
		public static final int forward_button = 2131296381;
		public static final int refressh_button = 2131296485;
		public static final int webview = 2131296577;
		public static final int webview_controls = 2131296578;
	}

	public static final class layout {
		public static final int activity_in_app_browser = 2131492891;
	}

	public static final class string {
		public static final int app_name = 2131689501;
		public static final int title_activity_in_app_browser = 2131689618;
	}

	public static final class style {
		public static final int InAppBrowserTheme = 2131755177;
	}
}
