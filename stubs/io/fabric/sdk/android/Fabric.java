package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's crash-reporting SDK entry point: a plain replacement with the members
 * this app calls. There is no report server here, so starting it only keeps the kits it is given.
 */
public class Fabric {

	private static Fabric sInstance;

	private final Kit[] mKits;

	private Fabric(Kit[] kits) {
		mKits = kits;
	}

	public static Fabric with(Context context, Kit... kits) {
		if (sInstance == null) {
			sInstance = new Fabric(kits);
		}
		return sInstance;
	}
}
