/*
 * Keeps the car's settings and their allowed limits in one shared instance and syncs them with the
 * server. update fetches the limits once, then the settings, and reports through the delegate;
 * pushSettings sends new values and, while the server says they are still being applied, polls the
 * state every 5 seconds until they are applied, rejected or a one-second tick counter reaches the
 * command limit. The updating flag, timer and tick counter are shared by all these paths.
 */
package com.zenleza.pandora.data;

import android.os.Handler;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.CarSettingsDelegate;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarSettings {

	private static CarSettings instance = new CarSettings();

	public static CarSettings getInstance() {
		return instance;
	}

	public JSONObject settings;
	public JSONObject limits;
	public boolean updating;

	private Timer mTimer;
	private double mTick;
	private double mMaxTick = RuntimeStorage.commandLimit;

	/**
	 * On success, update runs again and, with limits now set, loads the settings; on any failure
	 * the chain stops and reports false.
	 */
	private void getLimits(final CarSettingsDelegate delegate) {
		PostRequest request = new PostRequest("alarm", "getsettingslimits") {
			protected void onPostExecute(JSONObject result) {

				boolean ok = false;

				try {

					if (result!=null && statusCode==200) {
						JSONObject items = result.getJSONObject("data");
						if (items != null) {
							String str = items.toString();
							// The JSON is turned into text and parsed again so every "&deg;" in
							// keys or values becomes the degree sign.
							limits = new JSONObject(str.replace("&deg;", "\u00b0"));
							ok = true;
						}
					}

				} catch (JSONException ignored) {}

				if (ok) {
					update(delegate);
				}
				else {
					updating = false;
					delegate.updateFinished(false);
				}
			}
		};

		request.execute();
	}

	/**
	 * updating stays true until the delegate is told the result.
	 */
	public void update(final CarSettingsDelegate delegate) {
		updating = true;
		if (limits == null) {
			getLimits(delegate);
		} else {
			PostRequest request = new PostRequest("alarm", "getsettings") {
				protected void onPostExecute(JSONObject result) {

					boolean ok = false;

					try {
						if (result != null && statusCode == 200) {
							JSONObject res = result.getJSONObject("data");
							if (res != null) {
								// A failed fetch leaves the previous settings in place.
								settings = res;
								ok = true;
							}
						}
					}
					catch (JSONException ignored) {}

					updating = false;
					delegate.updateFinished(ok);
				}
			};
			request.execute();
		}
	}

	public void pushSettings(JSONObject values, final CarSettingsDelegate delegate) {

		mTick = 0;
		// Counts the seconds of the wait toward mMaxTick, as CarSystem does for commands.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		// The first tick runs at once, so mTick is 1 immediately and grows by one each second.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mTick++;
			}
		}, new Date(), 1000);
		PostRequest request = new PostRequest("alarm", "setsettings") {
			protected void onPostExecute(JSONObject result) {

				boolean ok = false;

				try {
					if (result != null && statusCode == 200) {
						// A boolean "data" makes getInt throw, sending the response to the catch
						// below; 0 stops the timer and fails, 2 stops it and reloads the settings,
						// and other values start polling.
						int settingsState = result.getInt("data");
						if (settingsState == Pandora.SettingsState.Applied) {
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							update(delegate);
							ok = true;
						}
						else if (settingsState == Pandora.SettingsState.NotApplied) {
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
						}
						else {
							checkGetAlarmStateTimeout(delegate);
							ok = true;
						}
					}
				}
				catch (JSONException e) {

					// the server may answer with a boolean instead of a state
					try {
						if (result != null && statusCode == 200) {
							boolean accepted = result.getBoolean("data");
							if (accepted) {
								checkGetAlarmStateTimeout(delegate);
								ok = true;
							} else {
								if (mTimer != null) {
									mTimer.cancel();
									mTimer = null;
								}
							}
						}
					}
					catch (Exception ignored) {}
				}

				if (!ok) {
					updating = false;
					delegate.updateFinished(false);
				}
			}
		};

		HashMap<String, String> params = new HashMap<>();
		Iterator<String> iter = values.keys();
		while (iter.hasNext()) {
			try {
				String key	= iter.next();
				Object value = values.get(key);
				// Each value is sent as its toString form, e.g. 5 as "5" and true as "true"; an
				// entry that fails to read is dropped.
				params.put(key, value.toString());
			}
			catch (Exception ignore) {}
		}
		request.execute(params);
	}

	/**
	 * A null or non-200 reply or an unreadable state counts as still pending, so polling ends only
	 * on Applied, NotApplied or timeout.
	 */
	private void repeatGetAlarmState(final CarSettingsDelegate delegate) {

		PostRequest request = new PostRequest("alarm", "getstate") {
			protected void onPostExecute(JSONObject result) {
				try {
					if (result != null && statusCode == 200) {
						int settingsState = result.getInt("data");
						if (settingsState == Pandora.SettingsState.Applied) {
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							update(delegate);
						}
						else if (settingsState == Pandora.SettingsState.NotApplied) {
							if (mTimer != null) {
								mTimer.cancel();
								mTimer = null;
							}
							updating = false;
							delegate.updateFinished(false);
						}
						else {
							checkGetAlarmStateTimeout(delegate);
						}

					}
					else {
						checkGetAlarmStateTimeout(delegate);
					}
				} catch (JSONException e) {
					checkGetAlarmStateTimeout(delegate);
				}
			}
		};

		HashMap<String, String> params = new HashMap<>();
		params.put("param", "settings");
		request.execute(params);
	}

	private void checkGetAlarmStateTimeout(final CarSettingsDelegate delegate) {
		// With commandLimit 30 the counter reaches 30 after about 30 seconds; at 5-second
		// intervals plus request time that allows roughly six polls.
		if (mTick >= mMaxTick) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			updating = false;
			delegate.updateFinished(false);
		}
		else {
			// The no-argument Handler binds to the calling thread's Looper, so this must run on a
			// thread that has one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					repeatGetAlarmState(delegate);
				}
			}, 5000);
		}
	}
}
