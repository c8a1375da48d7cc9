package com.evrorex.service.util;

import android.text.Html;

/**
 * Turns HTML into the plain text a reader sees.
 */
public class HtmlHelper {

	public static String cleanup(String html) {
		return html == null ? "" : Html.fromHtml(html).toString().trim();
	}
}
