package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps OnMapReadyCallback: a plain replacement with the
 * members this app calls.
 */
public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
