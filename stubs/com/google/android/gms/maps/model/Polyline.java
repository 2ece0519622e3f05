package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services' maps Polyline: a plain replacement with the members this
 * app calls. A line on a GoogleMap, made from PolylineOptions.
 */
public final class Polyline {

	private final PolylineOptions mOptions;

	public Polyline(PolylineOptions options) {
		mOptions = options;
	}

	public List<LatLng> getPoints() {
		return mOptions.getPoints();
	}

	public int getColor() {
		return mOptions.getColor();
	}
}
