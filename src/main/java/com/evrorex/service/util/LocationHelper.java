package com.evrorex.service.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evrorex.ui.ABApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.geojson.LngLatAlt;

/**
 * The device's last known location, and the map geometry the map module needs.
 */
public class LocationHelper {

	private static final int WORLD_PIXELS = 256;
	public static final int MAX_ZOOM = 21;
	private static LocationHelper instance = new LocationHelper();

	public static LocationHelper getInstance() {
		return instance;
	}

	/**
	 * The newest last known fix of any enabled provider, or null when there is none or no
	 * permission.
	 */
	public Location getLocation() {
		Location best = null;
		try {
			LocationManager manager = (LocationManager) ABApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	/**
	 * The highest zoom level, at most 21, at which the bounds fit a map of this size in pixels.
	 */
	public static float getBoundsZoomLevel(LatLngBounds bounds, int widthPx, int heightPx) {
		double latFraction = (latRad(bounds.northeast.latitude) - latRad(bounds.southwest.latitude)) / Math.PI;
		double lngDiff = bounds.northeast.longitude - bounds.southwest.longitude;
		double lngFraction = (lngDiff < 0 ? lngDiff + 360 : lngDiff) / 360;
		double zoom = Math.min(zoom(heightPx, latFraction), zoom(widthPx, lngFraction));
		return (float) Math.max(0, Math.min(zoom, MAX_ZOOM));
	}

	private static double latRad(double latitude) {
		double sin = Math.sin(latitude * Math.PI / 180);
		double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
		return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
	}

	private static double zoom(int mapPx, double fraction) {
		return Math.floor(Math.log(mapPx / (double) WORLD_PIXELS / fraction) / Math.log(2));
	}

	public List<LatLng> convertCoords(List<LngLatAlt> ring) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (LngLatAlt point : ring)
			points.add(new LatLng(point.getLatitude(), point.getLongitude()));
		return points;
	}

	/**
	 * Whether the location lies inside the ring (even-odd rule); false for a null location.
	 */
	public boolean containsCoord(List<LngLatAlt> ring, Location location) {
		if (location == null)
			return false;
		double x = location.getLongitude();
		double y = location.getLatitude();
		boolean inside = false;
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			LngLatAlt a = ring.get(i);
			LngLatAlt b = ring.get(j);
			if ((a.getLatitude() > y) != (b.getLatitude() > y)
					&& x < (b.getLongitude() - a.getLongitude()) * (y - a.getLatitude()) / (b.getLatitude() - a.getLatitude()) + a.getLongitude())
				inside = !inside;
		}
		return inside;
	}
}
