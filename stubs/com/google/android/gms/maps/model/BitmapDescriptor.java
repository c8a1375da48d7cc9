package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptor: a marker image, which the stand-in map
 * never draws.
 */
public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
