/*
 * Robolectric tests that log in, open the app settings section from the main screen's drawer and
 * tap its rows. They check what each tap changes in stored settings, on later login screens, on
 * the car screen or on the server. The helpers idle the main looper after each tap, so dialogs,
 * fragment changes and started activities are in place before the assertions run.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zenleza.pandora.common.SettingsStorage;
import com.zenleza.pandora.smartparking.ParkingActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppSettingsTest extends ServerTestCase {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Selects a drawer section of the main screen. */
	private static void section(MainActivity main, int position) {
		ListView drawer = main.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the app settings section, the drawer's last. */
	private static ListView appSettings(MainActivity main) {
		// The settings section is found by its position: with five drawer entries it would be
		// position 4.
		section(main, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount() - 1);
		return main.findViewById(R.id.listView);
	}

	private static void click(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// setSelection scrolls the row into view. List children are only the visible rows, so the
		// child index is the position minus the first visible position: position 7 with position 5
		// first visible gives child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pinIsAskedForStoredAndRemoved() {
		ListView list = appSettings(login("user", "secret").get());
		click(list, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("1234");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1234", SettingsStorage.getString(context, "pin"));

		// Once a PIN is stored, a fresh login screen is expected to open with a dialog showing.
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

		// Tapping the PIN row while a PIN is set removes it, with no dialog to answer.
		click(list, 0);
		assertEquals("", SettingsStorage.getString(context, "pin"));
	}

	@Test
	public void autologinKeepsLoginAndPassword() {
		ListView list = appSettings(login("user", "secret").get());
		click(list, 1);
		assertTrue(SettingsStorage.getBoolean(context, "autologin"));
		// With autologin on, the next login screen is prefilled with the stored password.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("secret", ((EditText) next.findViewById(R.id.passwordField)).getText().toString());

		click(list, 1);
		assertFalse(SettingsStorage.getBoolean(context, "autologin"));
		// Turning autologin off erases the password but keeps the login name.
		assertEquals("", SettingsStorage.getString(context, "password"));
		assertEquals("user", SettingsStorage.getString(context, "login"));
	}

	@Test
	public void soundsAndAutoSmartParkingSwitchesReachCarScreen() throws Exception {
		MainActivity main = login("user", "secret").get();
		ListView list = appSettings(main);
		click(list, 2);
		click(list, 3);
		section(main, 0);
		CarFragment car = (CarFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// mSoundPool is private, so reflection reads it; the shadow then tells whether the lock
		// sound was played for command 1 after the sound switch changed.
		Field field = CarFragment.class.getDeclaredField("mSoundPool");
		field.setAccessible(true);
		car.playSoundForCommand(1);
		assertFalse(shadowOf((SoundPool) field.get(car)).wasResourcePlayed(R.raw.lock));

		// The parking button is pressed only once the car view holds fresh data. With auto smart
		// parking changed, ParkingActivity is started without a lat extra.
		waitFor(() -> !((CarView) main.findViewById(R.id.carView)).isOutdated());
		main.findViewById(R.id.parking_button).performClick();
		assertFalse(nextStarted(ParkingActivity.class).hasExtra("lat"));
	}

	@Test
	public void notificationsRegisterAndNextLoginSendsToken() {
		MainActivity main = login("user", "secret").get();
		// Login starts a background registration, so the test waits for a stored id before row 4
		// turns notifications off.
		waitFor(() -> !GcmHelper.getRegistrationId(context).isEmpty());
		ListView list = appSettings(main);
		click(list, 4);
		waitFor(() -> GcmHelper.getRegistrationId(context).isEmpty());
		login("user", "secret");
		// After unregistering, the stored id is empty and the next login sends an empty device
		// token.
		assertEquals("", server.deviceToken("user"));

		click(list, 4);
		waitFor(() -> !GcmHelper.getRegistrationId(context).isEmpty());
		login("user", "secret");
		assertEquals(GcmHelper.getRegistrationId(context), server.deviceToken("user"));
		// The alarmdemo account gets an empty token even while an id is stored.
		login("alarmdemo", "alarmdemo");
		assertEquals("", server.deviceToken("alarmdemo"));
	}

	@Test
	public void mainButtonDialogOffersAllowedModesAndDrivesOptionButton() {
		MainActivity main = login("user", "secret").get();
		// With the heater command disabled the dialog offers only four modes, so list positions no
		// longer equal mode numbers. Position 3, lights, is stored as 5, the mode the car screen
		// turns into flashing lights.
		SettingsStorage.enableHeaterCommand = false;
		ListView list = appSettings(main);
		click(list, 5);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(Arrays.asList(context.getString(R.string.main_button_option_tracking),
				context.getString(R.string.main_button_option_beep), context.getString(R.string.main_button_option_trunk),
				context.getString(R.string.main_button_option_light)), Arrays.asList(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(3);
		assertEquals(5, SettingsStorage.getInt(context, "mainButtonMode"));

		section(main, 0);
		ImageButton option = main.findViewById(R.id.option_button);
		assertEquals(R.drawable.light_stateful_button, shadowOf(option.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void legalAndAboutOpenTheirPages() {
		ListView list = appSettings(login("user", "secret").get());
		click(list, 6);
		Intent legal = nextStarted(WebViewActivity.class);
		assertEquals("file:///android_asset/legal.html", legal.getStringExtra("url"));
		click(list, 7);
		// The about intent is built into a real WebViewActivity to check its title and the URL its
		// first content child loaded.
		WebViewActivity about = Robolectric.buildActivity(WebViewActivity.class, nextStarted(WebViewActivity.class)).setup().get();
		assertEquals(context.getString(R.string.settings_option_aboutapp), about.getTitle().toString());
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
	}
}
