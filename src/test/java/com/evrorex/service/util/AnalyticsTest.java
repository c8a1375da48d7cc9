/*
 * Tests AnalyticsHelper against providers registered with putProvider. One is a Piwik provider
 * aimed at a local HTTP server whose requests are queued for the test to read; others are
 * recording providers built by recorder. The session test checks the visit and event query
 * parameters that reach the server and the messages logged under the FlurryAgent tag. The other
 * tests check which registered providers receive a call and which events reach none. Background
 * tasks run inline from setUp, so a request goes out as soon as its task starts.
 */
package com.evrorex.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server's handler fills this queue and the test drains it with a timed poll. A request
	 * that never arrives ends the wait after five seconds with null, and the next assertion then
	 * fails.
	 */
	private final BlockingQueue<Uri> piwikRequests = new LinkedBlockingQueue<Uri>();
	private HttpServer piwik;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Port 0 lets the system pick a free port. The test reads it back through getAddress when
		// building the provider URL.
		piwik = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		piwik.createContext("/piwik.php", exchange -> {
			piwikRequests.add(Uri.parse(exchange.getRequestURI().toString()));
			// A length of -1 sends the 200 status with no body, and closing the exchange ends the
			// response.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		piwik.start();
	}

	@After
	public void tearDown() {
		piwik.stop(0);
	}

	/**
	 * The Geocoder's answer for any place.
	 */
	@Implements(Geocoder.class)
	public static class KentGeocoder {
		/**
		 * Ignores the coordinates and maximum and always returns one UK address with country code
		 * GB and sub-admin area Kent. The visit reports these as country gb, in lower case, and
		 * city Kent.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.UK);
			address.setCountryCode("GB");
			address.setSubAdminArea("Kent");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = KentGeocoder.class)
	public void sessionAndEventsReachFlurryAndPiwik() throws Exception {
		// This stored user name becomes the uid on both the visit and the event, and the setUserId
		// message under the Flurry tag.
		IOHelper.writeSharedPreferences("user_name", "ann");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.25);
		// The permission and the last known GPS fix are both set, and the visit then carries lat
		// 51.5 and long -0.25 unchanged.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// The site id 7 given here comes back as idsite=7.
		AnalyticsHelper.putProvider(new PiwikProvider("http://127.0.0.1:" + piwik.getAddress().getPort() + "/piwik.php", 7));

		AnalyticsHelper.startSession(app);
		// Starting the session sends the first request, a new visit marked rec=1 and new_visit=1.
		Uri visit = piwikRequests.poll(5, TimeUnit.SECONDS);
		assertEquals("7", visit.getQueryParameter("idsite"));
		assertEquals("1", visit.getQueryParameter("rec"));
		assertEquals("1", visit.getQueryParameter("new_visit"));
		assertEquals("ann", visit.getQueryParameter("uid"));
		assertEquals("51.5", visit.getQueryParameter("lat"));
		assertEquals("-0.25", visit.getQueryParameter("long"));
		assertEquals("gb", visit.getQueryParameter("country"));
		assertEquals("Kent", visit.getQueryParameter("city"));

		// The module at index 1 of the loaded config. Its title and type arrive as custom variable
		// 1, the pair Module Title and Map, and as the map {Module Title=Map} in the Flurry log.
		AnalyticsHelper.logModuledViewEvent(app, Session.getInstance().getConfig().getModules().get(1));
		Uri event = piwikRequests.poll(5, TimeUnit.SECONDS);
		assertEquals("Module Viewed", event.getQueryParameter("e_c"));
		assertEquals("{\"1\":[\"Module Title\",\"Map\"]}", event.getQueryParameter("cvar"));
		assertEquals("ann", event.getQueryParameter("uid"));

		List<String> flurry = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			flurry.add(item.msg);
		assertTrue(flurry.toString(), flurry.contains("setUserId ann"));
		assertTrue(flurry.toString(), flurry.contains("onStartSession flurry-api-key"));
		assertTrue(flurry.toString(), flurry.contains("logEvent Module Viewed {Module Title=Map}"));
	}

	@Test
	public void putProviderKeepsTheFirstPiwikPerUrlAndSiteAndIgnoresOtherProviders() {
		List<String> calls = new ArrayList<String>();
		// Both recorders share one calls list, so their URLs, built from its identity hash, are
		// equal, and both use site 3. The single recorded call shows that only the first of them
		// is kept.
		AnalyticsHelper.putProvider(recorder("first", calls));
		AnalyticsHelper.putProvider(recorder("second", calls));
		// This dynamic proxy records every method it receives with the prefix other. None of its
		// calls show up, so a provider that is not a Piwik provider is ignored.
		AnalyticsHelper.putProvider((AnalyticsProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AnalyticsProvider.class }, (proxy, method, args) -> calls.add("other " + method.getName())));

		AnalyticsHelper.logCalenderSavedEvent(app, "Launch party");

		assertEquals(Collections.singletonList("first Calendar Entry Saved {Item Title=Launch party}"), calls);
	}

	@Test
	public void guardedEventsLogNothing() throws Exception {
		List<String> calls = new ArrayList<String>();
		AnalyticsHelper.putProvider(recorder("guards", calls));
		Modules untitled = ParserHelper.getObjectMapper().readValue("{\"tabTitle\":\"  \"}", Modules.class);

		// A null tutorial and slide index 2 of the welcome tutorial both reach no provider, while
		// index 1 does.
		AnalyticsHelper.logTutorialLaunchEvent(app, null);
		AnalyticsHelper.logTutorialSlideViewEvent(app, Session.getInstance().getConfig().findTutorial("welcome"), 2);
		// The module's title holds only two spaces, and its view event is dropped.
		AnalyticsHelper.logModuledViewEvent(app, untitled);
		assertEquals(Collections.emptyList(), calls);

		AnalyticsHelper.logTutorialSlideViewEvent(app, Session.getInstance().getConfig().findTutorial("welcome"), 1);
		assertEquals(1, calls.size());
		assertTrue(calls.get(0), calls.get(0).contains("Tutorial Slide Index=1"));
	}

	/**
	 * A Piwik provider at an address no test serves, recording the calls these tests check.
	 */
	private static PiwikProvider recorder(final String name, final List<String> calls) {
		// Port 9 on the loopback address gets no server here. The path carries the identity hash
		// of the calls list, so recorders that share a list also share a URL.
		return new PiwikProvider("http://127.0.0.1:9/" + System.identityHashCode(calls), 3) {
			@Override
			public void logCalendarSavedEvent(Context context, String type, Map<String, String> paramMap) {
				calls.add(name + " " + type + " " + paramMap);
			}

			@Override
			public void logAdDisplayedEvent(Context context, String type, Map<String, String> paramMap) {
				calls.add(name + " ad " + type);
			}

			@Override
			public void logTutorialSlideViewEvent(Context context, String type, Map<String, String> paramMap) {
				calls.add(name + " " + type + " " + paramMap);
			}

			@Override
			public void logTutorialLaunchEvent(Context context, String type, Map<String, String> paramMap) {
				calls.add(name + " " + type);
			}

			@Override
			public void logModuleViewEvent(Context context, String type, Map<String, String> paramMap) {
				calls.add(name + " " + type);
			}
		};
	}
}
