/*
 * Robolectric tests of the car section after logging in as user. They cover what the car view
 * draws for a given state, commands and the event names they produce, the online and offline menu,
 * the map marker and map screen, and how failed requests and wake-up waits end. openCarScreen runs
 * before each test and waits until the car view has a status, so every test starts from a loaded
 * state. shown reads the current event name, which most waits compare against.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

public class CarScreenTest extends ServerTestCase {

	private MainActivity main;
	private CarView carView;

	@Before
	public void openCarScreen() {
		main = login("user", "secret").get();
		carView = main.findViewById(R.id.carView);
		waitFor(() -> carView.getStatus() != null);
	}

	private String shown() {
		return carView.getStatus().optString("name");
	}

	/** What the car view draws: its parts' bitmaps, then its texts, one a line. */
	private String draw() {
		// The 400 by 400 canvas is only a drawing target. The shadow records each bitmap drawn,
		// and the text events are appended one per line with a closing newline, so any text, even
		// the last, can be matched as a whole line between newlines.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		carView.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder drawn = new StringBuilder(shadow.getDescription());
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			drawn.append('\n').append(shadow.getDrawnTextEvent(i).text);
		}
		return drawn.append('\n').toString();
	}

	private void assertIndicator(int drawable) {
		ImageView indicator = main.findViewById(R.id.onlineIndicator);
		// Compares the resource the indicator's drawable was created from, not its pixels.
		assertEquals(drawable, shadowOf(indicator.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void carViewDrawsTheStateWithEveryPart() throws Exception {
		assertEquals("Armed", shown());
		assertFalse(carView.isOutdated());
		assertIndicator(R.drawable.car_indicator_online);

		// Copying through the JSON text lets the test change fields without touching the view's
		// own status object.
		JSONObject state = new JSONObject(carView.getStatus().toString());
		state.put("main_status", 3).put("sub_status", 11).put("b_hood", 1).put("b_door_front_left", 1)
			.put("b_door_back_right", 1).put("engine_cond", 1).put("cabin_temp", -5).put("engine_temp", 90)
			.put("out_temp", -128).put("voltage", 12.4).put("fuel", 255);
		carView.setStatus(state);
		String drawn = draw();
		for (String part : new String[] {"body", "hood_open", "trunk_alarm", "door_1_open", "door_2_close",
				"door_3_close", "door_4_open", "engine_in_color_hood", "temp_sens_hood_color", "accum_hood_color",
				"gsm_on", "lock", "-5°C", "90°C", "--°C", "12.4v", "--%", "Armed"}) {
			// Bitmap parts are matched as a path segment followed by a space in the shadow's
			// description, and texts as whole lines. The list also expects the placeholders --°C
			// and --%.
			assertTrue(part, drawn.contains("/" + part + " ") || drawn.contains("\n" + part + "\n"));
		}
		// At scale one, where the animated engine overlay is placed for a closed hood.
		assertTrue(drawn.contains("/engine_in_color_hood at (5,101)"));
	}

	@Test
	public void periodicRefreshShowsAServerChangeWithTheBalance() {
		HashMap<String, String> command = new HashMap<>();
		command.put("command", "24");
		// The command goes straight to the server rather than through the screen, so the new event
		// can only appear through the screen's periodic refresh.
		new PostRequest("alarm", "setcommand").execute(command);
		waitFor(() -> "Lights flashed".equals(shown()));
		assertTrue(draw().contains("\nBalance: 152.40 RUB\n"));
	}

	@Test
	public void wakeupAlertAfterLoginOffersMore() {
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The latest dialog after login is the wake-up alert formatted with 12; its positive
		// button is expected to start a view intent.
		assertEquals(main.getString(R.string.wakeup_left_alert, 12), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void commandsWhileOnlineChangeTheCar() {
		Button engine = main.findViewById(R.id.engine_button);
		click(R.id.unlock_button, "Disarmed");
		click(R.id.lock_button, "Armed");
		// A second lock while armed switches active security on, and the next lock switches it
		// off.
		click(R.id.lock_button, "Active security on");
		assertEquals(View.VISIBLE, main.findViewById(R.id.active_security_image).getVisibility());
		click(R.id.lock_button, "Active security off");
		click(R.id.engine_button, "Engine started");
		assertEquals(main.getString(R.string.engine_stop), engine.getText().toString());
		click(R.id.engine_button, "Engine stopped");
		assertEquals(main.getString(R.string.engine_start), engine.getText().toString());
		// Each row holds a main button mode, then the events its option button produces on
		// successive taps; modes with two events toggle on and then off.
		String[][] modes = {{"0", "Tracking on", "Tracking off"}, {"2", "Heater on", "Heater off"}, {"3", "Horn"},
			{"4", "Trunk opened"}, {"5", "Lights flashed"}};
		for (String[] mode : modes) {
			// Only storage changes here; the option button follows the new mode without the screen
			// being rebuilt.
			SettingsStorage.saveInt(main, "mainButtonMode", Integer.parseInt(mode[0]));
			for (int i = 1; i < mode.length; i++) {
				click(R.id.option_button, mode[i]);
			}
		}
	}

	private void click(int button, String event) {
		main.findViewById(button).performClick();
		// The wait ends as soon as the shown event name matches, so two taps in a row expecting
		// the same name would not wait for the second.
		waitFor(() -> event.equals(shown()));
	}

	@Test
	public void disconnectAndConnectFromTheMenu() {
		Menu menu = shadowOf(main).getOptionsMenu();
		assertTrue(menu.findItem(R.id.disconnectItem).isVisible());
		shadowOf(main).clickMenuItem(R.id.disconnectItem);
		waitFor(() -> menu.findItem(R.id.connectItem).isVisible());
		assertIndicator(R.drawable.car_indicator_offline);
		main.findViewById(R.id.unlock_button).performClick();
		// While disconnected, commands are refused with a toast instead of being sent.
		assertEquals(main.getString(R.string.commands_online_allowed), ShadowToast.getTextOfLatestToast());

		shadowOf(main).clickMenuItem(R.id.connectItem);
		waitFor(() -> menu.findItem(R.id.disconnectItem).isVisible());
		assertIndicator(R.drawable.car_indicator_online);
		click(R.id.unlock_button, "Disarmed");
	}

	@Test
	public void carOnTheMapAndTheMapMenu() throws Exception {
		// A one-element array holds the map because a lambda can only capture effectively final
		// locals. The line after getMapAsync reads it at once, relying on the callback having
		// already run.
		GoogleMap[] map = new GoogleMap[1];
		CarFragment car = (CarFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		((SupportMapFragment) car.getChildFragmentManager().findFragmentById(R.id.event_map_fragment)).getMapAsync(m -> map[0] = m);
		// The car's marker is the last one on the map.
		Marker marker = map[0].getMarkers().get(map[0].getMarkers().size() - 1);
		assertEquals(55.7558, marker.getPosition().latitude, 1e-9);
		assertEquals(R.drawable.map_status_lock, shadowOf(marker.getIcon().getBitmap()).getCreatedFromResId());
		// Updating with the same status replaces the marker rather than adding another one.
		car.updateFinished(carView.getStatus(), true);
		assertEquals(1, map[0].getMarkers().size());

		shadowOf(main).clickMenuItem(R.id.mapItem);
		CarMapActivity mapScreen = Robolectric.buildActivity(CarMapActivity.class, nextStarted(CarMapActivity.class)).setup().get();
		((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.car_map)).getMapAsync(m -> map[0] = m);
		assertEquals(37.6173, map[0].getMarkers().get(0).getPosition().longitude, 1e-9);

		// Setting x to 0 in the current state makes the map item show the no-location toast
		// instead of starting the map screen.
		RuntimeStorage.carSystem.getCurrentState().put("x", 0);
		shadowOf(main).clickMenuItem(R.id.mapItem);
		assertEquals(main.getString(R.string.toast_no_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedCommandsAndWaitsEndOnTheScreen() {
		String address = PostRequest.serverAddress;
		// Appending /gone makes requests fail, so the unlock ends in the command-failed toast.
		PostRequest.serverAddress = address + "/gone";
		main.findViewById(R.id.unlock_button).performClick();
		waitFor(() -> main.getString(R.string.toast_unable_run_command).equals(ShadowToast.getTextOfLatestToast()));
		PostRequest.serverAddress = address;
		shadowOf(main).clickMenuItem(R.id.disconnectItem);
		waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.connectItem).isVisible());

		// the wait the screen starts after login, here with a short limit and no answer
		PostRequest.serverAddress = address + "/gone";
		// With a wake-up limit of 1, the update's wait ends in the timeout toast.
		RuntimeStorage.wakeupLimit = 1;
		RuntimeStorage.carSystem.update(true);
		waitFor(() -> main.getString(R.string.toast_timeout).equals(ShadowToast.getTextOfLatestToast()));

		// then a connect whose car stays connecting polls on toward its own limit, until logout
		PostRequest.serverAddress = address;
		RuntimeStorage.wakeupLimit = 300;
		shadowOf(main).clickMenuItem(R.id.connectItem);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				// runs after the wake-up request, as requests run one after another
				PostRequest.serverAddress = address + "/gone";
				return null;
			}
		}.execute();
		waitFor(ServerTestCase::pollPending);
		// Logging out while a poll is pending, then idling five seconds of main-looper time, must
		// leave no poll pending once the outstanding answer is given.
		shadowOf(main).clickMenuItem(R.id.logoutItem);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		answered();
		assertFalse(pollPending());
	}
}
