package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.CarSettingsDelegate;
import com.zenleza.pandora.common.RuntimeStorage;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.AlarmServer;

/**
 * Runs each test against a fresh alarm server stand-in on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

	protected AlarmServer server;

	@Before
	public void startServer() throws Exception {
		server = AlarmServer.start(0);
		PostRequest.serverAddress = "http://localhost:" + server.getPort();
	}

	@After
	public void stopServer() {
		// The server stops first: the logout that clean() sends is then refused at once, and cannot
		// be caught by the stop half answered, which would hold up the next test's requests.
		server.stop();
		RuntimeStorage.clean();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity that the app started of the given class, skipping others. */
	public static Intent nextStarted(Class<? extends Activity> type) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent().getClassName().equals(type.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Logs in on the login screen and opens the main screen it starts. */
	public static ActivityController<MainActivity> login(String login, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.loginField)).setText(login);
		((EditText) activity.findViewById(R.id.passwordField)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		Intent intent = nextStarted(MainActivity.class);
		assertEquals(true, activity.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Whether a poll is due on the main looper some seconds from now. */
	public static boolean pollPending() {
		return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000;
	}

	/** Runs the main looper until the requests sent so far are answered: requests run one after another. */
	public static void answered() {
		boolean[] done = {false};
		new PostRequest("alarm", "getstate") {
			@Override
			protected void onPostExecute(JSONObject result) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	/** How a settings holder saves, as both settings holders do. */
	public interface SettingsSave {
		void pushSettings(JSONObject settings, CarSettingsDelegate delegate);
	}

	/**
	 * Saves one setting through a holder made while the time limit for commands is one second, and
	 * waits for the outcome: whether the settings were applied.
	 */
	public static boolean savedWithOneSecondLimit(Supplier<SettingsSave> holder) throws Exception {
		double limit = RuntimeStorage.commandLimit;
		RuntimeStorage.commandLimit = 1;
		SettingsSave settings = holder.get();
		RuntimeStorage.commandLimit = limit;
		Boolean[] saved = new Boolean[1];
		settings.pushSettings(new JSONObject().put("sensor_hit_level1", 5), success -> saved[0] = success);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return saved[0] != null;
		});
		return saved[0];
	}
}
