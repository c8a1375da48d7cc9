package com.evrorex.ui.helper;

import android.webkit.WebView;

/**
 * Web view housekeeping.
 */
public class WebViewHelper {

	/**
	 * Drops the web view's cached pages and files, so each load is fresh.
	 */
	public static void clearCache(WebView webView) {
		webView.clearCache(true);
	}
}
