package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services' maps CameraUpdate: a plain replacement with the members
 * this app calls. Moves the camera to a point and zoom, or so that a box fits the map's view.
 */
public final class CameraUpdate {

	// Width and height of the world at zoom 0, in pixels.
	private static final double WORLD_SIZE = 256;

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}

	CameraPosition apply(CameraPosition current, int width, int height) {
		if (mBounds == null) {
			return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
		}
		if (width == 0 || height == 0) {
			throw new IllegalStateException("Map size can't be 0: layout has not yet occurred for the map view");
		}
		// Largest zoom at which the box, in Mercator projection, fits inside the padded view.
		double lngFraction = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(mBounds.northeast.latitude) - mercatorY(mBounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = Math.min(zoomToFit(width - 2 * mPadding, lngFraction), zoomToFit(height - 2 * mPadding, latFraction));
		return new CameraPosition(mBounds.getCenter(), (float) zoom, current.tilt, current.bearing);
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return Math.log((1 + sin) / (1 - sin)) / 2;
	}

	private static double zoomToFit(int pixels, double worldFraction) {
		if (worldFraction <= 0) return 21;
		return Math.max(0, Math.min(21, Math.log(Math.max(pixels, 1) / (WORLD_SIZE * worldFraction)) / Math.log(2)));
	}
}
