/*
 * Robolectric tests of the car settings screens. Each test logs in, opens the car settings list
 * from the drawer, starts the screen for one row, and changes options through its rows and
 * dialogs. It then saves and checks the values the settings singleton holds afterwards, or what a
 * reloaded screen shows. Helpers build rows from the adapter, drive seek bar, text and time
 * dialogs, and expect refusal toasts for options whose switch is off. Other tests cover leaving
 * screens with answers still queued, a save at its time limit, and password changes.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenleza.pandora.carsettings.ChangePasswordActivity;
import com.zenleza.pandora.carsettings.DataSettingsActivity;
import com.zenleza.pandora.carsettings.EngineSettingsActivity;
import com.zenleza.pandora.carsettings.HeaterSettingsActivity;
import com.zenleza.pandora.carsettings.NotificationsSettingsActivity;
import com.zenleza.pandora.carsettings.ProfileActivity;
import com.zenleza.pandora.carsettings.SensorsSettingsActivity;
import com.zenleza.pandora.common.SettingsStorage;
import com.zenleza.pandora.data.CarSettings;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class CarSettingsTest extends ServerTestCase {

	private final Context context = RuntimeEnvironment.getApplication();
	private MainActivity main;

	/** Logs in, with the car screen's wake-up warning off. */
	private void start() {
		SettingsStorage.saveBoolean(context, "showWakeupLeft", false);
		main = login("user", "secret").get();
	}

	/** Opens the car settings section of the main screen and waits for the settings to load. */
	private ListView settingsList() {
		main.<ListView>findViewById(R.id.left_drawer).performItemClick(null, 3, 3);
		waitFor(() -> !CarSettings.getInstance().updating && main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		return main.findViewById(android.R.id.list);
	}

	/** Taps a row of the settings list and opens the screen it starts. */
	private Activity open(int row, Class<? extends Activity> type) {
		start();
		click(settingsList(), row);
		// Dialogs left over from the settings list are cleared, so later checks of the latest
		// dialog see only this screen's dialogs.
		ShadowAlertDialog.reset();
		return Robolectric.buildActivity(type, nextStarted(type)).setup().get();
	}

	private static View click(ListView list, int position) {
		// The row is made by the adapter rather than taken from the laid-out children, so any
		// position works without scrolling; the same view is returned for inspection.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	private static View click(Activity screen, int position) {
		return click((ListView) screen.findViewById(R.id.listView), position);
	}

	private static View row(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.listView);
		return list.getAdapter().getView(position, null, list);
	}

	private static String value(Activity screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.optionValue)).getText().toString();
	}

	private static void seek(int progress) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(progress);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves and returns the settings as the server has them afterwards. */
	private static JSONObject save(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.saveItem);
		waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		assertNull(ShadowToast.getTextOfLatestToast());
		return CarSettings.getInstance().settings;
	}

	private void assertRefused() {
		assertEquals(context.getString(R.string.toast_settings_option_disabled), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Clearing the toast lets the next refusal be checked from scratch.
		ShadowToast.reset();
	}

	@Test
	public void listShowsAllowedRowsOpensThemAndRefreshes() {
		start();
		// With heater settings disabled the list has six rows and the heater row is gone, so row 3
		// opens engine settings and row 5 opens the help page.
		SettingsStorage.enableHeaterSettings = false;
		ListView list = settingsList();
		assertEquals(6, list.getAdapter().getCount());
		click(list, 3);
		nextStarted(EngineSettingsActivity.class);
		click(list, 5);
		Intent help = nextStarted(WebViewActivity.class);
		assertEquals("file:///android_asset/help.html", help.getStringExtra("url"));
		assertEquals(context.getString(R.string.settings_help), Robolectric.buildActivity(WebViewActivity.class, help).setup().get().getTitle());

		shadowOf(main).clickMenuItem(R.id.refreshItem);
		// Refreshing shows the progress bar at once and hides it when the reload ends, with no
		// toast.
		assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
		waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dataSettingsAreSavedAndShown() throws Exception {
		Activity data = open(0, DataSettingsActivity.class);
		assertFalse(((CheckBox) click(data, 0).findViewById(R.id.toggleCheckbox)).isChecked());
		click(data, 3);
		// Progress 100 on row 3 is stored as trans_auto_time 24 and shown as 24 hours on a freshly
		// built screen.
		seek(100);
		JSONObject stored = save(data);
		assertEquals(0, stored.getInt("trans_alarm_event"));
		assertEquals(24, stored.getInt("trans_auto_time"));
		data = Robolectric.buildActivity(DataSettingsActivity.class).setup().get();
		assertEquals("24 hours", value(data, 3));
	}

	@Test
	public void notificationPhonesAndTogglesAreSaved() throws Exception {
		Activity notifications = open(1, NotificationsSettingsActivity.class);
		click(notifications, 0);
		// Row 0 is a plain toggle and opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(notifications, 2);
		type("+7 900 000-00-03");
		// The typed number is saved as phone_my_3, and after the row 8 toggle voice_event4 is
		// saved as 1.
		click(notifications, 8);
		assertEquals("+7 900 000-00-03", value(notifications, 2));
		JSONObject stored = save(notifications);
		assertEquals("+7 900 000-00-03", stored.getString("phone_my_3"));
		assertEquals(1, stored.getInt("voice_event4"));
	}

	@Test
	public void sensorValueIsRefusedWhileItsToggleIsOff() throws Exception {
		Activity sensors = open(2, SensorsSettingsActivity.class);
		click(sensors, 5);
		// The value in row 5 is refused while its switch in row 4 is off; once the switch is on,
		// progress 100 becomes 20.
		assertRefused();
		click(sensors, 4);
		click(sensors, 5);
		seek(100);
		assertEquals("20", value(sensors, 5));
		JSONObject stored = save(sensors);
		assertEquals(1, stored.getInt("sensor_ext_level1_enable"));
		assertEquals(20, stored.getInt("sensor_ext_level1"));
	}

	@Test
	public void heaterValuesAreSaved() throws Exception {
		Activity heater = open(3, HeaterSettingsActivity.class);
		click(heater, 0);
		click(heater, 1);
		// Progress 0 on row 1 shows -20°C and is stored as -20.
		seek(0);
		assertEquals("-20\u00b0C", value(heater, 1));
		JSONObject stored = save(heater);
		assertEquals(0, stored.getInt("engine_heating_start"));
		assertEquals(-20, stored.getInt("engine_ignore_heating_plus_value"));
	}

	@Test
	public void engineTimetableAndConditionsAreSaved() throws Exception {
		Activity engine = open(4, EngineSettingsActivity.class);
		// Row 9 is refused in the screen's starting state.
		click(engine, 9);
		assertRefused();
		click(engine, 1);
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(6, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("06:15", value(engine, 1));
		click(engine, 11);
		seek(50);
		JSONObject stored = save(engine);
		// The time is stored as the fixed base in the expected value plus 6*3600 + 15*60 = 22500
		// seconds, and progress 50 on row 11 is stored as 11.75.
		assertEquals(946684800 + 6 * 3600 + 15 * 60, stored.getInt("enstart_day1_time1"));
		assertEquals(11.75, stored.getDouble("engine_start_voltage_value"), 0.001);

		ShadowAlertDialog.reset();
		click(engine, 0);
		// Once row 0 is tapped, row 1, the time just set, is refused.
		click(engine, 1);
		assertRefused();
	}

	@Test
	public void profileShowsSystemDataAndSavesEdits() throws Exception {
		Activity profile = open(5, ProfileActivity.class);
		// The profile loads in the background, so the test waits for all ten rows before reading
		// row 6 and the balance in row 9.
		waitFor(() -> ((ListView) profile.findViewById(R.id.listView)).getAdapter().getCount() == 10);
		assertEquals("1000123456", value(profile, 6));
		assertTrue(value(profile, 9).startsWith("152.40 RUB ("));
		click(profile, 0);
		click(profile, 2);
		type("new@example.com");
		click(profile, 3);
		type("+7 900 000-00-05");
		shadowOf(profile).clickMenuItem(R.id.saveItem);
		waitFor(() -> profile.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

		Activity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitFor(() -> ((ListView) again.findViewById(R.id.listView)).getAdapter().getCount() == 10);
		assertEquals("new@example.com", value(again, 2));
		assertEquals("+7 900 000-00-05", value(again, 3));
		// A rebuilt screen must show the saved email and phone, and row 0 unchecked after its tap.
		assertFalse(((CheckBox) row(again, 0).findViewById(R.id.toggleCheckbox)).isChecked());
		click(again, 4);
		nextStarted(ChangePasswordActivity.class);
	}

	@Test
	public void profileAnswersAfterLeavingTheScreenAreDropped() {
		start();
		ActivityController<ProfileActivity> saved = Robolectric.buildActivity(ProfileActivity.class).setup();
		waitFor(() -> ((ListView) saved.get().findViewById(R.id.listView)).getAdapter().getCount() == 10);
		// A paused executor holds every AsyncTask, so the save and the second screen's load stay
		// queued while both screens are destroyed and the server stops. Running them afterwards
		// and idling the looper makes their failed answers arrive at destroyed screens, and the
		// test passes if nothing throws.
		PausedExecutorService network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		shadowOf(saved.get()).clickMenuItem(R.id.saveItem);
		ActivityController<ProfileActivity> loading = Robolectric.buildActivity(ProfileActivity.class).setup();
		saved.pause().stop().destroy();
		loading.pause().stop().destroy();
		server.stop();
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveStillApplyingAtTheTimeLimitFails() throws Exception {
		start();
		server.settingsState = 1;
		// savedWithOneSecondLimit receives a supplier of a fresh CarSettings' pushSettings. With
		// the server's settings still applying, the save is expected to report failure.
		assertFalse(savedWithOneSecondLimit(() -> new CarSettings()::pushSettings));
	}

	@Test
	public void changePasswordChecksFieldsAndChangesIt() {
		start();
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		EditText old = screen.findViewById(R.id.oldPassword);
		EditText confirm = screen.findViewById(R.id.confirmPassword);
		screen.<EditText>findViewById(R.id.newPassword).setText("better");
		confirm.setText("better");
		shadowOf(screen).clickMenuItem(R.id.saveItem);
		// The old password field is still empty, so the screen asks for all fields to be filled
		// before it compares the new ones.
		assertEquals(context.getString(R.string.profile_fill_all_fields), ShadowToast.getTextOfLatestToast());
		old.setText("secret");
		confirm.setText("other");
		shadowOf(screen).clickMenuItem(R.id.saveItem);
		assertEquals(context.getString(R.string.profile_match_passwords), ShadowToast.getTextOfLatestToast());

		confirm.setText("better");
		shadowOf(screen).clickMenuItem(R.id.saveItem);
		String changed = context.getString(R.string.toast_password_changed);
		waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast()));
		// A second save sends the old password secret again, which no longer matches after the
		// change, and the server's message is shown as a toast.
		shadowOf(screen).clickMenuItem(R.id.saveItem);
		waitFor(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
	}
}
