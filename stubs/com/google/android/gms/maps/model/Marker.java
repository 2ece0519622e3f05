package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services' maps Marker: a plain replacement with the members this app
 * calls. A marker on a GoogleMap, made from MarkerOptions; remove() takes it off the map.
 */
public final class Marker {

	private final MarkerOptions mOptions;
	private final List<Marker> mOwner;

	/** owner is the map's marker list this marker was added to. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		mOptions = options;
		mOwner = owner;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}

	/** Stand-in only: the image the marker is drawn with. */
	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}

	public void remove() {
		mOwner.remove(this);
	}
}
