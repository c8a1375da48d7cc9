package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' MarkerOptions.
 */
public final class MarkerOptions {

	private LatLng position;

	/**
	 * The icon is ignored here, unlike the real options.
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
