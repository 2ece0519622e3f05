package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps CameraPosition: a plain replacement with the members
 * this app calls. Where the map's camera looks and how far it is zoomed.
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
