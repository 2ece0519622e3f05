/*
 * Static feature flags, all off by default, and helpers that read and write typed values in the
 * app's private SharedPreferences file named by PREFS_NAME. Every save goes through apply(), which
 * commits in memory at once and writes to disk in the background, and saving null for a string,
 * array or object removes the key. JSON arrays and objects are stored as their text form and
 * parsed back on read. updateParkings is a one-time migration of stored parking coordinates.
 */
package com.zenleza.pandora.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * feature flags and shared preferences helpers
 */

public class SettingsStorage {

	public static boolean enableTracking = false;
	public static boolean enableTrackingCommand = false;
	public static boolean enableActiveSecurityCommand = false;
	public static boolean enableBeepCommand = false;
	public static boolean enableHeaterCommand = false;
	public static boolean enableTrunkCommand = false;
	public static boolean enableChannelCommand = false;
	public static boolean enableLightCommand = false;
	public static boolean enableEvents = false;
	public static boolean enableSensorsSettings = false;
	public static boolean enableScheduleSettings = false;
	public static boolean enableHeaterSettings = false;
	public static boolean enableConnectionSettings = false;
	public static boolean enableNotificationSettings = false;
	public static boolean enableAutostartSettings = false;

	private static final SettingsStorage sInstance = new SettingsStorage();

	public static SettingsStorage getInstance() {
		return sInstance;
	}



	public static void saveString(Context context, String prefName, String value)
	{
		SharedPreferences   settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor   = settings.edit();

		if (value != null) {
			editor.putString(prefName, value);
		}
		else {
			editor.remove(prefName);
		}

		editor.apply();
	}

	public static String getString(Context context, String prefName)
	{
		SharedPreferences settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as "", not null, so callers cannot tell an unset value from an empty
		// one.
		return settings.getString(prefName, "");
	}

	public static void saveArray(Context context, String prefName, JSONArray value) {

		SharedPreferences settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor   = settings.edit();

		if (value != null) {
			editor.putString(prefName, value.toString());
		}
		else {
			editor.remove(prefName);
		}

		editor.apply();
	}

	/**
	 * Parses the stored text; text that is not valid JSON makes the constructor throw
	 * JSONException.
	 */
	public static JSONArray getArray(Context context, String prefName) throws JSONException {

		SharedPreferences settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		String value = settings.getString(prefName, null);

		return new JSONArray(value);
	}

	public static void saveObject(Context context, String prefName, JSONObject value)
	{
		SharedPreferences   settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor   = settings.edit();

		if (value != null) {
			editor.putString(prefName, value.toString());
		}
		else {
			editor.remove(prefName);
		}

		editor.apply();
	}

	public static JSONObject getObject(Context context, String prefName) throws JSONException {

		SharedPreferences settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		String value = settings.getString(prefName, null);

		return new JSONObject(value);
	}

	public static void saveBoolean(Context context, String prefName, boolean bool)
	{
		SharedPreferences   settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor   = settings.edit();

		editor.putBoolean(prefName, bool);
		editor.apply();
	}

	public static boolean getBoolean(Context context, String prefName) {
		SharedPreferences settings       = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as true, unlike wasFirstRun below, which defaults to false.
		return settings.getBoolean(prefName, true);
	}

	public static int getInt(Context context, String prefName)
	{
		SharedPreferences settings       = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as 0.
		return settings.getInt(prefName, 0);
	}

	public static void saveInt(Context context, String prefName, int value)
	{
		SharedPreferences   settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor   = settings.edit();

		editor.putInt(prefName, value);
		editor.apply();
	}

  public static boolean wasFirstRun(Context context)
  {
    SharedPreferences   settings = context.getSharedPreferences(Pandora.PREFS_NAME, Context.MODE_PRIVATE);
    return settings.getBoolean(Pandora.PREFS_WAS_FIRST_RUN, false);
  }

	@Deprecated
	public static void updateParkings(Context context)
	{
		// The "NEW_PARKING" flag set to "TRUE" marks the migration done, so the conversion runs at
		// most once; any other stored value, including the "" of a missing key, lets it run.
		String isNew = getString(context, "NEW_PARKING");

		if ("TRUE".equals(isNew))
		{
			return;
		}

		JSONArray parkings;

		try
		{
			parkings = SettingsStorage.getArray(context, Pandora.PREFS_PARKINGS);
		}
		catch (Exception e)
		{
			// If the parkings array cannot be read there is nothing to convert, so the migration
			// is marked done without saving anything.
			saveString(context, "NEW_PARKING", "TRUE");
			return;
		}

		// converts stored microdegree coordinates to degrees
		for (int idx = 0; idx < parkings.length(); idx++)
		{
			try
			{
				JSONObject park = parkings.getJSONObject(idx);
				// Both coordinates are read before either is written, so an entry where either
				// read fails is left whole; 55751244 becomes 55.751244 after dividing by 1E06.
				int lat = park.getInt("lat");
				double dLat = lat/1E06;
				int lon = park.getInt("lon");
				double dLon = lon/1E06;

				park.put("lat", dLat);
				park.put("lon", dLon);

			}
			catch (Exception ee) {}
		}

		try
		{
			// The converted array is written back in place of the old one, and only then is the
			// flag set.
			SettingsStorage.saveArray(context, Pandora.PREFS_PARKINGS, parkings);
		}
		catch (Exception e) {}

		saveString(context, "NEW_PARKING", "TRUE");
	}
}
