/*
 * Base of the app's activities. It starts an analytics session in onStart, ends it in onStop and
 * logs a page view on each resume. It also passes resume and pause on to one optional
 * OnActivityStateChange, which subclasses set to hook into those lifecycle points.
 */
package com.evrorex.ui.framework;

import android.app.Activity;
import android.os.Handler;

import com.evrorex.service.util.AnalyticsHelper;

/**
 * The activities' base: analytics sessions and page views, and the state hooks of the screen.
 */
public class BaseActivity extends Activity {

	/**
	 * Created with the activity, so it is bound to the looper of the thread that constructs it.
	 */
	public Handler handler = new Handler();
	protected OnActivityStateChange onActivityStateChange;

	public Handler getHandler() {
		return handler;
	}

	public void setOnActivityStateChange(OnActivityStateChange onActivityStateChange) {
		this.onActivityStateChange = onActivityStateChange;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.endSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.pageViewEvent(this);
		// Runs after the page view is logged.
		if (onActivityStateChange != null)
			onActivityStateChange.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (onActivityStateChange != null)
			onActivityStateChange.pause();
	}
}
