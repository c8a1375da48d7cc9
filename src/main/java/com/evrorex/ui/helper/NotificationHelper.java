/*
 * Shows a short toast using the application context, so callers need no activity of their own.
 */
package com.evrorex.ui.helper;

import android.widget.Toast;

import com.evrorex.ui.ABApplication;

/**
 * Short messages to the user.
 */
public class NotificationHelper {

	public static void shortToast(String text) {
		Toast.makeText(ABApplication.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
