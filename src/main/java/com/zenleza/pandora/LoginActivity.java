/*
 * Signs the user in to the remote service, loads the account data the main screen needs, then
 * hands over to MainActivity. onCreate sets up crash reporting, layout flags, push registration,
 * first-run defaults and a shared cookie store. It then either asks for the stored PIN or goes
 * straight to checkAutologin. The login or demo button starts login, and each further POST request
 * (updateEvents, getProfile, getTimelimits, getAppSettings) is started from the previous one's
 * onPostExecute. The chain shares mProgressDialog and the static RuntimeStorage and
 * SettingsStorage fields. Login, updateEvents and getProfile stop the chain on failure, while
 * getTimelimits and getAppSettings carry on regardless.
 */
package com.zenleza.pandora;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenleza.pandora.api.ApiHelper;
import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.Logger;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	/**
	 * PIN prompt shown at start when a PIN is stored; it is non-null only while the prompt is
	 * open, which is how onConfigurationChanged and checkAutologin tell whether it is up.
	 */
	private AlertDialog mPinDialog;
	/**
	 * Spinner shown from login until the request chain ends; every ending path dismisses it and
	 * sets it back to null.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		// Flags come from resources, so they can differ by screen configuration; they are stored
		// statically so MainActivity can apply the same portrait lock.
		RuntimeStorage.showTwoPanes = getResources().getBoolean(R.bool.show_two_panes);
		RuntimeStorage.portraitOnly = getResources().getBoolean(R.bool.portrait_only);
		if (RuntimeStorage.portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_login);

		// determine if notifications should be enabled
		if (SettingsStorage.getBoolean(this, "notifications")) {
			// Check device for Play Services APK. If check succeeds, proceed with GCM registration.
			if (GcmHelper.checkPlayServices(LoginActivity.this)) {
				// An empty ID means there is no registration yet, so one is requested in the
				// background; a stored ID is reused as is.
				String regId = GcmHelper.getRegistrationId(this);
				if (regId.isEmpty()) {
					GcmHelper.registerInBackground(this);
				}
			} else {
				Logger.infoLog(LoginActivity.this, "No valid Google Play Services APK found.");
			}
		} else {
			// With notifications turned off, any earlier push registration is dropped.
			GcmHelper.unregisterInBackground(this);
		}

		// The version name is kept for other screens; if the lookup fails,
		// RuntimeStorage.appVersion is left unchanged.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			RuntimeStorage.appVersion = packageInfo.versionName;
		} catch (Exception e) {
		}
		// initialize default settings if first run
		if (!SettingsStorage.wasFirstRun(LoginActivity.this)) {
			// These defaults are written once, while wasFirstRun reports false.
			SettingsStorage.saveString(LoginActivity.this, "pin", null);
			SettingsStorage.saveBoolean(LoginActivity.this, "autologin", false);
			SettingsStorage.saveBoolean(LoginActivity.this, "sounds", true);
			SettingsStorage.saveBoolean(LoginActivity.this, "autoSmartParking", true);
			SettingsStorage.saveBoolean(LoginActivity.this, "wasFirstRun", true);
		}
		// Installs a process-wide default cookie store, so requests that go through java.net's
		// default CookieHandler can carry the login session cookie into the later calls of the
		// chain.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);

		// Prefills the fields from saved settings; a password is only present if autologin was on
		// when it was saved (see saveCredentials).
		String login = SettingsStorage.getString(this, "login");
		String password = SettingsStorage.getString(this, "password");

		EditText loginField = (EditText) findViewById(R.id.loginField);
		loginField.setText(login);
		EditText passwordField = (EditText) findViewById(R.id.passwordField);
		passwordField.setText(password);

		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are read at click time rather than taken from the prefill, so the user's
				// edits count.
				EditText loginField = (EditText) findViewById(R.id.loginField);
				String login = loginField.getText().toString();
				EditText passwordField = (EditText) findViewById(R.id.passwordField);
				String password = passwordField.getText().toString();

				// An empty login or password does nothing and shows no message.
				if (login.length() > 0 && password.length() > 0) {
					if (ApiHelper.isNetworkAvailable(LoginActivity.this)) {
						// The demo account is never written to settings, so it cannot overwrite
						// the user's saved login.
						if (!login.equals("alarmdemo")) {
							saveCredentials(login, password);
						}
						login(login, password);
					} else {
						Toast.makeText(LoginActivity.this, getString(R.string.toast_network_unreachable), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		Button demoButton = (Button) findViewById(R.id.demo_button);
		demoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ApiHelper.isNetworkAvailable(LoginActivity.this)) {
					// The demo button uses fixed credentials and skips saveCredentials entirely.
					login("alarmdemo", "alarmdemo");
				} else {
					Toast.makeText(LoginActivity.this, getString(R.string.toast_network_unreachable), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// A stored non-empty PIN gates the screen: the non-cancelable dialog must be passed before
		// checkAutologin runs.
		if (SettingsStorage.getString(this, "pin").length() > 0) {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_option_pin)
				.setView(input)
				.setCancelable(false);
			// The empty handler only makes the Done button exist; its real listener is attached
			// after show().
			builder.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the prompt ends the activity, so nothing past the PIN is reachable
					// without entering it.
					mPinDialog.dismiss();
					mPinDialog = null;
					finish();
				}
			});
			mPinDialog = builder.create();
			mPinDialog.show();
			// getButton returns the button only once the dialog is shown; replacing its listener
			// stops the dialog from closing itself, so a wrong PIN leaves it open for another try.
			// For example, stored 1234 and input 1243 shows the wrong-PIN toast and keeps the
			// prompt.
			Button doneButton = mPinDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Editable value = input.getText();

					String storedPin = SettingsStorage.getString(LoginActivity.this, "pin");
					if (!storedPin.equals(value.toString())) {
						Toast.makeText(LoginActivity.this, R.string.toast_wrong_pin, Toast.LENGTH_SHORT).show();
					} else {
						checkAutologin();
					}
				}
			});
		} else {
			checkAutologin();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks Play Services each time the screen returns; the result is not used here.
		GcmHelper.checkPlayServices(LoginActivity.this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Shows any dialog that is still open again after a configuration change handled by the
		// activity itself.
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		if (mPinDialog != null) {
			mPinDialog.show();
		}
	}

	/**
	 * Runs once the PIN is passed, or at once when none is set: closes the prompt if open and
	 * opens DeprecationActivity without finishing this activity, so it stays on the back stack.
	 */
	private void checkAutologin() {
		if (mPinDialog != null) {
			mPinDialog.dismiss();
			mPinDialog = null;
		}
		showDeprecationActivity();
	}

	private void showDeprecationActivity() {
		startActivity(new Intent(this, DeprecationActivity.class));
	}

	/**
	 * The login is always saved here; the password only when autologin is on, so the next start
	 * can prefill it.
	 */
	private void saveCredentials(String login, String password) {
		SettingsStorage.saveString(LoginActivity.this, "login", login);
		if (SettingsStorage.getBoolean(LoginActivity.this, "autologin")) {
			SettingsStorage.saveString(LoginActivity.this, "password", password);
		}
	}

	/**
	 * Shows the spinner, builds the login form and posts it to offline_user/login; on accepted
	 * credentials the callback continues with updateEvents.
	 */
	private void login(String login, String password) {
		mProgressDialog = new ProgressDialog(LoginActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.logging_in_progress));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("login", login);
		params.put("password", password);
		String deviceModel = Build.MODEL;
		String osVersion = Build.VERSION.RELEASE;
		// Sent as the model name, a comma, then "Android" and the release string.
		String deviceInfo = deviceModel + ", Android " + osVersion;
		params.put("device_model", deviceInfo);
		// determine timezone raw offset, then convert milliseconds to seconds and seconds to whole hours
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getRawOffset();
		int sec = offset / 1000;
		// For example, an offset of 10800000 ms gives 10800 s and then 3; -18000000 gives -5;
		// 19800000 gives 19800 s, and integer division truncates it to 5.
		params.put("time_zone", Integer.toString(sec / 3600));

		String regid = GcmHelper.getRegistrationId(LoginActivity.this);
		// The push token is sent only for a real account with notifications on and a non-empty
		// registration ID.
		if (!login.equals("alarmdemo") && SettingsStorage.getBoolean(this, "notifications") && regid != null) {
			try {
				if (regid.length() > 0) {
					params.put("device_token", regid);
				}
			} catch (Exception e) {
			}
		}

		// Held statically while the chain runs; every failing path of the login callback below
		// sets them back to null.
		RuntimeStorage.login = login;
		RuntimeStorage.password = password;

		PostRequest request = new PostRequest("offline_user", "login") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					// A missing body or a non-200 status ends the chain with the generic failure
					// message.
					if (result == null || statusCode != 200) {
						RuntimeStorage.login = null;
						RuntimeStorage.password = null;

						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
						Toast.makeText(LoginActivity.this, getString(R.string.toast_unable_to_login), Toast.LENGTH_SHORT).show();
					} else {
						// State "ok" with data true means the credentials were accepted. With data
						// false they were rejected, and the server message after
						// Pandora.checkMessage, or else the wrong-credentials text, is shown.
						if (result.getString("state").equals("ok")) {
							if (result.getBoolean("data")) {
								updateEvents();
							} else {
								String message = Pandora.checkMessage(result.getString("msg"));
								if (message == null) {
									message = getString(R.string.toast_wrong_credentials);
								}

								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
								mProgressDialog = null;
								Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();

								RuntimeStorage.login = null;
								RuntimeStorage.password = null;
							}
						} else {
							// Any other state uses the server message, falling back to the generic
							// failure text when checkMessage returns null.
							String message = Pandora.checkMessage(result.getString("msg"));
							if (message == null) {
								message = getString(R.string.toast_unable_to_login);
							}

							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							mProgressDialog = null;
							Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();

							RuntimeStorage.login = null;
							RuntimeStorage.password = null;
						}
					}
				} catch (JSONException e) {
					// A missing or mistyped field in the response lands here and is handled like a
					// failed login.
					RuntimeStorage.login = null;
					RuntimeStorage.password = null;

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
					Toast.makeText(LoginActivity.this, getString(R.string.toast_unable_to_login), Toast.LENGTH_SHORT).show();
				}
			}
		};
		request.execute(params);
	}

	/**
	 * Second step: stores the events object found under data as "events" and moves on to
	 * getProfile; a failed request or bad JSON ends the chain with the spinner closed.
	 */
	private void updateEvents() {
		PostRequest request = new PostRequest("database", "getevents") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result == null || statusCode != 200) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
						Toast.makeText(LoginActivity.this, getString(R.string.toast_unable_to_login), Toast.LENGTH_SHORT).show();
					} else {
						JSONObject events = result.getJSONObject("data");
						SettingsStorage.saveObject(LoginActivity.this, "events", events);
						getProfile();
					}
				} catch (JSONException e) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
					Toast.makeText(LoginActivity.this, getString(R.string.toast_unable_to_login), Toast.LENGTH_SHORT).show();
				}
			}
		};
		request.execute();
	}

	private void getProfile() {
		PostRequest request = new PostRequest("online_user", "getprofile") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result == null || statusCode != 200) {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
						Toast.makeText(LoginActivity.this, getString(R.string.toast_unable_to_login), Toast.LENGTH_SHORT).show();
					} else {
						JSONObject profile = result.getJSONObject("data");
						// Only an autowakeup value of exactly 1 counts as true; wakeupleft is
						// stored as is in wakeupsms before the chain continues.
						RuntimeStorage.autowakeup = profile.getInt("autowakeup") == 1;
						RuntimeStorage.wakeupsms = profile.getInt("wakeupleft");

						getTimelimits();
					}
				} catch (JSONException e) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
					Toast.makeText(LoginActivity.this, getString(R.string.toast_unable_to_login), Toast.LENGTH_SHORT).show();
				}
			}
		};
		request.execute();
	}

	/**
	 * Fourth step: copies the four limits on success. A failed request keeps the previous values,
	 * and a parse error keeps any value not yet read; either way the chain continues to
	 * getAppSettings.
	 */
	private void getTimelimits() {
		PostRequest request = new PostRequest("database", "gettimelimits") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result != null && statusCode == 200) {
						JSONObject limits = result.getJSONObject("data");
						RuntimeStorage.commandLimit = limits.getDouble("command");
						RuntimeStorage.disconnectLimit = limits.getDouble("disconnect");
						RuntimeStorage.holdLimit = limits.getDouble("hold");
						RuntimeStorage.wakeupLimit = limits.getDouble("wakeup");
					}
				} catch (JSONException e) {
				}

				getAppSettings();
			}
		};
		request.execute();
	}

	/**
	 * Last step: copies feature flags into SettingsStorage and corrects the saved main button
	 * mode. It then always closes the spinner and opens MainActivity, even when this request
	 * fails.
	 */
	private void getAppSettings() {
		PostRequest request = new PostRequest("alarm", "getsystemdata") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result != null && statusCode == 200) {
						// The flags come from data.features.base, .command and .settings; a
						// missing key throws, which skips the rest of this block but not the
						// hand-over below.
						JSONObject base = result.getJSONObject("data").getJSONObject("features").getJSONObject("base");
						SettingsStorage.enableEvents = base.getBoolean("events");
						SettingsStorage.enableTracking = base.getBoolean("tracking");

						JSONObject command = result.getJSONObject("data").getJSONObject("features").getJSONObject("command");
						SettingsStorage.enableActiveSecurityCommand = command.getBoolean("active_security");
						SettingsStorage.enableBeepCommand = command.getBoolean("beep");
						SettingsStorage.enableHeaterCommand = command.getBoolean("heater");
						SettingsStorage.enableLightCommand = command.getBoolean("light");
						SettingsStorage.enableTrackingCommand = command.getBoolean("tracking");
						SettingsStorage.enableTrunkCommand = command.getBoolean("trunk");

						JSONObject sett = result.getJSONObject("data").getJSONObject("features").getJSONObject("settings");
						SettingsStorage.enableAutostartSettings = sett.getBoolean("autostart");
						SettingsStorage.enableConnectionSettings = sett.getBoolean("connection");
						SettingsStorage.enableHeaterSettings = sett.getBoolean("heater");
						SettingsStorage.enableNotificationSettings = sett.getBoolean("notification");
						SettingsStorage.enableScheduleSettings = sett.getBoolean("schedule");
						SettingsStorage.enableSensorsSettings = sett.getBoolean("sensors");

						// main button modes allowed by the enabled commands
						List<Integer> availableModes = new ArrayList<Integer>();
						if (SettingsStorage.enableTrackingCommand) {
							availableModes.add(Pandora.MainButtonMode.TRACKING);
						}
						if (SettingsStorage.enableChannelCommand) {
							availableModes.add(Pandora.MainButtonMode.TIMER_CHANNEL);
						}
						if (SettingsStorage.enableHeaterCommand) {
							availableModes.add(Pandora.MainButtonMode.HEAT);
						}
						if (SettingsStorage.enableBeepCommand) {
							availableModes.add(Pandora.MainButtonMode.PANIC);
						}
						if (SettingsStorage.enableTrunkCommand) {
							availableModes.add(Pandora.MainButtonMode.TRUNK);
						}
						if (SettingsStorage.enableLightCommand) {
							availableModes.add(Pandora.MainButtonMode.LIGHT_ROAD);
						}

						// If the saved mode is no longer offered, the first available mode in the
						// order above replaces it, or NONE when the list is empty. For example,
						// with only heater and trunk enabled and PANIC saved, HEAT is saved.
						Integer currentMode = SettingsStorage.getInt(LoginActivity.this, "mainButtonMode");
						if (!availableModes.contains(currentMode)) {
							Integer allowedMode;
							if (availableModes.size() > 0) {
								allowedMode = availableModes.get(0);
							} else {
								allowedMode = Pandora.MainButtonMode.NONE;
							}
							SettingsStorage.saveInt(LoginActivity.this, "mainButtonMode", allowedMode);
						}
					}
				} catch (JSONException e) {
				}

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
				// finish() removes the login screen, so going back from MainActivity does not
				// return here.
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		};
		request.execute();
	}

}
