/*
 * Checks the login screen against the test server: the form, the saved login and the PIN on a
 * later start, server and local errors, the demo login, and logout from the main screen. Tests use
 * the login, nextStarted and waitFor helpers of ServerTestCase, and read stored values back
 * through SettingsStorage.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenleza.pandora.common.SettingsStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTestCase {

	/**
	 * The application context, used for settings, strings and system services.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void startsWithLoginForm() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.loginField) instanceof EditText);
		assertTrue(activity.findViewById(R.id.passwordField) instanceof EditText);
		assertTrue(activity.findViewById(R.id.login_button) instanceof Button);
		assertTrue(activity.findViewById(R.id.demo_button) instanceof Button);
		// Opening the login screen also starts the deprecation screen; nextStarted fails the test
		// by timeout if it does not.
		nextStarted(DeprecationActivity.class);
	}

	@Test
	public void firstRunDefaultsAreKeptAndPinGatesTheStart() {
		// A first run with nothing saved; the login and PIN are stored afterwards, as a later
		// start would find them.
		Robolectric.buildActivity(LoginActivity.class).setup();
		SettingsStorage.saveString(context, "pin", "1234");
		SettingsStorage.saveString(context, "login", "user");
		// Dropping the activities started so far means the checks below see only what the second
		// start does.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("user", ((EditText) activity.findViewById(R.id.loginField)).getText().toString());
		AlertDialog pinDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The PIN dialog's view is the input itself, and it masks what is typed.
		EditText input = (EditText) shadowOf(pinDialog).getView();
		assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
		input.setText("0000");
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(context.getString(R.string.toast_wrong_pin), ShadowToast.getTextOfLatestToast());
		assertTrue(pinDialog.isShowing());
		// A wrong PIN shows a toast, keeps the dialog open and starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		input.setText("1234");
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(pinDialog.isShowing());
		nextStarted(DeprecationActivity.class);
		DeprecationActivity deprecation = Robolectric.buildActivity(DeprecationActivity.class).setup().get();
		deprecation.findViewById(R.id.deprecation_close_button).performClick();
		assertTrue(deprecation.isFinishing());
		// Closing the deprecation screen finishes only that screen; the login screen stays.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loginOpensMainScreenWithAllowedSections() {
		MainActivity main = login("user", "secret").get();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Five drawer entries for this account, and the login is stored for the next start.
		assertEquals(5, drawer.getAdapter().getCount());
		assertEquals("user", SettingsStorage.getString(context, "login"));
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.loginField)).setText("user");
		((EditText) activity.findViewById(R.id.passwordField)).setText("wrong");
		activity.findViewById(R.id.login_button).performClick();
		waitFor(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyFieldOrNoNetworkDoesNotLogIn() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.loginField)).setText("user");
		// The password is empty, so the click sends nothing and shows no toast at all.
		activity.findViewById(R.id.login_button).performClick();
		assertNull(ShadowToast.getLatestToast());

		// With no active network the demo login stops with a toast and the screen stays open.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.demo_button).performClick();
		assertEquals(context.getString(R.string.toast_network_unreachable), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void demoButtonLogsIn() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.demo_button).performClick();
		nextStarted(MainActivity.class);
		// A demo login stores an empty login.
		assertEquals("", SettingsStorage.getString(context, "login"));
	}

	@Test
	public void logoutFromCarMenuReturnsToLogin() {
		// Autologin and the password are saved first, so that logout is seen to clear both.
		SettingsStorage.saveBoolean(context, "autologin", true);
		SettingsStorage.saveString(context, "password", "secret");
		MainActivity main = login("user", "secret").get();
		shadowOf(main).clickMenuItem(R.id.logoutItem);
		waitFor(main::isFinishing);
		nextStarted(LoginActivity.class);
		assertEquals("", SettingsStorage.getString(context, "password"));
		assertFalse(SettingsStorage.getBoolean(context, "autologin"));
	}
}
