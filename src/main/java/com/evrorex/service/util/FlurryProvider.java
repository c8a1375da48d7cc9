/*
 * Sends the app's analytics calls to FlurryAgent through the AnalyticsProvider interface. Every
 * event method that takes parameters hands them to the private logEvent, and logPageViewedEvent
 * uses pageViewEvent. Both wrap the FlurryAgent call in an InlineAsyncTask and catch any
 * Throwable, so a failure is only written to the log and never reaches the caller. startSession
 * reads the Flurry key from the Session config, and endSession closes the session. The setters for
 * IP address, user agent, coordinates, country and city, and logAppInstalledEvent, are empty, so
 * those values are never sent.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.util.Log;

import com.evrorex.ui.framework.Session;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryProvider implements AnalyticsProvider {

	/**
	 * Simple method to log events
	 * 
	 * @param context
	 * @param event
	 * @param parameters
	 */
	private void logEvent(final Context context, final String event, final Map<String, String> parameters) {
		// The outer try catches failures in creating or starting the task, and the inner one
		// catches failures of the Flurry call itself.
		try {
			new InlineAsyncTask() {
				@Override
				protected void onPostExecute(Object result) {

				}

				@Override
				protected Object doInBackground(Void... params) {
					try {
						// The context argument is never used; event and parameters are captured by
						// the anonymous task, which is why they are final.
						FlurryAgent.logEvent(event, parameters);
					} catch (Throwable t) {
						Log.e("logEvent", t.getMessage(), t);
					}
					// The result is discarded, because onPostExecute does nothing.
					return null;
				}
			}.execute();
		} catch (Throwable t) {
			Log.e("logEvent", t.getMessage(), t);
		}
	}

	/**
	 * Simple method to log a page view
	 */
	private void pageViewEvent() {
		try {
			new InlineAsyncTask() {
				@Override
				protected void onPostExecute(Object result) {

				}

				@Override
				protected Object doInBackground(Void... params) {
					try {
						// Unlike logEvent, this takes no name or parameters and only counts a page
						// view.
						FlurryAgent.onPageView();
					} catch (Throwable t) {
						Log.e("logEvent", t.getMessage(), t);
					}
					return null;
				}
			}.execute();
		} catch (Throwable t) {
			Log.e("logEvent", t.getMessage(), t);
		}
	}

	/**
	 * Starts a Flurry session when a Flurry key is configured
	 */
	public void startSession(Context context) {
		try {
			// A null anywhere in this getter chain throws, the catch below logs it, and no session
			// is started.
			String flurryKey = Session.getInstance().getConfig().getSettings().getFlurryKey();
			// The Flurry logging flags are set before the key check, so they apply even when no
			// key is configured.
			FlurryAgent.setLogEnabled(true);
		    FlurryAgent.setLogEvents(true);
		    FlurryAgent.setLogLevel(Log.VERBOSE);
			if (flurryKey != null) {
				FlurryAgent.onStartSession(context, flurryKey);
			}
		} catch (Exception ex) {
			Log.e("Flurry.startSession", ex.getMessage(), ex);
		}		
	}

	/**
	 * Ends the Flurry session
	 */
	public void endSession(Context context) {
		// Unlike startSession, there is no try here, so an exception from FlurryAgent reaches the
		// caller.
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void setUserId(String userId) {
		// This is the only user attribute forwarded to Flurry.
		FlurryAgent.setUserId(userId);
	}

	/**
	 * These setters are empty implementations, so the values are accepted and dropped.
	 */
	@Override
	public void setIpAddress(String ipAddress) {
	}

	@Override
	public void setUserAgent(String userAgent) {
	}

	@Override
	public void setUserCoordinates(String latitude, String longitude) {
	}

	@Override
	public void setUserCountry(String country) {
	}

	@Override
	public void setUserCity(String city) {
	}
	
	/**
	 * Each event method passes its eventName and parameters to logEvent unchanged, so the event
	 * type lives only in the name the caller chooses.
	 */
	@Override
	public void logAdActionTakenEvent(Context context, String eventName, final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logAdDisplayedEvent(Context context, String eventName, final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logAdFailedEvent(Context context, String eventName, final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	/**
	 * The install event has no name or parameters and is not recorded.
	 */
	@Override
	public void logAppInstalledEvent(Context context) {
	}

	@Override
	public void logCalendarSavedEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logDetailViewEvent(Context context, String eventName, final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logImageSaveEventForModule(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logModuleViewEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logShareStartEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logShareCompleteEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logSurveyCancelEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logSurveyLaunchEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logSurveySubmitAttemptedEvent(Context context,
			String eventName, final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logSurveySubmittedEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logTutorialLaunchEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logTutorialCloseEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logTutorialFinishEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logTutorialSlideViewEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);
	}

	@Override
	public void logUserLoginSuccessEvent(Context context, String eventName,
			final Map<String, String> parameters) {
		logEvent(context, eventName, parameters);		
	}

	@Override
	public void logPageViewedEvent() {
		pageViewEvent();		
	}
}
