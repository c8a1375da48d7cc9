/*
 * Builds and drives a map screen for a module. The builder picks the layout and, on holo action
 * bars, posts creation of a navigation list fragment. EarthmapFragment loads the module's feed and
 * an optional GeoJSON region file in a background task, then draws the result. When the file has
 * features, regions are filled with their configured colours and per-region icons become markers
 * tied to stories grouped by their "region" value; otherwise each story with coordinates becomes
 * its own marker, and the markers' extent sets the bounds and zoom. Marker maps, region lists, the
 * current region, the parsed-file cache and the zoom live in static fields shared by every
 * fragment instance, and marker taps open a web-view popup filled from the template's detail HTML.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ExternalFileData;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.WebViewHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.LngLatAlt;
import org.geojson.MultiPolygon;
import org.geojson.Polygon;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EarthmapBuilder {
	private static final String REGION_GROUP = "regionGroup";
	/**
	 * Story data key naming which icon of a region a story belongs to; showRegionPopup treats a
	 * story without this key as belonging to icon "0".
	 */
	private static final String REGION_ICON_INDEX = "regionIconIndex";
	/**
	 * Extent of the story markers, rebuilt by addMapIconsWithStory and set to null when no story
	 * had coordinates; while non-null, findMe, navigateTo and populate derive defaultZoomLevel
	 * from it and the map view's measured size.
	 */
	private static LatLngBounds bounds;
	/**
	 * Last position reported by the map's location listener; addMapFeatures tests it against each
	 * polygon ring to choose currentRegion. findMe declares a local of the same name and does not
	 * read this field.
	 */
	private static Location myLocation;

	/**
	 * Detail fragment hosting the map; findMe, toggleTerrain, populate and navigateTo all look up
	 * the MapFragment with id googlemap through the fragment manager, so the inflated layout must
	 * contain it.
	 */
	public static class EarthmapFragment extends GenericDetailFragment {
		private static final String ELEMENT_PATH = "elementPath";
		private static final String REGION = "region";
		/**
		 * Destination coordinates; populate treats the point as unset when either value is exactly
		 * 0, and then leaves the camera where it is.
		 */
		private double latitude;
		private double longitude;
	
		public EarthmapFragment() {
		}

		/**
		 * Only stores the point; populate reads it later to animate the camera, so it has to be
		 * called before the fragment populates.
		 */
		public void setDestination(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public void findMe() {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.googlemap);
			GoogleMap map = ((MapFragment)fragment).getMap();
			// The helper's cached location is preferred, with the map's own fix as a fallback; if
			// both are null the camera does not move, but the region popup below can still open.
			Location myLocation = LocationHelper.getInstance().getLocation();
			
			if(myLocation == null){
				myLocation = map.getMyLocation();
			}

			// Refits the zoom to the map view's current size; without bounds the last
			// defaultZoomLevel is kept, which starts at 6.0.
			if(bounds != null){
				defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, fragment.getView().getMeasuredWidth(), fragment.getView().getMeasuredHeight());
			}

			if(myLocation != null){
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
						defaultZoomLevel));
			}

			// currentRegion is only set by addMapFeatures, so this popup only appears in region
			// mode after the user was found inside a drawn polygon; icon index "0" selects the
			// region's story that has no regionIconIndex entry.
			if(currentRegion != null && currentRegion.trim().length()> 0){
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(getModule().getTemplateId());
						showRegionPopup(EarthmapFragment.this.getActivity(), template, currentRegion, "0");
					}
				}, 100);
			}
		}

		/**
		 * Switches between hybrid and normal; any other map type, such as satellite or terrain,
		 * becomes hybrid.
		 */
		public void toggleTerrain(){
			Fragment fragment = getFragmentManager().findFragmentById(R.id.googlemap);
			GoogleMap map = ((MapFragment)fragment).getMap();

			if(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID){
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			else{
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		}

		/**
		 * Resets shared region state, sets up the map synchronously, then loads feed and GeoJSON
		 * in a background task that adds markers and polygons through runOnUiThread.
		 */
		@Override
		public void populate(final Bundle savedInstanceState) throws ABSystemException {
			// These statics outlive the fragment, so they are emptied here before a new load fills
			// them; otherwise entries from an earlier populate would remain alongside the new
			// ones.
			currentRegion = "";
			regionPersonList.clear();
			regions.clear();

			// Calls the location helper off the UI thread so a location may be cached for findMe;
			// the returned value is discarded.
			new InlineAsyncTask() {
				@Override
				protected void onPostExecute(Object result) {
				}

				@Override
				protected Object doInBackground(Void... params) {
					LocationHelper.getInstance().getLocation();
					return null;
				}
			}.execute();

			Fragment fragment = getFragmentManager().findFragmentById(R.id.googlemap);
	
			// Nothing is configured or loaded unless the googlemap fragment exists and is a
			// MapFragment.
			if(fragment != null && fragment instanceof MapFragment){
				GoogleMap map = ((MapFragment)fragment).getMap();
	
				map.setMyLocationEnabled(true);
				map.setTrafficEnabled(false);
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				// Removes markers and polygons drawn by an earlier populate before the background
				// task adds new ones.
				map.clear();
	
				final SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(getModule().getTemplateId());
	
				// Keeps the static myLocation current, which addMapFeatures uses to detect the
				// region the user stands in.
				map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
					@Override
					public void onMyLocationChange(Location location) {
						myLocation = location;
					}
				});
	
				if(this.latitude != 0 && this.longitude != 0){
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this.latitude, this.longitude), defaultZoomLevel));
				}
	
				// Returning true consumes the click, so the map's default recentring does not run
				// and findMe moves the camera instead.
				map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						findMe();
						return true;
					}
				});
	
				final Fragment finalFragment = fragment;
				final GoogleMap finalMap = map; 
				// onPreExecute shows a non-cancelable spinner, doInBackground fetches the feed and
				// builds overlays, and onPostExecute installs the marker tap listener and
				// dismisses the spinner.
				new InlineAsyncTask(){
					private ProgressDialog progressDialog;
	
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Any throwable while creating or showing the dialog is swallowed, so
						// loading continues without a spinner.
						try {
							if (this.progressDialog == null) {
								if (ActionBarBuilder.getInstance().isHolo()) {
									this.progressDialog = new ProgressDialog(EarthmapFragment.this.getActivity());
								}
								else{
									this.progressDialog = new ProgressDialog(EarthmapFragment.this.getActivity(), R.style.ProgressDialogStyle);
								}
								this.progressDialog.setMessage(ConfigHelper.localize("acquiring_control_data_message"));
								this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								this.progressDialog.setCancelable(false);
								this.progressDialog.getWindow().setGravity(Gravity.CENTER);
							}
							this.progressDialog.show();
						} catch (Throwable throwable) {
						}
					}
	
					// The tap listener is installed only after loading finishes, on the UI thread;
					// it routes by usesRegions, which doInBackground has set by then.
					@Override
					protected void onPostExecute(Object result) {
						EarthmapFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finalFragment.getView().invalidate();

								finalMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
									@Override
									public boolean onMarkerClick(Marker marker) {
										// In region mode a marker resolves to the region id and
										// icon index stored by addMapIcons; otherwise to the story
										// stored by addMapIconsWithStory.
										if(EarthmapBuilder.usesRegions){
											String region = regions.get(marker);
											String iconIndex = regionIcons.get(marker);
											showRegionPopup(EarthmapFragment.this.getActivity(), template, region, iconIndex);
										}
										else {
											FeedStoryModel feedStory = EarthmapBuilder.detailMarkers.get(marker);
											showPopup(EarthmapFragment.this.getActivity(), template, feedStory, EarthmapFragment.this.getModule());
										}

										return true;
									}
								});
							}
						});
	
						if (this.progressDialog != null) {
							try {
								progressDialog.dismiss();
							} catch (Throwable e) {
							}
						}
					}
	
					@Override
					protected Object doInBackground(Void... params) {
						try{
							Modules module = EarthmapFragment.this.getModule();
							CacheSettings cache = new CacheSettings(module.getCacheId(), module.getCacheTime());
							String feedUrl = module.getFeedUrl();
							String elementPath = module.getFeedElementPath();
	
							// An elementPath entry in the module's generic dictionary overrides
							// the module's feed element path.
							if (module.getGenericDictionary().containsKey(ELEMENT_PATH)) {
								elementPath = (String) module.getGenericDictionary().get(ELEMENT_PATH);
							}
	
							FeedInfo feedInfo = ConfigService.getInstance().getFeed(EarthmapFragment.this.getActivity(), feedUrl, module.getCacheId(), module.getFeedFormat(), cache, false, elementPath, null);
							SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
							// Turns the fetched feed into story models using the module's
							// template; the result may be null, which the grouping below checks
							// for.
							feedInfo = StoryParser.getStories(module, feedInfo, templateModel, (BaseActivity) EarthmapFragment.this.getActivity());
						
							// Stories are grouped by the string form of their region value; e.g.
							// two stories with region "north" land in one list under "north",
							// which showRegionPopup searches when a region marker is tapped.
							if(feedInfo != null){
								for(FeedStoryModel story : feedInfo.getStories()){
									if(story.getData().get(REGION) != null){
										String regionKey = story.getData().get(REGION).toString();
										
										if(!regionPersonList.containsKey(regionKey)){
											regionPersonList.put(regionKey, new ArrayList<FeedStoryModel>());
										}
										
										regionPersonList.get(regionKey).add(story);
									}
								}
							}
							
							// always load the geojson json support files, when the module names one
							String fileName = module.getGenericDictionary().get("geoJsonFileName") == null ? null : module.getGenericDictionary().get("geoJsonFileName").toString().replace("cache://", "").replace("support://", "");
							ExternalFileData data = null;
							FeatureCollection collection = null;
	
							if(featureCache.containsKey(fileName)){
								collection = featureCache.get(fileName);
							}
							else if(fileName != null){
								data = IOHelper.readExternal(fileName);
								// A zero-length file leaves collection null, which selects
								// story-marker mode below and is not cached.
								if(data.getLength() != 0){
									collection = ParserHelper.getObjectMapper().readValue(data.getData(), FeatureCollection.class);
									// cache the parsed collection
									featureCache.put(fileName, collection);
								}
							}
	
							// Region mode needs at least one feature; otherwise each story with
							// coordinates becomes a marker and, when any had coordinates, the
							// camera goes to the destination or the centre of the bounds.
							if(collection == null || collection.getFeatures()== null || collection.getFeatures().isEmpty()){
								usesRegions = false;
								addMapIconsWithStory(finalMap, feedInfo);
	
								if(bounds != null){
									defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, finalFragment.getView().getMeasuredWidth(), finalFragment.getView().getMeasuredHeight());
									// the map moves on the UI thread only; without a destination it aims at the bounds
									final LatLng target = latitude != 0 && longitude != 0 ? new LatLng(latitude, longitude) : bounds.getCenter();
									EarthmapFragment.this.getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											finalMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, defaultZoomLevel));
										}
									});
								}
							}
							else {
								// addMapFeatures runs before addMapIcons and also sets
								// currentRegion when the user's last position lies inside a drawn
								// ring.
								usesRegions = true;
								addMapFeatures(finalMap, module, collection);
								addMapIcons(finalMap, collection);
							}
						} catch (Exception ex) {
							// Any failure is logged and the task still returns, so onPostExecute
							// still installs the listener and dismisses the spinner.
							Log.e("Loading map", ex.getMessage(), ex);
						}
						return null;
					}
					
					// Places one marker per story whose coordsKey field parses to a pair, with the
					// icon path built per story from the fileUrl template, and collects those
					// points into the shared bounds.
					public void addMapIconsWithStory(final GoogleMap map, FeedInfo feedInfo) {
						String iconSize = "{50,50}";
	
						if (EarthmapFragment.this.getModule().getGenericDictionary() != null && EarthmapFragment.this.getModule().getGenericDictionary().get("fileUrl") != null) {
							String bitMapFileName = EarthmapFragment.this.getModule().getGenericDictionary().get("fileUrl").toString().replace("cache://", "").replace("support://", "");
						
							if (EarthmapFragment.this.getModule().getGenericDictionary().get("iconSize") != null) {
								iconSize = EarthmapFragment.this.getModule().getGenericDictionary().get("iconSize").toString();
							}
						
							// iconSize must parse to exactly two numbers, e.g. "{50,50}" gives
							// [50, 50]; otherwise no story gets a marker and bounds keep their
							// earlier value.
							int[] size = parseIntPair(iconSize);
	
							if(size.length == 2){
								LatLngBounds.Builder builder = new LatLngBounds.Builder();
								boolean included = false;
								int iconIndex = 1;

								for (FeedStoryModel feedStory : feedInfo.getStories()) {
									double[] coords = getCoordsForKey(EarthmapFragment.this.getModule(), feedStory);
									// Every story gets a 1-based index in feed order, including
									// stories that get no marker.
									feedStory.setIndex(iconIndex++);
									
									if(coords.length == 2 && EarthmapFragment.this.getModule().getGenericDictionary().get("fileUrl") != null){
										builder.include(new LatLng(coords[0], coords[1]));
										included = true;
										// fileUrl is a template filled from the story's data, so
										// each story can point at its own icon file under the
										// external directory.
										String itemBitMapFileName = TemplateParser.getInstance().parse(bitMapFileName, feedStory.getData());
										final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromPath(IOHelper.getExternalDirectory() + itemBitMapFileName);
	
										// Markers are created on the UI thread and mapped to their
										// story, which the tap listener looks up in detailMarkers.
										EarthmapFragment.this.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												MarkerOptions options = new MarkerOptions().icon(bitmapDescriptor).anchor(0.5f, 0.5f).position(new LatLng(coords[0], coords[1]));
												Marker marker = map.addMarker(options);
												detailMarkers.put(marker, feedStory);
											}
										});
									}
								}
	
								// the builder throws when it has no point: no bounds then
								EarthmapBuilder.bounds = included ? builder.build() : null;
							}
						}
					}
	
					// For each feature id, reads region-<id>-icon-count and places up to that many
					// markers; e.g. id "A" with count 2 reads region-A-icon0-coords and
					// region-A-icon1-coords, plus matching -size and -file settings. A missing
					// count places none.
					public void addMapIcons(final GoogleMap map, FeatureCollection collection) {
						for (Feature feature : collection.getFeatures()) {
							String key = feature.getProperty("id");
							String iconKey = "region-" + key + "-icon-count";
							Object countSetting = EarthmapFragment.this.getModule().getGenericDictionary().get(iconKey);
							int iconCount = countSetting == null ? 0 : ConvertHelper.stringToInt(countSetting.toString(), 0);
	
							// An icon without a coords setting, or whose coords don't parse to a
							// pair, is skipped while later icons are still tried.
							for(int x = 0; x < iconCount; x++){
								double[] coords = EarthmapBuilder.getCoordsForRegion(EarthmapFragment.this.getModule(), key, x);
	
								if(coords.length == 0){
									continue;
								}
	
								String sizeIconKey = "region-" + key + "-icon" + x + "-size";
								String bitMapFileKey = "region-" + key + "-icon" + x + "-file";
								String bitMapFileName;
	
								if (EarthmapFragment.this.getModule().getGenericDictionary().get(sizeIconKey) != null && EarthmapFragment.this.getModule().getGenericDictionary().get(bitMapFileKey) != null) {
									String iconSize = EarthmapFragment.this.getModule().getGenericDictionary().get(sizeIconKey).toString();
									int[] size = parseIntPair(iconSize);
	
									if(coords.length == 2 && size.length == 2){
										bitMapFileName = EarthmapFragment.this.getModule().getGenericDictionary().get(bitMapFileKey).toString().replace("cache://", "").replace("support://", "");
										final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromPath(IOHelper.getExternalDirectory() + bitMapFileName);
	
										// The index is stored as a string so showRegionPopup can
										// compare it with a story's regionIconIndex value.
										final String finalKey = key;
										final String index = String.valueOf(x);

										EarthmapFragment.this.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												final Marker marker = map.addMarker(new MarkerOptions().icon(bitmapDescriptor).anchor(0.5f, 0.5f).position(new LatLng(coords[0], coords[1])));
												regions.put(marker, finalKey);
												regionIcons.put(marker, index);
											}
										});
									}
								}
							}
						}
					}

				}.execute();
			}
		}

		/**
		 * Fills each GeoJSON feature whose region-<id>-color setting exists and converts; features
		 * lacking it, or whose value throws during conversion, are skipped entirely.
		 */
		public void addMapFeatures(final GoogleMap map, Modules module,FeatureCollection collection) {
			for (Feature feature : collection.getFeatures()) {
				String regionName = feature.getProperty("id");

				String settingName = null;
			
				int color = 0;
				try {
					settingName = "region-" + regionName + "-color";
	
					if (module.getGenericDictionary().get(settingName) == null) {
						continue;
					}
				
					color = ConvertHelper.hexToDecimal(module.getGenericDictionary().get(settingName).toString());
				} catch (Exception e) {
					continue;
				}
			
				// Each part of a MultiPolygon becomes its own polygon; only exterior rings are
				// passed to the options, so no holes are added.
				if (feature.getGeometry() instanceof MultiPolygon) {
					MultiPolygon mPolygon = (MultiPolygon) feature.getGeometry();					
					for (List<List<LngLatAlt>> lists  : mPolygon.getCoordinates() ) {
						Polygon myTempPolygon = new Polygon();
						myTempPolygon.setCoordinates(lists);

						final PolygonOptions options = new PolygonOptions();
						options.addAll(LocationHelper.getInstance().convertCoords(myTempPolygon.getExteriorRing()));

						// The first ring containing myLocation sets currentRegion, and later
						// matches are ignored because the value is no longer empty; populate
						// empties it beforehand.
						if((currentRegion == null || currentRegion.trim().length() == 0) && 
								LocationHelper.getInstance().containsCoord(myTempPolygon.getExteriorRing(), myLocation)){
							currentRegion = regionName;
						}
					
						options.fillColor(color).strokeColor(Color.BLACK).strokeWidth(1);
						
						// Polygon options are built on the background thread, but the map is only
						// changed on the UI thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								map.addPolygon(options);
							}
						});
					}
				} 
				else if (feature.getGeometry() instanceof Polygon) {
					Polygon polygon = (Polygon) feature.getGeometry();
					final PolygonOptions options = new PolygonOptions();
					options.addAll(LocationHelper.getInstance().convertCoords(polygon.getExteriorRing()));
					
					if((currentRegion == null || currentRegion.trim().length() == 0) && 
							LocationHelper.getInstance().containsCoord(polygon.getExteriorRing(), myLocation)){
							currentRegion = regionName;
					}
					
					options.fillColor(color).strokeColor(Color.BLACK).strokeWidth(1);

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							map.addPolygon(options);
						}
					});
				}
				else{
					// Geometries other than Polygon and MultiPolygon are logged and not drawn.
					Log.e("draw", "crazy data: " + feature.getGeometry().getClass().getName());
				}
			}
		}

		/**
		 * Moves the camera to a point two zoom levels closer than the fit-to-bounds zoom, capped
		 * at MAX_ZOOM; e.g. a fit zoom of 6 gives 8. Nothing happens when the googlemap fragment
		 * is absent.
		 */
		public void navigateTo(double latitude, double longitude) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.googlemap);
			if(fragment != null){
				GoogleMap map = ((MapFragment)fragment).getMap();

				if(bounds != null){
					defaultZoomLevel = LocationHelper.getBoundsZoomLevel(bounds, fragment.getView().getMeasuredWidth(), fragment.getView().getMeasuredHeight());
				}
				
				float zoomedInLevel = defaultZoomLevel + 2.0f;

				if(zoomedInLevel > LocationHelper.MAX_ZOOM){
					zoomedInLevel= LocationHelper.MAX_ZOOM;
				}
				
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomedInLevel));
			}
		}
	}

	/**
	 * Single shared builder returned by getInstance; the private constructor prevents other
	 * instances.
	 */
	private static EarthmapBuilder instance = new EarthmapBuilder();
	/**
	 * Marker to region id, filled by addMapIcons and read by the tap listener in region mode.
	 */
	private static CompactMap<Marker, String> regions = new CompactMap<Marker, String>();
	/**
	 * Marker to icon index string, stored alongside regions for the same markers.
	 */
	private static CompactMap<Marker, String> regionIcons = new CompactMap<Marker, String>();
	/**
	 * Region value to the stories naming it, filled from the feed in populate.
	 */
	private static CompactMap<String, ArrayList<FeedStoryModel>> regionPersonList = new CompactMap<String, ArrayList<FeedStoryModel>>();
	/**
	 * Region containing the user, or empty when none was found.
	 */
	private static String currentRegion = "";
	/**
	 * Parsed GeoJSON collections keyed by stripped file name; entries are never removed in this
	 * class.
	 */
	private static HashMap<String, FeatureCollection> featureCache = new HashMap<String, FeatureCollection>();
	/**
	 * Chooses between region popups and story popups on marker tap, and between region and story
	 * coordinates in navigateTo; set in populate's background task.
	 */
	private static Boolean usesRegions = true;
	/**
	 * Marker to story for story-marker mode, filled by addMapIconsWithStory.
	 */
	private static CompactMap<Marker, FeedStoryModel> detailMarkers = new CompactMap<Marker, FeedStoryModel>();
	/**
	 * Zoom used when centring; starts at 6.0 and is recomputed from bounds whenever they exist.
	 */
	private static float defaultZoomLevel = 6.0f;

	public static EarthmapBuilder getInstance() {
		return instance;
	}

	private EarthmapBuilder() {
	}

	/**
	 * build the layout
	 * @param baseActivity
	 * @param requestInfo
	 * @throws ABSystemException 
	 */
	public void build(final BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {
		// The feed URL is read now because the posted runnable below sets it back on the module
		// before creating the list fragment.
		final Modules module = requestInfo.getModule();
		final String feedUrl = module.getFeedUrl();
	
		// Without holo the map layout is shown directly; with holo the dual-pane layout is used
		// only when no navigation fragment exists yet, and chrome plus the list fragment are set
		// up.
		if (!ActionBarBuilder.getInstance().isHolo()) {
			baseActivity.setContentView(R.layout.earth_map);
		}
		else{
			if(ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null){
				baseActivity.setContentView(R.layout.dualpane);
			}
		
			// load chrome
			ChromeBuilder.getInstance().build(baseActivity, module, requestInfo.getNavLocation(), module.getTabTitle());
		
			// Posted to the activity's handler, so the list fragment is created after build
			// returns.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					module.setFeedUrl(feedUrl);
					FragmentFactory.OnPopulate<GenericDetailFragment> onPopulate = new FragmentFactory.OnPopulate<GenericDetailFragment>(){
						@Override
						public void populate(final GenericDetailFragment me, MultiTypedMap params) throws ABSystemException {
							OnEndProgressCallBackListener progressCallBackListener = new OnEndProgressCallBackListener(){
								@Override
								public void onProgressEnd() {
									me.endProgress();
								}
							};
							// The list fragment's populate delegates to GenericFeedListBuilder and
							// ends its progress through the callback.
							GenericFeedListBuilder.executeViewBuilder((BaseActivity) me.getActivity(), me.getModule(), me.getNavLocation(), false, progressCallBackListener, me.getDecorView());
						}
					};
					GenericNavigationFragment fragment = FragmentFactory.getInstance().createNavigationFragment(module, requestInfo.getNavLocation(), R.layout.genericfeed_list_navigation, new MultiTypedMap(), onPopulate);
					// An empty placeholder fills the detail pane until navigateTo swaps in a map.
					ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, fragment, new EmptyDetailFragment());
				}
			};
		
			baseActivity.getHandler().post(runnable);
		}
	}

	public void navigateTo(BaseActivity baseActivity, RequestInfo requestInfo, FeedStoryModel feedStory) {
		Modules module = requestInfo.getModule();
		EarthmapFragment earth;
		double[] coords;
		
		// Region coordinates are used only in region mode and when the story names both a region
		// and an icon index; otherwise the story's own coordsKey field supplies the pair.
		if(EarthmapBuilder.usesRegions && feedStory.getData().get(EarthmapFragment.REGION) != null && feedStory.getData().get(REGION_ICON_INDEX) != null){
			String region = feedStory.getData().get(EarthmapFragment.REGION).toString();
			int iconIndex = ConvertHelper.stringToInt((String) feedStory.getData().get(REGION_ICON_INDEX), 0);
			coords = getCoordsForRegion(module, region, iconIndex);
		}
		else{
			coords = getCoordsForKey(module, feedStory);
		}

		// Unless exactly two coordinates were found, no fragment changes and the camera does not
		// move.
		if(coords.length == 2){
			Fragment fragment = ActionBarBuilder.getInstance().getDetailFragment(baseActivity);
			
			// Replacing the placeholder: any existing googlemap fragment is removed first, then a
			// new map fragment is added with the destination that its populate will fly to.
			if (fragment != null && fragment instanceof EmptyDetailFragment) {
				Fragment earthFragment = baseActivity.getFragmentManager().findFragmentById(R.id.googlemap);
	
				if (earthFragment != null) {
					FragmentTransaction trans = baseActivity.getFragmentManager().beginTransaction();
					trans.remove(earthFragment);
					trans.commit();
				}
	
				earth = new EarthmapFragment();
				earth.init(module, requestInfo.getNavLocation(), R.layout.earth_map);
				earth.setDestination(coords[0], coords[1]);

				// attach and inflate
				ActionBarBuilder.getInstance().addDetailFragment(baseActivity, earth, requestInfo);
			} 
			else if(fragment != null && fragment instanceof EarthmapFragment){
				// An existing map is reused: the camera moves at once and the fragment is shown,
				// without reloading data.
				earth = (EarthmapFragment) fragment;
				earth.navigateTo(coords[0], coords[1]);

				FragmentTransaction trans = baseActivity.getFragmentManager().beginTransaction();
				trans.show(earth);
				trans.commit();

				ActionBarBuilder.getInstance().removeDetailFragment(baseActivity, true);
				ActionBarBuilder.getInstance().handleOrientation(baseActivity, true);
			}
			else {
				// With no detail fragment or another kind, a fresh map is added the same way as
				// for the placeholder.
				earth = new EarthmapFragment();
				earth.init(module, requestInfo.getNavLocation(), R.layout.earth_map);
				earth.setDestination(coords[0], coords[1]);
				ActionBarBuilder.getInstance().addDetailFragment(baseActivity, earth, requestInfo);
			}
		}
	}
	
	/**
	 * The template's detail HTML is flattened to text by Html.fromHtml, story fields are
	 * substituted by TemplateParser, and the result is loaded as HTML with the external directory
	 * as base URL, so relative paths resolve there.
	 */
	public static void showPopup(Context context, SLTemplateModel template, FeedStoryModel feedStory, Modules module){
		String layout = template.getOptions().getDetailHtml();
		if (layout == null) {
			layout = "";
		}

		// remove html data coming from statements
		Spanned spanned = Html.fromHtml(layout);
		layout = spanned.toString();
		layout = TemplateParser.getInstance().parse(layout, feedStory.getData());
	
		AlertDialog.Builder alert = new AlertDialog.Builder(context);  

		WebView webview = new WebView(context);  
		
		String base = "file://" + IOHelper.getExternalDirectory();
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setDatabaseEnabled(false);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// These file-URL access settings exist only from Jelly Bean, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		WebViewHelper.clearCache(webview);
		webview.setFadingEdgeLength(0);
		webview.loadDataWithBaseURL(base, layout, "text/html", "UTF-8", null);

		alert.setView(webview);
		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {  
		        dialog.dismiss();  
		    }  
		});  		
		alert.show();
	}

	/**
	 * Finds the story for a tapped region icon and shows it in a web-view dialog; the HTML is
	 * loaded without a base URL, unlike showPopup.
	 */
	public static void showRegionPopup(Context context, SLTemplateModel template, String region, String iconIndex){
		FeedStoryModel feedStory = null;
		// A region that no story names has no list, so no popup is shown.
		ArrayList<FeedStoryModel> tempList = EarthmapBuilder.regionPersonList.get(region);

		// a region that no story lists has no popup
		if(tempList == null){
			return;
		}

		// work through the list of stories and parse out the correct one
		for(FeedStoryModel tmp : tempList){
			// if we are on the "default" icon for this region
			if("0".equals(iconIndex) && tmp.getData() != null && tmp.getData().get(REGION_ICON_INDEX) == null){
				feedStory = tmp;
				break;
			}
			
			// The first match wins: for icon "0" a story without an index, otherwise a story whose
			// regionIconIndex equals the given string; e.g. "1" matches a story with
			// regionIconIndex "1". With no match no dialog appears.
			if(tmp.getData() != null && tmp.getData().get(REGION_ICON_INDEX) != null && iconIndex.equals(tmp.getData().get(REGION_ICON_INDEX))){
				feedStory = tmp;
				break;
			}
		}

		if(feedStory != null){
			String layout = template.getOptions().getDetailHtml();
			if (layout == null) {
				layout = "";
			}

			// remove html data coming from statements
			Spanned spanned = Html.fromHtml(layout);
			layout = spanned.toString();

			layout = TemplateParser.getInstance().parse(layout, feedStory.getData());

			AlertDialog.Builder alert = new AlertDialog.Builder(context);  

			WebView webview = new WebView(context);  
			webview.loadData(layout, "text/html", "UTF-8");

			alert.setView(webview);
			alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {  
			    public void onClick(DialogInterface dialog, int id) {  
			        dialog.dismiss();  
			    }  
			});  		
			alert.show();
		}
	}
	
	// {x,y}
	public static int[] parseIntPair(String value) {
		// Braces become spaces and all spaces are removed before splitting on commas; "{50, 60}"
		// gives [50, 60], while "50" or "1,2,3" give an empty array. Each part goes through
		// ConvertHelper.stringToInt with fallback 0.
		value = value.replace('{', ' ');
		value = value.replace('}', ' ');
		value = value.replace(" ", "");
		String[] split = value.split(",");

		if (split.length == 2) {
			return new int[] { ConvertHelper.stringToInt(split[0], 0), ConvertHelper.stringToInt(split[1], 0) };
		}

		return new int[0];
	}

	/**
	 * Same parsing as parseIntPair but for doubles; "{51.5,-0.1}" gives [51.5, -0.1], and anything
	 * other than two comma-separated parts gives an empty array.
	 */
	public static double[] parseDoublePair(String value) {
		value = value.replace('{', ' ');
		value = value.replace('}', ' ');
		value = value.replace(" ", "");
		String[] split = value.split(",");

		if (split.length == 2) {
			return new double[] { ConvertHelper.stringToDouble(split[0], 0f), ConvertHelper.stringToDouble(split[1], 0f) };
		}

		return new double[0];
	}

	/**
	 * Reads region-<region>-icon<index>-coords, e.g. region "A" and index 0 read
	 * "region-A-icon0-coords"; a missing setting gives an empty array.
	 */
	public static double[] getCoordsForRegion(Modules module, String region, int index) {
		double[] coords;
		String key = "region-" + region + "-icon" + index + "-coords";
	
		if (module.getGenericDictionary().get(key) == null) {
			coords = new double[0];
		} 
		else {
			String iconCoords = module.getGenericDictionary().get(key).toString();
			coords = parseDoublePair(iconCoords);
		}
	
		return coords;
	}

	/**
	 * The module's coordsKey setting names the story field that holds a latitude,longitude pair;
	 * an empty array results when the setting, its name or the story's field is missing.
	 */
	public static double[] getCoordsForKey(final Modules module, FeedStoryModel feedStory) {
		double[] coords;
		if (module.getGenericDictionary() != null && module.getGenericDictionary().get("coordsKey") != null) {
			String coordKey = module.getGenericDictionary().get("coordsKey").toString();
			if (coordKey.length() >= 1 && feedStory.getData().get(coordKey) != null) {
				String coordsString = feedStory.getData().get(coordKey).toString(); // latitude/longitude
				coords = parseDoublePair(coordsString);
			} 
			else {
				coords = new double[0];
			}
		} 
		else {
			coords = new double[0];
		}
		return coords;
	}
}
