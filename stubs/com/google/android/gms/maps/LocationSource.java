package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps LocationSource: a plain replacement with the members
 * this app calls. The app only passes null, which keeps the map's built-in location provider.
 */
public interface LocationSource {
}
