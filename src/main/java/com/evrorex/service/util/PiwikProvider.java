/*
 * Builds Piwik tracking URLs and sends each as a GET request in a background task. The user
 * setters store values in the visitor map, which track copies first, so every request after a
 * setter carries them and a per-call value with the same key wins. All event loggers funnel into
 * logEvent, which sends the name as both category and action and packs the parameters into a
 * numbered cvar JSON object; startSession and logPageViewedEvent send single fixed values, while
 * endSession and logAppInstalledEvent send nothing.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analytics provider that sends Piwik tracking requests to a Piwik server. Events go out as
 * e_c/e_a with their parameters as custom variables; calls Piwik has nothing for send nothing.
 */
public class PiwikProvider implements AnalyticsProvider {

	private final String piwikUrl;
	private final int siteId;
	/**
	 * The visitor values added to every request once they are set.
	 */
	private final Map<String, String> visitor = new LinkedHashMap<String, String>();

	public PiwikProvider(String piwikUrl, int siteId) {
		this.piwikUrl = piwikUrl;
		this.siteId = siteId;
	}

	public String getPiwikUrl() {
		return piwikUrl;
	}

	public int getSiteId() {
		return siteId;
	}

	/**
	 * Sends one tracking request off the UI thread; failures are only logged.
	 */
	private void track(Map<String, String> values) {
		// idsite and rec=1 lead every request; Uri.Builder percent-encodes each appended value.
		Uri.Builder builder = Uri.parse(piwikUrl).buildUpon()
			.appendQueryParameter("idsite", Integer.toString(siteId))
			.appendQueryParameter("rec", "1");
		// A copy, so per-call values override visitor entries for this request only without
		// changing visitor.
		Map<String, String> all = new LinkedHashMap<String, String>(visitor);
		all.putAll(values);
		for (Map.Entry<String, String> entry : all.entrySet())
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		final String url = builder.build().toString();
		// AsyncTask requires execute on the main thread, so track must be called from there; no
		// result is handed back.
		new InlineAsyncTask() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					// The response body is ignored; only a thrown failure matters.
					HttpClientHelper.getInstance().getDataAsString(url);
				} catch (Throwable t) {
					// Concatenating turns a null message into the text "null".
					Log.e("Piwik", "" + t.getMessage(), t);
				}
				return null;
			}
		}.execute();
	}

	private void logEvent(String eventName, Map<String, String> parameters) {
		Map<String, Object> cvar = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> entry : parameters.entrySet())
			cvar.put(Integer.toString(cvar.size() + 1), Arrays.asList(entry.getKey(), entry.getValue()));
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("e_c", eventName);
		values.put("e_a", eventName);
		// If serialising fails, cvar is left out and the event is still tracked.
		try {
			values.put("cvar", ParserHelper.getObjectMapper().writeValueAsString(cvar));
		} catch (Exception e) {
			Log.e("Piwik", e.getMessage(), e);
		}
		track(values);
	}

	/**
	 * Builds the one-entry map that startSession and logPageViewedEvent pass to track.
	 */
	private static Map<String, String> value(String name, String value) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put(name, value);
		return values;
	}

	@Override
	public void startSession(Context context) {
		track(value("new_visit", "1"));
	}

	/**
	 * No request marks the end of a session.
	 */
	@Override
	public void endSession(Context context) {
	}

	@Override
	public void setUserId(String userId) {
		visitor.put("uid", userId);
	}

	@Override
	public void setUserCoordinates(String latitude, String longitude) {
		visitor.put("lat", latitude);
		visitor.put("long", longitude);
	}

	@Override
	public void setUserCountry(String country) {
		// country must not be null; it is lowercased before storing.
		visitor.put("country", country.toLowerCase());
	}

	@Override
	public void setUserCity(String city) {
		visitor.put("city", city);
	}

	@Override
	public void setIpAddress(String ip) {
		visitor.put("cip", ip);
	}

	@Override
	public void setUserAgent(String userAgent) {
		visitor.put("ua", userAgent);
	}

	@Override
	public void logAppInstalledEvent(Context context) {
	}

	@Override
	public void logPageViewedEvent() {
		// Every page view is sent under the same fixed action name.
		track(value("action_name", "Page View"));
	}

	/**
	 * This and each logger below ignore the context and pass the type or label to logEvent as the
	 * event name; paramMap must not be null, since logEvent iterates it.
	 */
	@Override
	public void logAdActionTakenEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logAdDisplayedEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logAdFailedEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logImageSaveEventForModule(Context context, String label, Map<String, String> paramMap) {
		logEvent(label, paramMap);
	}

	@Override
	public void logShareStartEvent(Context context, String label, Map<String, String> paramMap) {
		logEvent(label, paramMap);
	}

	@Override
	public void logShareCompleteEvent(Context context, String label, Map<String, String> paramMap) {
		logEvent(label, paramMap);
	}

	@Override
	public void logUserLoginSuccessEvent(Context context, String label, Map<String, String> paramMap) {
		logEvent(label, paramMap);
	}

	@Override
	public void logDetailViewEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logModuleViewEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logSurveyLaunchEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logSurveyCancelEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logSurveySubmittedEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logSurveySubmitAttemptedEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logCalendarSavedEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logTutorialLaunchEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logTutorialCloseEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	@Override
	public void logTutorialFinishEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}

	/**
	 * The slide view is reported like every other event, with no slide-specific fields beyond
	 * paramMap.
	 */
	@Override
	public void logTutorialSlideViewEvent(Context context, String type, Map<String, String> paramMap) {
		logEvent(type, paramMap);
	}
}
