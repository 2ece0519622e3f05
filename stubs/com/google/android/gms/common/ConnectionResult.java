package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: a plain replacement with the members this
 * app calls.
 */
public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
