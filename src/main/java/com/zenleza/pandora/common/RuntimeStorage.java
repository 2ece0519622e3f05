/*
 * Process-wide static state for the current session: credentials, data sources, cached server
 * JSON, the active car system and timing limits, with the session data cleared as a group by
 * clean().
 */
package com.zenleza.pandora.common;

import com.zenleza.pandora.GcmHelper;
import com.zenleza.pandora.data.CarSystem;
import com.zenleza.pandora.data.HistoryDataSource;
import com.zenleza.pandora.data.TrackingDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * global runtime variables holder
 */

public final class RuntimeStorage {

  public static String login;

  public static String password;

  public static String appVersion = "";

  public static String balance;

  public static HistoryDataSource historyDataSource;

  public static TrackingDataSource trackingDataSource;

  public static JSONArray  events;
  public static JSONObject statusImages;

	public static boolean autowakeup = false;

	public static boolean portraitOnly = false;

  public static CarSystem carSystem;

	public static boolean showTwoPanes = false;

  public static int wakeupsms = 0;

	/**
	 * CarSettings copies commandLimit into its timeout when its single instance is created, as a
	 * count of one-second ticks, so later changes here do not reach it.
	 */
	public static double commandLimit = 30.0;
	public static double disconnectLimit = 60.0;
	public static double holdLimit = 600.0;
	public static double wakeupLimit = 300.0;

	/**
	 * Resets session data only; flags and limits keep their values. appVersion ends as null rather
	 * than its initial "", and carSystem is destroyed before its reference is dropped.
	 */
	public static void clean()
	{
		trackingDataSource = null;
		historyDataSource  = null;
		login = null;
		password = null;
		appVersion = null;
		balance = null;
		events = null;
    statusImages = null;

		GcmHelper.cleanup();

		if (carSystem != null) {
			carSystem.destroy();
			carSystem = null;
		}
	}
}
