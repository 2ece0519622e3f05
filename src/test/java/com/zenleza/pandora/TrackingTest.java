/*
 * Exercises the tracking screens against the server set up by ServerTestCase. It covers the track
 * list in MainActivity's tracking section with its period and date filters and export, the
 * single-track map in OneTrackActivity, and the day grouping and order in TrackingDataSource.
 * openTracking sets controller, main and list, which select and the tests use afterwards. Loads
 * run off the main thread, so the tests poll RuntimeStorage.trackingDataSource until it stops
 * updating. Where the order of network answers matters, the AsyncTask executor is swapped for a
 * PausedExecutorService, so the test decides when queued requests run.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;
import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.data.TrackingDataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class TrackingTest extends ServerTestCase {

	/**
	 * Set by openTracking and null before it. recreate replaces the activity, so the tests read
	 * controller.get() afterwards instead of main.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	/** Logs in and opens the tracking section from the drawer, which loads this week's tracks. */
	private void openTracking() {
		controller = login("user", "secret");
		main = controller.get();
		// Drawer row 2 opens the tracking section, which starts loading the week's tracks.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(2);
		list = main.findViewById(R.id.listView);
		waitFor(() -> !RuntimeStorage.trackingDataSource.isUpdating());
	}

	/**
	 * Picks a menu item, waits for the reload it starts, and returns the row count. With the
	 * server's data, Today gives 2 rows and Month gives 6.
	 */
	private int select(int menuItem) {
		shadowOf(main).clickMenuItem(menuItem);
		waitFor(() -> !RuntimeStorage.trackingDataSource.isUpdating());
		return list.getAdapter().getCount();
	}

	/**
	 * Idling lets posted click handlers start their activity before the recorded intent is taken.
	 * The result is null if nothing was started.
	 */
	private static Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void listsTracksOfPeriodsGroupedByDay() {
		openTracking();
		// Four rows for the week. Row 0 begins a day, so its day header is visible.
		assertEquals(4, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.header).getVisibility());
		assertTrue(((TextView) row.findViewById(R.id.trackTime)).getText().toString().matches("\\d\\d:\\d\\d — \\d\\d:\\d\\d"));
		assertTrue(((TextView) row.findViewById(R.id.trackLength)).getText().toString().matches("\\d+\\.\\d km"));
		// dates holds the days that the week's entries are grouped under; the week's four tracks
		// span at least three of them.
		assertTrue(RuntimeStorage.trackingDataSource.dates.size() >= 3);

		assertEquals(2, select(R.id.todayItem));
		assertEquals(6, select(R.id.monthItem));
		// Refresh reloads the current period, so Month's count of 6 holds, and Week brings back 4.
		assertEquals(6, select(R.id.refreshItem));
		assertEquals(4, select(R.id.weekItem));
	}

	/**
	 * Waits until a date picker is on screen, sets the day and confirms it. The filter asks for a
	 * start date and then an end date, so the test calls this twice.
	 */
	private static void pickDate(Calendar day) {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void dateFilterWithoutTracksShowsLabelAndClearingRestoresPeriod() {
		openTracking();
		Calendar day = Calendar.getInstance();
		// A one-day range 25 days back, for which the tests expect no tracks: the list is empty
		// and the no-tracks label shows.
		day.add(Calendar.DAY_OF_MONTH, -25);
		shadowOf(main).clickMenuItem(R.id.filterByDateItem);
		pickDate(day);
		pickDate(day);
		waitFor(() -> !RuntimeStorage.trackingDataSource.isUpdating());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.noTracksLabel).getVisibility());
		// The export covers the dates shown.
		shadowOf(main).clickMenuItem(R.id.exportItem);
		// The export first shows a progress dialog. The link dialog only replaces it once the
		// server has answered.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		// The link embeds the range start as epoch seconds of midnight on the chosen day in the
		// default time zone, which is what GregorianCalendar uses.
		long start = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).getTimeInMillis() / 1000;
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/export/tracking-" + start + "-"));

		// Clearing the filters returns to the week, which gives 4 rows and hides the label again.
		assertEquals(4, select(R.id.clearFiltersItem));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.noTracksLabel).getVisibility());
	}

	@Test
	public void datePickerOpenWhileScreenIsRecreatedSendsNoDate() {
		openTracking();
		shadowOf(main).clickMenuItem(R.id.filterByDateItem);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		// Recreating with the start picker open restores its fragment under the tag
		// "datePickerFrom" over the first section.
		controller.recreate();
		// The picker is shown again over the first section; a date picked there goes nowhere.
		Dialog picker = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("datePickerFrom")).getDialog();
		((DatePickerDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the restored picker must not open the end-date picker.
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("datePickerTo"));
	}

	@Test
	public void exportProgressIsDismissedWhenScreenIsRecreated() {
		openTracking();
		shadowOf(main).clickMenuItem(R.id.exportItem);
		// The progress dialog shown while the export request runs. Recreating the screen must
		// dismiss it.
		Dialog progress = ShadowDialog.getLatestDialog();
		controller.recreate();
		assertFalse(progress.isShowing());
	}

	@Test
	public void exportOffersLinkAndFailureShowsToast() {
		openTracking();
		shadowOf(main).clickMenuItem(R.id.exportItem);
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Positive shares the link through a chooser. The wrapped EXTRA_INTENT carries the URL as
		// text, and neutral opens that same URL.
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		String url = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(url.startsWith("http://localhost:" + server.getPort() + "/export/tracking-"));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(url, started().getDataString());

		// With the server stopped, the next export request fails, and a toast must report it.
		server.stop();
		shadowOf(main).clickMenuItem(R.id.exportItem);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.toast_unable_to_export), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingTrackShowsItOnMapWithInfoShareAndMapTypes() {
		openTracking();
		shadowOf(list).performItemClick(1);
		Intent intent = nextStarted(OneTrackActivity.class);
		// On a phone the launch, resume and first layout run in one message, before any answer can
		// arrive; setup() idles between its steps, so the answer is held back until it is done.
		PausedExecutorService network = new PausedExecutorService();
		// From here on, AsyncTasks queue on this executor until runAll, so the answer cannot
		// arrive while setup() is still running.
		ShadowPausedAsyncTask.overrideExecutor(network);
		OneTrackActivity activity = Robolectric.buildActivity(OneTrackActivity.class, intent).setup().get();
		// Runs the queued track request after the screen is fully set up.
		network.runAll();
		// The map fragment is a child of the activity's first fragment, so it is found through
		// that fragment's child manager.
		SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentById(R.id.map);
		GoogleMap[] map = new GoogleMap[1];
		mapFragment.getMapAsync(m -> map[0] = m);
		// The map is drawn asynchronously, so the test waits for the track's three markers.
		waitFor(() -> map[0].getMarkers().size() == 3);

		// speeds 0, 55, 118, 126, 92, 55, 10
		int green = Color.rgb(121, 187, 58), red = Color.rgb(238, 82, 42);
		List<Integer> colors = new ArrayList<>();
		for (Polyline line : map[0].getPolylines()) colors.add(line.getColor());
		// Six polylines for the seven listed speeds. Only the third line is red, and its end point
		// is the marker that carries the 126 km/h maximum.
		assertEquals(Arrays.asList(green, Color.YELLOW, red, Color.YELLOW, green, green), colors);
		assertEquals(map[0].getPolylines().get(2).getPoints().get(1), map[0].getMarkers().get(2).getPosition());
		assertTrue(map[0].getMarkers().get(2).getSnippet().contains("126 km/h"));
		assertTrue(map[0].getCameraPosition().zoom > 10);

		shadowOf(activity).clickMenuItem(R.id.infoItem);
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The track info dialog states the duration and the maximum speed.
		assertTrue(info, info.contains("Time: 0 h 40 min") && info.contains("Maximum speed: 126 km/h"));

		shadowOf(activity).clickMenuItem(R.id.shareItem);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Share option 0 opens a link for track id 5 with a hash.
		assertTrue(started().getDataString().startsWith("https://p-on.ru/map/?export=tracking&id=5&hash="));

		// Each map-type menu item switches the GoogleMap's type, and the last one returns it to
		// normal.
		shadowOf(activity).clickMenuItem(R.id.satelliteItem);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
		shadowOf(activity).clickMenuItem(R.id.hybridItem);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map[0].getMapType());
		shadowOf(activity).clickMenuItem(R.id.mapItem);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map[0].getMapType());
	}

	@Test
	public void trackAnsweredBeforeMapIsDrawnAndFailureAfterLeavingIsDropped() {
		login("user", "secret");
		// The entry extra is the track's JSON, and only its id is given.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneTrackActivity.class).putExtra("entry", "{\"id\": 5}");
		PausedExecutorService network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		// The map is asked for on resume; the answer comes first.
		ActivityController<OneTrackActivity> track = Robolectric.buildActivity(OneTrackActivity.class, intent).create().start();
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		track.resume().visible();
		SupportMapFragment mapFragment = (SupportMapFragment) track.get().getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentById(R.id.map);
		GoogleMap[] map = new GoogleMap[1];
		mapFragment.getMapAsync(m -> map[0] = m);
		// Checked without waiting: the answer was already held, and the markers must be drawn once
		// the map becomes available.
		assertEquals(3, map[0].getMarkers().size());

		// The user leaves before the request fails.
		Robolectric.buildActivity(OneTrackActivity.class, intent).setup().pause().stop().destroy();
		server.stop();
		// The request runs only now, against the stopped server, so it fails after its screen is
		// gone. The test passes if handling that failure throws nothing.
		network.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tracksOfADayAreSortedNewestFirstByStart() throws Exception {
		// Two tracks of 2023-11-14 (UTC), oldest first, with start and end and no date.
		HttpServer tracks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tracks.createContext("/", exchange -> {
			byte[] body = ("{\"state\": \"ok\", \"data\": [{\"id\": 1, \"start\": 1699930800, \"end\": 1699932600, \"length\": 5000},"
					+ " {\"id\": 2, \"start\": 1699945200, \"end\": 1699947000, \"length\": 7000}]}").getBytes("UTF-8");
			// The response length is the exact body length, so the client reads the whole JSON.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		tracks.start();
		// PostRequest.serverAddress is static, so this redirects every request in the test to the
		// local server.
		PostRequest.serverAddress = "http://localhost:" + tracks.getAddress().getPort();
		try {
			TrackingDataSource source = new TrackingDataSource();
			source.updateWithPeriod(TrackingDataSource.TrackingPeriod.Today);
			waitFor(() -> !source.isUpdating());
			// Both starts fall on the same day key. The entry with the later start, id 2, must
			// come first.
			assertEquals(2, source.entries.get("2023-11-14").get(0).getInt("id"));

			// A TrackingActivity built on its own must show the same order, with id 2 in row 0.
			TrackingActivity tracking = Robolectric.buildActivity(TrackingActivity.class).setup().get();
			ListView trackList = tracking.findViewById(R.id.listView);
			waitFor(() -> trackList.getAdapter().getCount() == 2);
			assertEquals(2, ((JSONObject) trackList.getAdapter().getItem(0)).getInt("id"));
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			tracks.stop(0);
		}
	}
}
