/*
 * Exercises the single-screen activities against the test server: the car screen with its commands
 * and map, the settings and app settings lists, the history and tracking lists, and the push
 * receiver for messages and registration errors. Most tests log in first so the screens have a
 * session, then build the activity directly. The private helpers wrap the car screen's idle check,
 * a command tap that waits for its result, the activity a notification opens, and handing an
 * intent to C2DMReceiver as a started service.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zenleza.pandora.carsettings.DataSettingsActivity;
import com.zenleza.pandora.carsettings.EngineSettingsActivity;
import com.zenleza.pandora.carsettings.HelpActivity;
import com.zenleza.pandora.carsettings.NotificationsSettingsActivity;
import com.zenleza.pandora.carsettings.ProfileActivity;
import com.zenleza.pandora.carsettings.SensorsSettingsActivity;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.SettingsStorage;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OlderScreensTest extends ServerTestCase {

	/**
	 * The application, for preferences, settings, started activities and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void carScreenShowsStateRunsCommandsHelpAndMap() {
		login("user", "secret");
		// Removing wasFirstRun makes the car screen treat this as a first start, which opens the
		// help screen.
		app.getSharedPreferences(Pandora.PREFS_NAME, 0).edit().remove("wasFirstRun").commit();
		CarActivity car = Robolectric.buildActivity(CarActivity.class).setup().get();
		nextStarted(HelpActivity.class);
		CarView carView = car.findViewById(R.id.carView);
		// The status comes from the server, and the progress bar hides once no request is running.
		waitFor(() -> carView.getStatus() != null && idle(car));
		assertEquals("Armed", carView.getStatus().optString("name"));
		assertFalse(carView.isOutdated());

		// Each command waits for the bar to hide and for its own result: unlock and lock flip the
		// status name, start and stop swap the two buttons, and tracking shows its indicator.
		tap(car, R.id.unlockButton, () -> "Disarmed".equals(carView.getStatus().optString("name")));
		tap(car, R.id.lockButton, () -> "Armed".equals(carView.getStatus().optString("name")));
		tap(car, R.id.startButton, () -> car.findViewById(R.id.stopButton).getVisibility() == View.VISIBLE);
		tap(car, R.id.stopButton, () -> car.findViewById(R.id.startButton).getVisibility() == View.VISIBLE);
		tap(car, R.id.trackingButton, () -> car.findViewById(R.id.trackingOnIndicator).getVisibility() == View.VISIBLE);

		car.findViewById(R.id.globeButton).performClick();
		Intent intent = nextStarted(CarMapActivity.class);
		// Coordinates travel as integers in millionths of a degree: 55.7558 gives 55755800 and
		// 37.6173 gives 37617300.
		assertEquals(55755800, intent.getIntExtra("latE6", 0));
		assertEquals(37617300, intent.getIntExtra("lonE6", 0));
		CarMapActivity map = Robolectric.buildActivity(CarMapActivity.class, intent).setup().get();
		LatLng[] marker = new LatLng[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.car_map))
				.getMapAsync(googleMap -> marker[0] = googleMap.getMarkers().get(0).getPosition());
		// marker is read after getMapAsync returns, so this needs the callback to have run by
		// then.
		assertEquals(55.7558, marker[0].latitude, 1e-6);

		// with the server gone a command ends with a message, and a closed screen stops its wait's polls
		server.stop();
		tap(car, R.id.lockButton, () -> car.getString(R.string.toast_unable_run_command).equals(ShadowToast.getTextOfLatestToast()));
		// A second car screen starts polling; pollPending holds once a poll is due more than a
		// second ahead.
		ActivityController<CarActivity> again = Robolectric.buildActivity(CarActivity.class).setup();
		waitFor(ServerTestCase::pollPending);
		again.pause().stop().destroy();
		// Five seconds of looper time runs whatever was due after destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Waits until every request sent so far is answered, so a poll still in flight cannot
		// schedule another after the check.
		answered();
		assertFalse(pollPending());
	}

	@Test
	public void settingsScreenLoadsSettingsAndOpensTheirScreens() throws Exception {
		login("user", "secret");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The progress bar hides once the settings have loaded.
		waitFor(() -> settings.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		JSONObject loaded = CarSettings.getInstance().settings;
		assertEquals(10, loaded.getInt("sensor_hit_level1"));

		ListView list = settings.getListView();
		shadowOf(list).populateItems();
		// Cleared so that each row click below yields the next started activity.
		shadowOf(app).clearNextStartedActivities();
		Class<?>[] screens = {DataSettingsActivity.class, NotificationsSettingsActivity.class, SensorsSettingsActivity.class,
				EngineSettingsActivity.class, ProfileActivity.class, HelpActivity.class};
		// Rows 0 to 5 open the six screens in the order of the array.
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// the settings screens read what this one loaded
		Robolectric.buildActivity(DataSettingsActivity.class).setup();
		// JSONObject keeps the identity equals of Object, so this holds only when the data-package
		// holder has the very object this screen loaded.
		assertEquals(loaded, com.zenleza.pandora.data.CarSettings.getInstance().settings);
	}

	@Test
	public void appSettingsSwitchesNotificationsAndPages() {
		login("user", "secret");
		AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
		ListView list = settings.findViewById(R.id.listView);
		shadowOf(list).populateItems();

		// Row 0 asks for a PIN in a dialog; accepting it stores the PIN, which the wait shows
		// happens later on the looper.
		shadowOf(list).performItemClick(0);
		AlertDialog pin = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(pin).getView()).setText("1234");
		pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "1234".equals(SettingsStorage.getString(app, "pin")));
		// Row 1 turns autologin on and stores the password the login used; row 2 turns sounds off.
		shadowOf(list).performItemClick(1);
		assertTrue(SettingsStorage.getBoolean(app, "autologin"));
		assertEquals("secret", SettingsStorage.getString(app, "password"));
		shadowOf(list).performItemClick(2);
		assertFalse(SettingsStorage.getBoolean(app, "sounds"));

		// Cleared so that only services started by the two clicks below are delivered.
		shadowOf(app).clearStartedServices();
		// Row 4 toggles notifications: the first click turns them off, the second on again.
		shadowOf(list).performItemClick(4);
		assertFalse(SettingsStorage.getBoolean(app, "notifications"));
		shadowOf(list).performItemClick(4);
		assertTrue(SettingsStorage.getBoolean(app, "notifications"));
		// Each started service intent goes through the push service; afterwards a registration id
		// is stored.
		for (Intent service : shadowOf(app).getAllStartedServices()) {
			deliver(service);
		}
		assertFalse(C2DMessaging.getRegistrationId(app).isEmpty());

		// Rows 5 and 6 open the legal and about screens, each built from the intent its click
		// started.
		shadowOf(list).performItemClick(5);
		Robolectric.buildActivity(LegalActivity.class, nextStarted(LegalActivity.class)).setup();
		shadowOf(list).performItemClick(6);
		Robolectric.buildActivity(AboutAppActivity.class, nextStarted(AboutAppActivity.class)).setup();
	}

	@Test
	public void historyListPagesAndOpensEvent() throws Exception {
		login("user", "secret");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() > 1);
		// 31 rows once the first page has loaded.
		assertEquals(31, list.getAdapter().getCount());
		// a refresh while the next page is loading starts over from the first page
		shadowOf(list).populateItems();
		shadowOf(history).clickMenuItem(R.id.refreshItem);
		waitFor(() -> list.getAdapter().getCount() > 1);
		assertEquals(31, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// Building the rows again loads the next page, reaching 45 rows.
		waitFor(() -> list.getAdapter().getCount() == 45);

		shadowOf(list).performItemClick(0);
		Intent intent = nextStarted(OneEventActivity.class);
		// The first row's event has id 45, and its whole entry goes to the event screen as a JSON
		// string.
		assertEquals(45, new JSONObject(intent.getStringExtra("entry")).getInt("id"));
		Robolectric.buildActivity(OneEventActivity.class, intent).setup();
	}

	@Test
	public void trackingListByPeriodOpensTrack() throws Exception {
		login("user", "secret");
		TrackingActivity tracking = Robolectric.buildActivity(TrackingActivity.class).setup().get();
		ListView list = tracking.findViewById(R.id.listView);
		// The default period lists 2 tracks; the month period lists 6.
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(tracking).clickMenuItem(R.id.monthItem);
		waitFor(() -> list.getAdapter().getCount() == 6);

		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		Intent intent = nextStarted(OneTrackActivity.class);
		// The first track of the month has id 6, passed as a JSON string.
		assertEquals(6, new JSONObject(intent.getStringExtra("entry")).getInt("id"));
	}

	@Test
	public void pushMessageNotifiesAndRegistrationErrorsToast() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push message with a payload, delivered once before login and once after.
		Intent message = new Intent(C2DMBaseReceiver.C2DM_INTENT).putExtra("payload", "Alarm!");
		deliver(message);
		// Without a session the notification opens the login screen; after login it opens the main
		// screen.
		assertEquals(LoginActivity.class.getName(), openedBy(manager));

		login("user", "secret");
		deliver(message);
		assertEquals(MainActivity.class.getName(), openedBy(manager));

		Intent error = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT).putExtra("error", "ACCOUNT_MISSING");
		SettingsStorage.saveBoolean(app, "notifications", false);
		// Reset so the count below covers only these two deliveries.
		ShadowToast.reset();
		// With notifications off the error shows no toast; with them on it shows one, so one toast
		// in all.
		deliver(error);
		SettingsStorage.saveBoolean(app, "notifications", true);
		deliver(error);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.c2dm_no_account_message), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	private static boolean idle(CarActivity car) {
		// The car screen counts as idle when its progress bar is hidden.
		return car.findViewById(R.id.homeProgressBar).getVisibility() == View.INVISIBLE;
	}

	/** Clicks a command button and waits until the car screen has shown the result. */
	private static void tap(CarActivity car, int button, BooleanSupplier shown) {
		car.findViewById(button).performClick();
		waitFor(() -> idle(car) && shown.getAsBoolean());
	}

	private static String openedBy(NotificationManager manager) {
		// The class of the activity that notification 0's content intent would start.
		return shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/** Hands the intent to the push service as the system starts it, and waits until it is handled. */
	private static void deliver(Intent intent) {
		C2DMReceiver service = Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1).get();
		// The service stops itself once it has handled the intent.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void settingsSaveStillApplyingAtTheTimeLimitFails() throws Exception {
		login("user", "secret");
		// With this server settings state, the save is still applying when the one-second limit
		// runs out.
		server.settingsState = 1;
		// The CarSettings is made inside the supplier, so savedWithOneSecondLimit creates it while
		// the limit is one second.
		assertFalse(savedWithOneSecondLimit(() -> new CarSettings()::pushSettings));
	}
}
