/*
 * Re-exports this package's R.id and R.layout values as constants in the nested classes Id and
 * Layout, so the rest of the library refers to its views and layouts through one class. Each
 * constant is copied from R when its class is loaded. An entry added here needs a matching
 * resource under src/main/res, or R lacks the field and the build fails.
 */
package com.taltavik.riextensions;

/**
 * The Android resource ids the library looks up, taken from the R class that aapt generates from
 * src/main/res into this package.
 */
public final class ResourceIds {

	/**
	 * View ids declared in the library's layout files.
	 */
	public static final class Id {
		public static final int skip_btn = R.id.skip_btn;
		public static final int server_ad_call_to_action = R.id.server_ad_call_to_action;
		public static final int serverside_ad_container = R.id.serverside_ad_container;
		public static final int server_ad_title = R.id.server_ad_title;
		public static final int server_ad_text = R.id.server_ad_text;
		public static final int server_ad_image = R.id.server_ad_image;
		public static final int server_ad_icon = R.id.server_ad_icon;
		public static final int dialogWebView = R.id.dialogWebView;
		public static final int cinematicView = R.id.cinematicView;
		public static final int cinematicFullVideoView = R.id.cinematicFullVideoView;
	}

	/**
	 * Layout resources the library inflates its ad, dialog and cinematic views from.
	 */
	public static final class Layout {
		public static final int serverside_adview_final = R.layout.serverside_adview_final;
		public static final int layout_button = R.layout.layout_button;
		public static final int custom_dialog = R.layout.custom_dialog;
		public static final int cinematic_webview = R.layout.cinematic_webview;
		public static final int cinematic_videoviewactivity = R.layout.cinematic_videoviewactivity;
		public static final int adview_serverside = R.layout.adview_serverside;
	}
}
