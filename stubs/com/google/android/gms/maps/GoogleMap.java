package com.google.android.gms.maps;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap: it keeps the markers, polygons, map type,
 * listeners and last camera update it is given, and draws nothing. It has no location source,
 * so getMyLocation is null. Like the real map, it takes camera moves on the main thread only.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate cameraUpdate;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;

	/**
	 * Always null in this stub. The real map gives the last fix once its my-location layer has
	 * one.
	 */
	public Location getMyLocation() {
		return null;
	}

	/**
	 * Ignored here, whereas the real map turns on its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public void clear() {
		markers.clear();
		polygons.clear();
	}

	public void animateCamera(CameraUpdate update) {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Not on the main thread");
		cameraUpdate = update;
	}

	/**
	 * The real GoogleMap has no such getter.
	 */
	public CameraUpdate getCameraUpdate() {
		return cameraUpdate;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		return polygon;
	}

	public List<Polygon> getPolygons() {
		return polygons;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public OnMyLocationChangeListener getOnMyLocationChangeListener() {
		return onMyLocationChangeListener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}
}
