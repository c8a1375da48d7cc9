/*
 * Defines the contract an analytics backend implements so that AnalyticsHelper can drive every
 * backend the same way. The helper calls session start and end, pushes user attributes such as id,
 * coordinates, country and city, and forwards named events. Event methods receive a context, the
 * event name string and a parameter map whose keys are AnalyticParameterName strings. Each
 * implementation decides how these are sent.
 */
package com.evrorex.service.util;

import android.content.Context;

import java.util.Map;

public interface AnalyticsProvider {
	
	/**
	 * Start the session.
	 * @param context Activity context.
	 */
	void startSession(Context context);

	/**
	 * End the session.
	 * @param context Activity context.
	 */
	void endSession(Context context);
	
	/**
	 * AnalyticsHelper calls this only with a non-blank id taken from shared preferences.
	 */
	void setUserId(String userId);
	
	/**
	 * AnalyticsHelper passes coordinates as text produced by Double.toString.
	 */
	void setUserCoordinates(String latitude, String longitude);
	
	void setUserCountry(String country);
	
	void setUserCity(String city);
	
	void setIpAddress(String ip);
	
	void setUserAgent(String userAgent);

	void logAppInstalledEvent(Context context);

	/**
	 * Takes no context or parameters, so implementations receive nothing about which page was
	 * viewed.
	 */
	void logPageViewedEvent();
	
	/**
	 * type is the event name, such as "Ad Action Taken", and the map may be empty when no known ad
	 * key was supplied.
	 */
	void logAdActionTakenEvent(Context context,String type,Map<String, String> paramMap); 
	
	void logAdDisplayedEvent(Context context,String type,Map<String, String> paramMap);
	
	void logAdFailedEvent(Context context,String type,Map<String, String> paramMap);
	
	void logImageSaveEventForModule(Context context,String label,Map<String, String> paramMap);
	
	void logShareStartEvent(Context context,String label,Map<String, String> paramMap);
	
	void logShareCompleteEvent(Context context,String label,Map<String, String> paramMap);
	
	void logUserLoginSuccessEvent(Context context,String label,Map<String, String> paramMap);
	
	void logDetailViewEvent(Context context,String type,Map<String, String> paramMap);
	
	void logModuleViewEvent(Context context,String type,Map<String, String> paramMap);
	
	void logSurveyLaunchEvent(Context context,String type,Map<String, String> paramMap);
	
	void logSurveyCancelEvent(Context context,String type,Map<String, String> paramMap);
	
	void logSurveySubmittedEvent(Context context,String type,Map<String, String> paramMap);
	
	void logSurveySubmitAttemptedEvent(Context context,String type,Map<String, String> paramMap);

	void logCalendarSavedEvent(Context context,String type,Map<String, String> paramMap);
	
	void logTutorialLaunchEvent(Context context,String type,Map<String, String> paramMap);

	void logTutorialCloseEvent(Context context,String type,Map<String, String> paramMap);

	void logTutorialFinishEvent(Context context,String type,Map<String, String> paramMap);

	void logTutorialSlideViewEvent(Context context,String type,Map<String, String> paramMap);

}
