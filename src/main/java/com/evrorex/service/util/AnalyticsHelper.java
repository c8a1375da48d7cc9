/*
 * Forwards analytics calls to a registry of providers. The registry is a static map seeded with
 * one Flurry provider, and putProvider adds Piwik providers to it. Each public method builds a
 * parameter map keyed by AnalyticParameterName strings, then walks the map and calls the matching
 * AnalyticsProvider method on every entry. startSession pushes the user id and location to
 * providers before starting their sessions. The map is a plain HashMap, so the order in which
 * providers are called is unspecified and access is not synchronized.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.TutorialConfig;
import com.evrorex.service.config.transfer.TutorialSlide;
import com.evrorex.ui.framework.BaseActivity;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AnalyticsHelper {
	
	/**
	 * Shared-preference key that setUserId reads first. When its stored value is blank, the
	 * "user_name" preference is used instead.
	 */
	public static final String USER_ID = "analytic_user_id";
	
	/**
	 * Keys for the event parameter maps; providers receive these exact strings.
	 */
	public static final class AnalyticParameterName
	{
		public static final String FeedTitle = "Feed Title";
		public static final String ItemTitle = "Item Title";
		public static final String ModuleTitle = "Module Title";
		public static final String UserId = "UserId";
		public static final String UserName = "User Name";
		public static final String SurveyTitle = "Survey Title";
		public static final String AdAction = "Action";
		public static final String AdProvider = "Provider";
		public static final String AdZone = "Zone";
		public static final String AdProviderId = "ProviderId";
		public static final String PreviousModule = "Previous Module";
		public static final String TutorialId = "Tutorial Id";
		public static final String TutorialSlideTitle = "Tutorial Slide Title";
		public static final String TutorialSlideIndex = "Tutorial Slide Index";
	}
	
	/**
	 * Event names passed to providers. AdActionTaken, AdDisplayed, AdFailed and CalendarEntrySaved
	 * have the same text as the AD_* and CALENDAR_ENTRY_SAVED constants further down.
	 */
	public static final class AnalyticEventName
	{
		public static final String AdActionTaken = "Ad Action Taken";
		public static final String AdDisplayed = "Ad Displayed";
		public static final String AdFailed = "Ad Failed";
		public static final String ImageSaved = "Image Saved";
		public static final String TabSelected = "Tab Selected";
		public static final String CameraConfigured = "Camera Configured";
		public static final String CommentPosted =  "Comment Posted";
		public static final String SurveyLaunched =  "Survey Launched";
		public static final String SurveyCancelled =  "Survey Cancelled";
		public static final String SurveySubmitted =  "Survey Submitted";
		public static final String EmailComposerLaunched =  "Email Composer Launched";
		public static final String FacebookLogin =  "Facebook Login";
		public static final String FeedSliderConfigured =  "Feed Slider Configured";
		public static final String ContentItemEdited =  "Content Item Edited";
		public static final String NewBinaryInstalled =  "New Binary Installed";
		public static final String PdfDownloadCompleted =  "PDF Download Completed";
		public static final String PdfDownloadStarted =  "PDF Download Started";
		public static final String ShareStarted =  "Share Started";
		public static final String ShareCompleted =  "Share Completed";
		public static final String DetailViewed =  "Detail Viewed";
		public static final String ModuleViewed =  "Module Viewed";
		public static final String SurveySubmitAttempted =  "Survey Submit Attempted";
		public static final String UserLogin =  "User Login";
		public static final String WebBrowserLaunched =  "Web Browser Launched";
		public static final String PdfViewed =  "PDF Viewed";
		public static final String CalendarEntrySaved =  "Calendar Entry Saved";
		public static final String TutorialLaunched =  "Tutorial Launched";
		public static final String TutorialClosed =  "Tutorial Closed";
		public static final String TutorialFinished =  "Tutorial Finished";
		public static final String TutorialSlideViewed = "Tutorial Slide Viewed";
	}
	
	/**
	 * Static initializers run in source order, so the session timeout is set on FlurryAgent before
	 * the FlurryProvider below is created.
	 */
	static
	{
		//Start a new session after no activity has been registered for 1 min
		FlurryAgent.setContinueSessionMillis(60000);
	}
	
	/**
	 * Keyed by "Flurry" for the built-in provider and by Piwik URL plus site id for added ones.
	 * Each key holds at most one provider.
	 */
	private static HashMap<String, AnalyticsProvider> providers;
	
	static
	{
		FlurryProvider flurryProvider = new FlurryProvider();
		providers = new HashMap<String, AnalyticsProvider>();
		providers.put("Flurry", flurryProvider);
	}
	
	/**
	 * Only PiwikProvider instances are stored; any other provider type is ignored without notice.
	 * The key is the URL string with the site id appended, so URL u with site id 3 gives key "u3".
	 * A later provider with the same URL and site id is dropped and the first one is kept.
	 */
	public static void putProvider(AnalyticsProvider provider)
	{
		if (provider instanceof PiwikProvider)
		{
			PiwikProvider piwikProvider = (PiwikProvider)provider;
			String url = piwikProvider.getPiwikUrl();
			int siteId = piwikProvider.getSiteId();
			String key = url + siteId;
			if (!providers.containsKey(key))
				providers.put(key, provider);
		}
	}
	
	/**
	 * Start the session.
	 * @param context Activity context.
	 */
	public static void startSession(Context context)
	{		
		// User id and location go to every provider before any provider's session starts, so those
		// attributes are already set when the session begins.
		setUserId();
		setUserLocation(context);

		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().startSession(context);
		
		}
	}

	/**
	 * End the session.
	 * @param context Activity context.
	 */
	public static void endSession(Context context)
	{
		// Resends the user id so that a name stored during the session reaches providers before
		// the session ends.
		setUserId();
		
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().endSession(context);
		
		}
	}

	
	public static void setUserId()
	{
		// The empty default makes a missing preference look the same as a blank one. For example,
		// a stored id of " " with a non-blank "user_name" sends the user name. If both are blank,
		// no provider is called.
		String userName = IOHelper.getSharedPreferences(USER_ID, "");
		if (userName == null || userName.trim().length() == 0) 
			userName = IOHelper.getSharedPreferences("user_name", "");
		if (userName != null && userName.trim().length() > 0)
		{
			Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
			while (it.hasNext()) 
			{
				Entry<String, AnalyticsProvider> pair =it.next();
				pair.getValue().setUserId(userName);
			}
		}
	}
	
	public static void setUserLocation(Context context) 
	{
		 // With no known location nothing is sent, not even country or city.
		 Location location = LocationHelper.getInstance().getLocation();
		 if (location != null) 
		 {
		        // Coordinates are sent as text from Double.toString, so a latitude of 51.5 becomes
		        // "51.5".
		        String lat = Double.toString(location.getLatitude());
		        String lon = Double.toString(location.getLongitude());
		        String country = null;
		        String city = null;
		        
		        // Geocoder lookups run synchronously on the calling thread. An IOException from
		        // either lookup leaves that value null and is otherwise ignored, so the
		        // coordinates are still sent.
		        Geocoder geocoder = new Geocoder(context);
		        try 
		        {
		        	// Country is the country code of the first address returned.
		        	List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		        	if (addressList != null && !addressList.isEmpty())
		        		country = addressList.get(0).getCountryCode();
		        } 
		        catch (IOException e) 
		        {
		        }
		        
		        try 
		        {
		        	// City is the sub-admin area of the first address returned.
		        	List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		        	if (addressList != null && !addressList.isEmpty())
		        		city = addressList.get(0).getSubAdminArea();
		        } 
		        catch (IOException e) 
		        {
		        }
			
			// Every provider gets the coordinates; country and city are sent only when a lookup
			// resolved them.
			Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
			while (it.hasNext()) 
			{
				Entry<String, AnalyticsProvider> pair =it.next();
				pair.getValue().setUserCoordinates(lat, lon);
	        	if (country != null) 
	        		pair.getValue().setUserCountry(country);
	        	if (city != null) 
	        		pair.getValue().setUserCity(city);
			}

		 }
	 }

	/**
	 * Adds only the titles that ConvertHelper reports as non-empty. A module title of "News" with
	 * an empty story title yields a map holding just "Module Title" → "News".
	 */
	private static Map<String, String> getModuleStory(Context context, String moduleTitle, String storyTitle)
	{
		Map<String, String> story = new HashMap<String, String>();
		
		if (!ConvertHelper.isEmpty(moduleTitle))
			story.put(AnalyticParameterName.ModuleTitle, moduleTitle);
		if (!ConvertHelper.isEmpty(storyTitle))
			story.put(AnalyticParameterName.ItemTitle, storyTitle);
		
		return story;
	}
	
	/**
	 * Renames the incoming keys "action", "provider", "providerId" and "zone" to their display
	 * names and drops every other key. For example, {"zone":"top","extra":"x"} becomes
	 * {"Zone":"top"}.
	 */
	private static HashMap<String, String> getAdValues(Context context, Map<String, String> values) 
	{
		HashMap<String, String> adValues = new HashMap<String, String>();
		
		if (values.containsKey("action"))
			adValues.put(AnalyticParameterName.AdAction, values.get("action"));
		if (values.containsKey("provider"))
			adValues.put(AnalyticParameterName.AdProvider, values.get("provider"));
		if (values.containsKey("providerId"))
			adValues.put(AnalyticParameterName.AdProviderId, values.get("providerId"));
		if (values.containsKey("zone"))
			adValues.put(AnalyticParameterName.AdZone, values.get("zone"));
			
		return adValues;
	}
	 
	/**
	 * Event names used by the ad and calendar logging methods below.
	 */
	public static final String AD_ACTION_TAKEN = "Ad Action Taken";
	public static final String AD_DISPLAYED = "Ad Displayed";
	public static final String AD_FAILED = "Ad Failed";
	public static final String CALENDAR_ENTRY_SAVED = "Calendar Entry Saved";

	/**
	 * getAdValues builds one map, and that same instance is passed to every provider.
	 */
	public static void logAdActionTakenEvent(Context context, Map<String, String> paramMap) 
	{
		HashMap<String, String>  eventParamList = getAdValues(context, paramMap);
		
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logAdActionTakenEvent(context, AD_ACTION_TAKEN, eventParamList);
		}
	}

	public static void logAdDisplayedEvent(Context context, Map<String, String> paramMap) 
	{
		HashMap<String, String>  eventParamList = getAdValues(context, paramMap);
		
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logAdDisplayedEvent(context, AD_DISPLAYED, eventParamList);
		}
	}

	
	/**
	 * The item title is stored even when it is null or empty, whereas the share events filter
	 * empty titles through getModuleStory.
	 */
	public static void logCalenderSavedEvent(Context context, String storyTitle) 
	{
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(AnalyticParameterName.ItemTitle, storyTitle);		
		
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logCalendarSavedEvent(context, CALENDAR_ENTRY_SAVED, paramMap);
		}
	}
	
	public static void logAdFailedEvent(Context context, Map<String, String> paramMap) 
	{
		HashMap<String, String>  eventParamList = getAdValues(context, paramMap);
		
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logAdFailedEvent(context, AD_FAILED, eventParamList);
		}
	}
	
	/**
	 * Like the calendar event, this stores the item title without filtering it and uses the
	 * ImageSaved event name.
	 */
	public static void logImageSaveEventforModule(Context context, String storyTitle) 
	{
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(AnalyticParameterName.ItemTitle, storyTitle);		
		
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logImageSaveEventForModule(context, AnalyticEventName.ImageSaved, paramMap);
		}
	}

	
	/**
	 * Share start and share complete build their parameters the same way, so either map may lack
	 * one or both titles.
	 */
	public static void logShareStartEvent(Context context, String moduleTitle, String storyTitle) 
	{
		Map<String, String> story = getModuleStory(context, moduleTitle, storyTitle);		

		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logShareStartEvent(context, AnalyticEventName.ShareStarted, story);
		}
	}
	
	
	public static void logShareCompleteEvent(Context context, String moduleTitle, String storyTitle) 
	{
		Map<String, String> story = getModuleStory(context, moduleTitle, storyTitle);		

		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logShareCompleteEvent(context, AnalyticEventName.ShareCompleted, story);
		}
	}
	
	
	public static void logUserLoginSuccessEvent(Context context,String username) 
	{
		
		// The map holds a single "User Name" entry and is the same instance for every provider.
		Map<String, String> paramMap = new CompactMap<String, String>();
		paramMap.put(AnalyticParameterName.UserName, username);
		
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logUserLoginSuccessEvent(context, AnalyticEventName.UserLogin, paramMap);
		}
	}
	
	/**
	 * Logs only when the story is non-null and the module's feed title is non-blank. Item title
	 * and module title are added only when each is non-blank.
	 */
	public static void logDetailViewEvent(Context context, Modules module, FeedStoryModel story)
	{
		if (story != null)
		{
			String title = module.getFeedTitle();
			// The trim check rejects whitespace-only titles such as "  ", in addition to whatever
			// ConvertHelper.isEmpty treats as empty.
			if (!ConvertHelper.isEmpty(title) && title.trim().length() > 0)
			{	
				String itemTitle;
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put(AnalyticParameterName.FeedTitle, title);
				itemTitle = story.getTitle();
				if (!ConvertHelper.isEmpty(itemTitle) && itemTitle.trim().length() > 0)
					paramMap.put(AnalyticParameterName.ItemTitle, itemTitle);

				// Reuses title to hold the tab title, which is sent as the module title parameter.
				title = module.getTabTitle();
				if (!ConvertHelper.isEmpty(title) && title.trim().length() > 0)
					paramMap.put(AnalyticParameterName.ModuleTitle, title);

				Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
				while (it.hasNext()) 
				{
					Entry<String, AnalyticsProvider> pair =it.next();
					pair.getValue().logDetailViewEvent(context, AnalyticEventName.DetailViewed, paramMap);
				}
			}
		}
	}

	/**
	 * The launch, close and finish tutorial events send only the tutorial identifier and send
	 * nothing when the tutorial is null.
	 */
	public static void logTutorialLaunchEvent(Context context, TutorialConfig tutorial)
	{
		if (tutorial != null)
		{			
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put(AnalyticParameterName.TutorialId, tutorial.getIdentifier());
			
			Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
			while (it.hasNext()) 
			{
				Entry<String, AnalyticsProvider> pair =it.next();
				pair.getValue().logTutorialLaunchEvent(context, AnalyticEventName.TutorialLaunched, paramMap);
			}
		}
	}

	public static void logTutorialCloseEvent(Context context, TutorialConfig tutorial)
	{
		if (tutorial != null)
		{			
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put(AnalyticParameterName.TutorialId, tutorial.getIdentifier());
			
			Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
			while (it.hasNext()) 
			{
				Entry<String, AnalyticsProvider> pair =it.next();
				pair.getValue().logTutorialCloseEvent(context, AnalyticEventName.TutorialClosed, paramMap);
			}
		}
	}
	
	public static void logTutorialFinishEvent(Context context, TutorialConfig tutorial)
	{
		if (tutorial != null)
		{			
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put(AnalyticParameterName.TutorialId, tutorial.getIdentifier());
			
			Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
			while (it.hasNext()) 
			{
				Entry<String, AnalyticsProvider> pair =it.next();
				pair.getValue().logTutorialFinishEvent(context, AnalyticEventName.TutorialFinished, paramMap);
			}
		}
	}

	public static void logTutorialSlideViewEvent(Context context, TutorialConfig tutorial, int index)
	{
		if (tutorial != null)
		{			
			// Logs only when the index is below the slide count. With 3 slides, index 2 is sent as
			// "Tutorial Slide Index" "2", while index 3 logs nothing.
			if (tutorial.getSlides() != null && index < tutorial.getSlides().size())
			{
				TutorialSlide slide = tutorial.getSlides().get(index);
				if (slide != null)
				{
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put(AnalyticParameterName.TutorialId, tutorial.getIdentifier());
					paramMap.put(AnalyticParameterName.TutorialSlideTitle, slide.getTitle());
					paramMap.put(AnalyticParameterName.TutorialSlideIndex, Integer.toString(index));
					
					Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
					while (it.hasNext()) 
					{
						Entry<String, AnalyticsProvider> pair =it.next();
						pair.getValue().logTutorialSlideViewEvent(context, AnalyticEventName.TutorialSlideViewed, paramMap);
					}
				}
			}
		}
	}
	
	/**
	 * Sends ModuleViewed only for a non-null module with a non-blank tab title, which is passed as
	 * the module title.
	 */
	public static void logModuledViewEvent(Context context, Modules module)
	{
		if (module != null)
		{
			String title = module.getTabTitle();
			if (!ConvertHelper.isEmpty(title) && title.trim().length() > 0)
			{	
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put(AnalyticParameterName.ModuleTitle, title);

				Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
				while (it.hasNext()) 
				{
					Entry<String, AnalyticsProvider> pair =it.next();
					pair.getValue().logModuleViewEvent(context, AnalyticEventName.ModuleViewed, paramMap);
				}
			}
		}
	}

	
	/**
	 * The activity is not passed on; each provider's logPageViewedEvent receives no parameters.
	 */
	public static void pageViewEvent(BaseActivity activity) 
	{
		Iterator<Entry<String, AnalyticsProvider>> it = providers.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<String, AnalyticsProvider> pair =it.next();
			pair.getValue().logPageViewedEvent();
		}
	}
}
