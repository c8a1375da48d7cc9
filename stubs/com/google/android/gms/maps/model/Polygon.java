package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services' Polygon: one filled shape added to the map.
 */
public final class Polygon {

	private final PolygonOptions options;

	public Polygon(PolygonOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public int getFillColor() {
		return options.getFillColor();
	}
}
