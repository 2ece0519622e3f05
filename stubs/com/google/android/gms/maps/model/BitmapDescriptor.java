package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services' maps BitmapDescriptor: a plain replacement with the members
 * this app calls. Holds the image a marker is drawn with: a bitmap or a drawable resource id.
 */
public final class BitmapDescriptor {

	final Bitmap bitmap;
	final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** Stand-in only: the bitmap given to fromBitmap, else null. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
