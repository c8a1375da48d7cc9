package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' Marker: one marker added to the map.
 */
public final class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}
}
