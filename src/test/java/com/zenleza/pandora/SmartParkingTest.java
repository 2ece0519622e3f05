/*
 * Drives the smart-parking screens under Robolectric against the server set up by ServerTestCase.
 * Each test logs in, opens ParkingActivity from the car screen or from a built intent, and checks
 * the "parkings" setting, the map markers, the chronometer and the parkings list. Shadows give the
 * geocoder one fixed two-line address and, in one test, make the map fragment hand over its map
 * one main-looper turn late. The helpers share carView, which parkingFromCarScreen sets, so a test
 * that reads the car's status must call that helper first. Maps, dialogs and context menus act
 * through posted messages, so the helpers idle the main looper before reading results.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zenleza.pandora.common.SettingsStorage;
import com.zenleza.pandora.smartparking.ParkingActivity;
import com.zenleza.pandora.smartparking.ParkingsListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class SmartParkingTest extends ServerTestCase {

	/**
	 * The application context is shared with the code under test, so SettingsStorage reads here
	 * see what the activities saved.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by parkingFromCarScreen and null before it. Tests compare the chronometer and the
	 * list dates with the "date" in its status, which is in seconds.
	 */
	private CarView carView;

	/** The phone's geocoder: the address it finds for any place. */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		/**
		 * Ignores the coordinates and max and returns a single address for every lookup. Tests
		 * expect the stored address to be its two lines joined by a comma and a space.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "Tverskaya 1");
			address.setAddressLine(1, "Moscow");
			return Arrays.asList(address);
		}
	}

	/** The phone's maps: a map fragment hands its map over later, on the main thread. */
	@Implements(SupportMapFragment.class)
	public static class MapLoadingLater {
		@RealObject private SupportMapFragment fragment;

		@Implementation
		protected void getMapAsync(OnMapReadyCallback callback) {
			// Posting defers the real call to a later main-looper turn. The reflector call goes
			// through the @Direct method and skips this shadow; calling fragment.getMapAsync here
			// would re-enter the shadow and keep posting.
			new Handler(Looper.getMainLooper()).post(() -> reflector(MapFragment.class, fragment).getMapAsync(callback));
		}
	}

	@ForType(SupportMapFragment.class)
	interface MapFragment {
		@Direct
		void getMapAsync(OnMapReadyCallback callback);
	}

	/**
	 * Runs before each test. It grants both location permissions so a fix can be read, and marks
	 * external storage as mounted so photo files can be written.
	 * locationAskedOnceAndTimerEndsWithTheScreen denies the permissions again itself.
	 */
	@Before
	public void phone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the map synchronously. getMapAsync may deliver on a later turn (it always does under
	 * MapLoadingLater), so the looper is idled before the slot is read; the result stays null if
	 * the callback never ran.
	 */
	private static GoogleMap map(ParkingActivity activity) {
		// A one-element array, because the lambda may only capture effectively final locals but
		// has to hand out the map.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment))
				.getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		return map[0];
	}

	/** Logs in and presses the car screen's parking button once the car's state is current. */
	private ParkingActivity parkingFromCarScreen(boolean autoSmartParking) {
		MainActivity main = login("user", "secret").get();
		// Saved before the click so the screen reads it when it starts. With true the tests expect
		// a parking at the car at once; with false they expect a "no parkings" toast and no timer.
		SettingsStorage.saveBoolean(context, "autoSmartParking", autoSmartParking);
		carView = main.findViewById(R.id.carView);
		// The tests later read the status date from carView, so the status must be loaded and
		// current before the button is pressed.
		waitFor(() -> carView.getStatus() != null && !carView.isOutdated());
		main.findViewById(R.id.parking_button).performClick();
		// The click only records the started intent. Building the activity from that intent runs
		// it with the extras the car screen put in.
		return Robolectric.buildActivity(ParkingActivity.class, nextStarted(ParkingActivity.class)).setup().get();
	}

	/** Accepts the photo offer and has the camera write a photo; gives the photo's file. */
	private static File takePhoto(ParkingActivity activity) throws Exception {
		// Accepts the photo offer the screen shows after parking. Idling lets the click handler
		// run and start the camera for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera;
		// Other activities may have been started for a result first, so intents are drained until
		// the image-capture one appears.
		do {
			camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		} while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()));
		// The test plays the camera: it writes a 400x300 JPEG to the EXTRA_OUTPUT path, so the
		// screen finds a real image from which to build its thumbnail.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Returning RESULT_OK with the camera's own intent lets the activity match its request and
		// process the photo.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		return photo;
	}

	private static void setFix(double lat, double lon) {
		// A GPS fix stamped with the current time is set as the last known location, so the next
		// New parking reads these coordinates.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Long-presses a row of the list and picks an item of its context menu. */
	private static void longPress(ListView list, int row, int item) {
		// Robolectric shows the row's context menu as a dialog whose list holds the menu items, so
		// clicking position item picks that menu item.
		list.showContextMenuForChild(list.getChildAt(row));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(shadows = PhoneGeocoder.class)
	public void parkingButtonParksAtTheCarWithAddressAndPhoto() throws Exception {
		// A camera must be present for the photo offer that takePhoto accepts.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ParkingActivity activity = parkingFromCarScreen(true);

		JSONObject parking = SettingsStorage.getArray(context, "parkings").getJSONObject(0);
		assertEquals(55.7558, parking.getDouble("lat"), 1e-9);
		assertEquals("Tverskaya 1, Moscow", parking.getString("address"));
		assertEquals(55.7558, map(activity).getMarkers().get(0).getPosition().latitude, 1e-9);
		TextView chronometer = activity.findViewById(R.id.chronometer);
		assertEquals(View.VISIBLE, chronometer.getVisibility());
		String[] shown = chronometer.getText().toString().split(":");
		// The status date is in seconds, so the current time is divided by 1000. For a status 1000
		// s old, "0:16:40" gives 0*3600 + 16*60 + 40 = 1000, and up to 3 s of drift is allowed.
		long since = System.currentTimeMillis() / 1000 - carView.getStatus().getLong("date");
		assertEquals(since, Long.parseLong(shown[0]) * 3600 + Long.parseLong(shown[1]) * 60 + Long.parseLong(shown[2]), 3);

		File photo = takePhoto(activity);
		// The screen writes the thumbnail next to the photo, at the same path plus "-thumb".
		assertTrue(new File(photo.getPath() + "-thumb").length() > 0);
		// opened again without extras, on a map that is there at once
		assertEquals(1, map(Robolectric.buildActivity(ParkingActivity.class).setup().get()).getMarkers().size());
	}

	/**
	 * With auto parking off and no fix, nothing is parked: a toast says so and the timer is
	 * hidden. New parking then toasts that there is no fix, and the setting stays empty.
	 */
	@Test
	public void newParkingAtThePhonesFixAndWhereIsIt() throws Exception {
		ParkingActivity activity = parkingFromCarScreen(false);
		assertEquals(context.getString(R.string.toast_parking_no_parkings), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.newParkingItem);
		assertEquals(context.getString(R.string.toast_no_fix), ShadowToast.getTextOfLatestToast());
		assertEquals("", SettingsStorage.getString(context, "parkings"));

		// Once a fix exists, New parking stores it. No geocoder shadow is configured in this test,
		// and the stored parking has no address.
		setFix(55.70, 37.50);
		shadowOf(activity).clickMenuItem(R.id.newParkingItem);
		JSONObject parking = SettingsStorage.getArray(context, "parkings").getJSONObject(0);
		assertEquals(55.70, parking.getDouble("lat"), 1e-9);
		assertFalse(parking.has("address"));
		GoogleMap map = map(activity);
		// The camera is moved away first, which proves that Where is it recentres on the parking
		// rather than leaving the view as it was.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
		shadowOf(activity).clickMenuItem(R.id.whereIsItem);
		assertEquals(1, map.getMarkers().size());
		assertEquals(55.70, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
	}

	@Test
	@Config(shadows = PhoneGeocoder.class)
	public void parkingsListShowsOpensAndDeletes() throws Exception {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ParkingActivity parking = parkingFromCarScreen(true);
		File photo = takePhoto(parking);
		setFix(55.70, 37.50);
		// A second, newer parking at the fix, so the list holds two rows with the newest first.
		shadowOf(parking).clickMenuItem(R.id.newParkingItem);
		shadowOf(parking).clickMenuItem(R.id.historyItem);
		ParkingsListActivity activity = Robolectric.buildActivity(ParkingsListActivity.class,
				nextStarted(ParkingsListActivity.class)).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Idling lets the list lay out its rows before getChildAt is used.
		shadowOf(Looper.getMainLooper()).idle();

		View newest = list.getChildAt(0), car = list.getChildAt(1);
		// Only the format of row 0's date is checked, because its time is whenever New parking
		// ran.
		assertTrue(((TextView) newest.findViewById(R.id.dateView)).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		assertEquals("Tverskaya 1, Moscow", ((TextView) newest.findViewById(R.id.addressView)).getText().toString());
		assertEquals(View.INVISIBLE, newest.findViewById(R.id.imageView).getVisibility());
		// The car row shows the status date (seconds times 1000 for Date) formatted as dd.MM.yyyy
		// HH:mm. Its photo icon is visible, unlike row 0's.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(carView.getStatus().getLong("date") * 1000)),
				((TextView) car.findViewById(R.id.dateView)).getText().toString());
		assertEquals(View.VISIBLE, car.findViewById(R.id.imageView).getVisibility());

		// A tap opens CarMapActivity with the parking's latitude as an extra.
		list.performItemClick(car, 1, 1);
		assertEquals(55.7558, nextStarted(CarMapActivity.class).getDoubleExtra("lat", 0), 1e-9);
		// Context menu item 0 views the photo with an ACTION_VIEW whose data path is the photo
		// file.
		longPress(list, 1, 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(photo.getPath(), view.getData().getPath());

		// Item 1 deletes the car parking. The stored array and the adapter shrink to the newer
		// parking, and both the photo and its thumbnail file are removed.
		longPress(list, 1, 1);
		JSONArray left = SettingsStorage.getArray(context, "parkings");
		assertEquals(1, left.length());
		assertEquals(55.70, left.getJSONObject(0).getDouble("lat"), 1e-9);
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(photo.exists());
		assertFalse(new File(photo.getPath() + "-thumb").exists());
	}

	/**
	 * instrumentedPackages lets Robolectric apply MapLoadingLater to the Maps classes. Every map
	 * then arrives one looper turn late, and the parking must still be drawn once it comes.
	 */
	@Test
	@Config(shadows = {PhoneGeocoder.class, MapLoadingLater.class}, instrumentedPackages = "com.google.android.gms.maps")
	public void parkingShownOnceTheMapHasLoaded() throws Exception {
		parkingFromCarScreen(true);
		assertEquals("Tverskaya 1, Moscow", SettingsStorage.getArray(context, "parkings").getJSONObject(0).getString("address"));

		// Reopened without extras, the screen must load the stored parking itself. The timer
		// shows, and the marker is drawn once the late map arrives.
		ParkingActivity activity = Robolectric.buildActivity(ParkingActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
		assertEquals(55.7558, map(activity).getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void locationAskedOnceAndTimerEndsWithTheScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Permissions are denied, so the screen has to ask for them. The lat and lon extras give
		// it a parking to show without the car screen.
		Intent intent = new Intent(context, ParkingActivity.class).putExtra("lat", 55.70).putExtra("lon", 37.50)
				.putExtra("interval", System.currentTimeMillis() / 1000.0);
		// A snapshot of the live threads, so that the one new thread the screen starts can be told
		// apart. java.util.Timer names its threads starting with "Timer".
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<ParkingActivity> screen = Robolectric.buildActivity(ParkingActivity.class, intent).setup();
		List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).collect(Collectors.toList());
		assertEquals(1, timers.size());

		// The permission dialog pauses the screen, the user refuses and the screen resumes.
		ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
		// Pausing stands in for the permission dialog covering the screen. The refusal is
		// delivered while paused, before the resume.
		screen.pause();
		screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		screen.resume();
		// assertSame shows that resuming after a refusal issued no new request: the last recorded
		// request is still the same object.
		assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());

		screen.pause().stop().destroy();
		// The timer thread ends asynchronously after the screen is destroyed, so the test polls
		// until it is no longer alive.
		waitFor(() -> !timers.get(0).isAlive());
	}
}
