/*
 * Shared constants for the app (preference keys, state and command codes, layout scale factors and
 * limits) plus two static helpers: one turns a null or empty message into null, and one converts
 * density-independent units to pixels.
 */
package com.zenleza.pandora.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Centralized locations for shared values
 */
public final class Pandora {

	/**
	 * Ratios of a 1600 reference: 30/1600 is 0.01875 and 190/1600 is 0.11875, so multiplying a
	 * 1600-pixel dimension by them gives 30 and 190.
	 */
	public static final float OFFSET_SCALE = ((float)30/(float)1600);
	public static final float Y_OFFSET_SCALE = ((float)190/(float)1600);
	public static final int DISABLED_ALPHA = 76;
	public static final int HISTORY_EVENTS_NUMBER = 30;
	public static final int START_ACTION = 1;
	public static final int STOP_ACTION = 2;
	public static final String PREFS_NAME  = "com.zenleza.pandora.prefs";
	public static final String PREFS_LOGIN = "login";
	public static final String PREFS_PASSWORD = "password";
	public static final String PREFS_LAST_STATUS = "lastState";
  public static final String PREFS_AUTOLOGIN      = "autologin";
  public static final String PREFS_SHOW_WAKEUP_LEFT      = "showWakeupLeft";
  public static final String PREFS_WAS_FIRST_RUN = "wasFirstRun";
  public static final String PREFS_MAIN_BUTTON_MODE = "mainButtonMode";
  public static final String PREFS_AUTOSMARTPARKING = "autoSmartParking";
	public static final String PREFS_PARKINGS = "parkings";
	public static final String PREFS_EVENTS = "events";
	public static final String PREFS_NOTIFICATIONS = "notifications";
	public static final String PREFS_SOUNDS = "sounds";
  public static final String PREFS_PROPERTY_APP_VERSION = "appVersion";
  public static final String PREFS_PROPERTY_REG_ID = "registration_id";
  public static final String PREFS_PIN_VALUE = "pin";
	public static final String DEMO_LOGIN = "alarmdemo";
	public static final String DEMO_PASSWORD = "alarmdemo";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final int REQUESTS_HEARTBEAT = 5;
  public static final double TimeIntervalSince1970 = 978307200.0;
	public static final long DXL_REFERENCE_TIME = 1314835200;
  public static final int REFERENCE_TIME = 946684800;
	public static final int WAKEUPLEFT_MIN = 30;

	public static final class MainButtonMode {
    /**
     * NONE sits outside the 0-5 range of the real modes, so it can mark no selection without
     * clashing with TRACKING.
     */
    public static final int NONE = -1;
		public static final int TRACKING = 0;
		public static final int TIMER_CHANNEL = 1;
		public static final int HEAT = 2;
		public static final int PANIC = 3;
		public static final int TRUNK = 4;
		public static final int LIGHT_ROAD = 5;
	}

  public static final class AlarmState {
	public static final int Offline = 0;
	public static final int Connecting = 1;
	public static final int Online = 2;
	public static final int Disconnecting = 3;
  }

	public static final class CommandState {
		public static final int CommandNotExecuted = 0;
        public static final int CommandIsExecuting = 1;
        public static final int CommandExecuted = 2;
	}

	/**
	 * CarSettings compares the integer the server returns for a settings push or state query
	 * against these values; anything other than 0 or 2 is treated as still applying.
	 */
	public static final class SettingsState {
		public static final int NotApplied = 0;
		public static final int Applying = 1;
		public static final int Applied = 2;
	}

	public static final class SpeedLimits {
		public static final int Low = 60;
		public static final int Medium = 120;
		/**
		 * Integer.MAX_VALUE leaves High with no practical upper bound.
		 */
		public static final int High = Integer.MAX_VALUE;
	}

	public static final class UpdateTypes {
		public static final int NoUpdate = 0;
		public static final int Update = 1;
		public static final int CriticalUpdate = 2;
	}

	/**
	 * The codes are fixed values with gaps, not an ordinal sequence, so renumbering one changes
	 * what every comparison against it means.
	 */
	public static final class Command
	{
    public static final int ENABLE_SECURE                = 1;
    public static final int DISABLE_SECURE               = 2;
    public static final int ENGINE_START                 = 4;
    public static final int ENGINE_STOP                  = 8;
    public static final int DISCONNECT                  = 15;
    public static final int TRACKING_ENABLE             = 16;
    public static final int ACTIVE_SECURE_ENABLE        = 17;
    public static final int ACTIVE_SECURE_DISABLE       = 18;
		public static final int HEAT_ENABLE                 = 21;
    public static final int HEAT_DISABLE                = 22;
    public static final int HORN                        = 23;
		public static final int LIGHT_ROAD                   = 24;
    public static final int TRACKING_DISABLE            = 32;
    public static final int TIMER_CHANNEL_ENABLE        = 33;
    public static final int TIMER_CHANNEL_DISABLE       = 34;
	  public static final int OPEN_TRUNK                   = 35;
	}

	/**
	 * String is final, so the class test holds for any non-null input; in effect null and "" both
	 * come back as null, while "ok" comes back unchanged.
	 */
	public static String checkMessage(String inMessage){
		if (inMessage == null || !inMessage.getClass().equals(String.class) || inMessage.length()==0 ){
			inMessage = null;
		}
		return inMessage;
	}

	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi/160 is the scale against a 160 dpi baseline, computed in float; 10 dp on a
		// 480 dpi screen gives 10 * 3 = 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
}
