/*
 * Tests the map module, reached by tapping Map on the main screen and then a story. The module is
 * the one at index 1 of the loaded config, and the GoogleMap comes from the googlemap fragment.
 * Tests read the camera update, polygons, markers and map type from that map. They tap markers
 * through its click listener and read the HTML in the popup dialog's web view. The last test calls
 * the pair-parsing, region-coordinate, point-in-polygon and zoom helpers directly.
 */
package com.evrorex.ui.builder.module;

import static com.evrorex.TestScreens.idle;
import static com.evrorex.TestScreens.startMain;
import static com.evrorex.TestScreens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.TestScreens;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.MainActivity;
import com.evrorex.ui.builder.module.EarthmapBuilder.EarthmapFragment;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.Session;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;

import org.geojson.LngLatAlt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EarthmapTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestScreens.inlineTasks();
		main = startMain(null);
		// Every test starts on the story list of the Map module.
		tap(screen(), "Map");
	}

	private View screen() {
		return main.getWindow().getDecorView();
	}

	private GoogleMap map() {
		return ((MapFragment) main.getFragmentManager().findFragmentById(R.id.googlemap)).getMap();
	}

	private static void assertAt(double latitude, double longitude, CameraUpdate camera) {
		// The tolerance of 1e-9 leaves room only for floating-point error in coordinates read from
		// text.
		assertEquals(latitude, camera.target.latitude, 1e-9);
		assertEquals(longitude, camera.target.longitude, 1e-9);
	}

	/**
	 * Taps the marker and returns the HTML that its popup's web view shows.
	 */
	private String popupOf(Marker marker) {
		map().getOnMarkerClickListener().onMarkerClick(marker);
		return popupText();
	}

	private String popupText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = (WebView) TestScreens.find(dialog.getWindow().getDecorView(), view -> view instanceof WebView);
		// The popup may load its HTML through either loadData or loadDataWithBaseURL. Whichever
		// was recorded is read, with loadData checked first.
		return shadowOf(web).getLastLoadData() != null ? shadowOf(web).getLastLoadData().data
			: shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tappingStoriesAimsOneMapAtThem() {
		// Harbour office aims the camera at 53.6, 12.1.
		tap(screen(), "Harbour office");
		EarthmapFragment earth = (EarthmapFragment) ActionBarBuilder.getInstance().getDetailFragment(main);
		assertAt(53.6, 12.1, map().getCameraUpdate());
		float zoom = map().getCameraUpdate().zoom;

		main.onBackPressed();
		// After going back, another story reuses the same detail fragment and aims at 52.9, 13.2.
		// Its zoom rises by 2 but is capped at 21, so a zoom of 20 would become 21.
		tap(screen(), "Lake office");

		assertSame(earth, ActionBarBuilder.getInstance().getDetailFragment(main));
		assertAt(52.9, 13.2, map().getCameraUpdate());
		assertEquals(Math.min(zoom + 2, 21), map().getCameraUpdate().zoom, 0);
	}

	@Test
	public void regionsBecomePolygonsAndIconsWhoseTapShowsTheirStory() {
		// A second south icon without coordinates gives no marker.
		Session.getInstance().getConfig().getModules().get(1).getGenericDictionary().put("region-south-icon-count", "2");
		tap(screen(), "Harbour office");

		// Three regions give three polygons, and the first and third have different fill colours.
		assertEquals(3, map().getPolygons().size());
		assertEquals(0x663F51B5, map().getPolygons().get(0).getFillColor());
		assertEquals(0x66E91E63, map().getPolygons().get(2).getFillColor());
		// Three markers: the first two popups show story titles and the third shows an address.
		assertEquals(3, map().getMarkers().size());
		assertTrue(popupOf(map().getMarkers().get(0)).contains("Harbour office"));
		assertTrue(popupOf(map().getMarkers().get(1)).contains("Lake office"));
		assertTrue(popupOf(map().getMarkers().get(2)).contains("3 Pass Lane"));
		Dialog popup = ShadowDialog.getLatestDialog();
		// Asking for the east region's popup while one is showing leaves the same dialog as the
		// latest.
		EarthmapBuilder.showRegionPopup(main, Session.getInstance().getConfig().getTemplates().get("office"), "east", "0");
		assertSame(popup, ShadowDialog.getLatestDialog());

		// A region without an icon count has no icons; the next region keeps its own.
		Session.getInstance().getConfig().getModules().get(1).getGenericDictionary().remove("region-north-icon-count");
		tap(screen(), "Map");
		tap(screen(), "Harbour office");
		// Only one marker is left after reopening.
		assertEquals(1, map().getMarkers().size());
	}

	@Test
	public void withoutRegionsEachStoryIsAMarkerAndTheZoomFitsThemAll() {
		Modules module = Session.getInstance().getConfig().getModules().get(1);
		// Without a geoJson file name no regions load, so each story becomes a marker.
		module.getGenericDictionary().remove("geoJsonFileName");
		// The map is filled in the background once its view is laid out.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);

		tap(screen(), "Field office");
		// Runs the queued fill, then idle delivers its result on the main thread.
		background.runAll();
		idle();

		assertEquals(0, map().getPolygons().size());
		assertEquals(4, map().getMarkers().size());
		// The fourth marker sits exactly at 50.5, 11.5.
		assertEquals(50.5, map().getMarkers().get(3).getPosition().latitude, 0);
		assertEquals(11.5, map().getMarkers().get(3).getPosition().longitude, 0);
		View mapView = main.getFragmentManager().findFragmentById(R.id.googlemap).getView();
		// These bounds run from the stories' south-west corner at 48.1, 11.2 to the north-east
		// corner at 53.6, 13.2. The camera zoom must equal the helper's value for the map view's
		// measured size.
		LatLngBounds all = new LatLngBounds(new LatLng(48.1, 11.2), new LatLng(53.6, 13.2));
		assertEquals(LocationHelper.getBoundsZoomLevel(all, mapView.getMeasuredWidth(), mapView.getMeasuredHeight()), map().getCameraUpdate().zoom, 0);
		assertTrue(popupOf(map().getMarkers().get(3)).contains("5 Meadow Way"));
	}

	@Test
	public void findMeGoesToTheUsersRegionAndTerrainTogglesTheMapType() {
		Location south = new Location("gps");
		south.setLatitude(48.5);
		south.setLongitude(14.0);
		// The fix at 48.5, 14.0 is set together with the location permission so the user's region
		// can be found.
		shadowOf(main.getSystemService(android.location.LocationManager.class)).setLastKnownLocation("gps", south);
		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		tap(screen(), "Mountain office");
		// The fix also goes through the map's location listener before the module is reopened.
		map().getOnMyLocationChangeListener().onMyLocationChange(south);
		// The region is looked up when a map is filled: open the module again.
		tap(screen(), "Map");
		tap(screen(), "Mountain office");

		// Menu item 1 moves the camera to the user's fix, and within 100 ms a popup showing
		// Mountain office opens.
		shadowOf(main).clickMenuItem(1);
		assertAt(48.5, 14.0, map().getCameraUpdate());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(popupText().contains("Mountain office"));

		// Menu item 2 switches between the hybrid and normal map types on each tap.
		shadowOf(main).clickMenuItem(2);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
		shadowOf(main).clickMenuItem(2);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
	}

	@Test
	public void pairCoordinateAndGeometryRules() throws Exception {
		// Braces with a comma give two ints, and a semicolon gives an empty array rather than an
		// error. Double pairs allow outer spaces and a space after the comma.
		assertArrayEquals(new int[] { 50, 50 }, EarthmapBuilder.parseIntPair("{50,50}"));
		assertArrayEquals(new int[0], EarthmapBuilder.parseIntPair("{50;50}"));
		assertArrayEquals(new double[] { 53.6, 12.1 }, EarthmapBuilder.parseDoublePair(" {53.6, 12.1} "), 0);
		// Icon coordinates sit under the key region-name-iconIndex-coords. A missing index, such
		// as 1 here, gives an empty array.
		Modules module = ParserHelper.getObjectMapper().readValue("{\"genericDictionary\":{\"region-a-icon0-coords\":\"{1,2}\"}}", Modules.class);
		assertArrayEquals(new double[] { 1, 2 }, EarthmapBuilder.getCoordsForRegion(module, "a", 0), 0);
		assertArrayEquals(new double[0], EarthmapBuilder.getCoordsForRegion(module, "a", 1), 0);

		// A closed square ring from 0 to 10 in longitude and latitude. The point 5, 5 is inside,
		// longitude 11 is outside, and a null location counts as outside.
		java.util.List<LngLatAlt> square = Arrays.asList(new LngLatAlt(0, 0), new LngLatAlt(10, 0), new LngLatAlt(10, 10), new LngLatAlt(0, 10), new LngLatAlt(0, 0));
		Location inside = new Location("gps");
		inside.setLatitude(5);
		inside.setLongitude(5);
		Location outside = new Location("gps");
		outside.setLatitude(5);
		outside.setLongitude(11);
		assertTrue(LocationHelper.getInstance().containsCoord(square, inside));
		assertEquals(false, LocationHelper.getInstance().containsCoord(square, outside));
		assertEquals(false, LocationHelper.getInstance().containsCoord(square, null));

		// Near-world bounds give zoom 0 at 256 px and 2 at 1024 px, and a single point gives the
		// maximum of 21.
		LatLngBounds world = new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179));
		assertEquals(0, LocationHelper.getBoundsZoomLevel(world, 256, 256), 0);
		assertEquals(2, LocationHelper.getBoundsZoomLevel(world, 1024, 1024), 0);
		LatLng point = new LatLng(1, 1);
		assertEquals(21, LocationHelper.getBoundsZoomLevel(new LatLngBounds(point, point), 800, 800), 0);
	}
}
