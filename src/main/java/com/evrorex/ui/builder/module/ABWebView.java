package com.evrorex.ui.builder.module;

import android.content.Context;
import android.webkit.WebView;

/**
 * The app's web view for pages shown inside its screens and dialogs.
 */
public class ABWebView extends WebView {

	public ABWebView(Context context) {
		super(context);
	}
}
