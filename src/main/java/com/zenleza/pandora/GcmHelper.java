/*
 * Registration and unregistration each run on a background AsyncTask with the application context.
 * Each writes or clears the id and the app version together, which lets getRegistrationId treat a
 * version mismatch as no id. Both tasks share one lazily created GoogleCloudMessaging instance,
 * obtained through a synchronized getter; cleanup drops it so the next use creates a new one.
 * Failures are only logged, and the stored values stay as they were.
 */
package com.zenleza.pandora;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenleza.pandora.common.Logger;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.SettingsStorage;

/**
 * Push registration through Google Play services. The registration id is kept in the app's
 * preferences with the app version it was made for; the next login sends it as device_token.
 */
public final class GcmHelper {

	private static GoogleCloudMessaging sGcm;

	public static boolean checkPlayServices(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * Returns "" when no id is stored or the stored one was made for another app version.
	 */
	public static String getRegistrationId(Context context) {
		String regId = SettingsStorage.getString(context, Pandora.PREFS_PROPERTY_REG_ID);
		// A stored version of "12" against a running versionCode of 13 fails this check, so an id
		// made for an earlier build is reported as empty.
		if (!getAppVersion(context).equals(SettingsStorage.getString(context, Pandora.PREFS_PROPERTY_APP_VERSION))) {
			return "";
		}
		return regId;
	}

	public static void registerInBackground(final Context context) {
		// The task keeps only the application context, not the caller's context, which may be a
		// screen that finishes first.
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regId = gcm(appContext).register(Pandora.GCM_SENDER_ID);
					SettingsStorage.saveString(appContext, Pandora.PREFS_PROPERTY_REG_ID, regId);
					SettingsStorage.saveString(appContext, Pandora.PREFS_PROPERTY_APP_VERSION, getAppVersion(appContext));
				} catch (Exception e) {
					Logger.infoLog(appContext, "GCM registration failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	public static void unregisterInBackground(final Context context) {
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					gcm(appContext).unregister();
					SettingsStorage.saveString(appContext, Pandora.PREFS_PROPERTY_REG_ID, null);
					SettingsStorage.saveString(appContext, Pandora.PREFS_PROPERTY_APP_VERSION, null);
				} catch (Exception e) {
					Logger.infoLog(appContext, "GCM unregistration failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	public static void cleanup() {
		sGcm = null;
	}

	/**
	 * Synchronized so that concurrent callers share the single instance this creates.
	 */
	private static synchronized GoogleCloudMessaging gcm(Context context) {
		if (sGcm == null) {
			sGcm = GoogleCloudMessaging.getInstance(context);
		}
		return sGcm;
	}

	private static String getAppVersion(Context context) {
		try {
			// Returns the versionCode as text, or an empty string if the package lookup throws.
			return Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "";
		}
	}
}
