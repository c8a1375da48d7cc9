package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptor: the image file a marker shows.
 */
public final class BitmapDescriptor {

	private final String path;

	BitmapDescriptor(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
