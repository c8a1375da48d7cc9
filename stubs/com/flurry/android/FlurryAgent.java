package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves: each call the app makes is
 * written to the Android log under the tag "FlurryAgent"; nothing is sent anywhere.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setContinueSessionMillis(long millis) {
		Log.i(TAG, "setContinueSessionMillis " + millis);
	}

	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "setLogEnabled " + enabled);
	}

	public static void setLogEvents(boolean logEvents) {
		Log.i(TAG, "setLogEvents " + logEvents);
	}

	public static void setLogLevel(int level) {
		Log.i(TAG, "setLogLevel " + level);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId " + userId);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventName + " " + parameters);
	}

	public static void onPageView() {
		Log.i(TAG, "onPageView");
	}
}
