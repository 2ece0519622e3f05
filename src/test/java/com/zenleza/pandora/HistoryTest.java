/*
 * Drives the events list of the main screen against the test server: openHistory logs in, picks
 * the events entry of the drawer and waits for the first page, and every test starts with it. The
 * tests then check paging and refresh, date and type filters, a date picker kept across activity
 * recreation, export through its result dialog, and the event screen a row opens. The three fields
 * are set by openHistory and shared by the helpers, and entries() relies on the list showing a
 * footer row while more pages may follow.
 */
package com.zenleza.pandora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.foound.widget.AmazingListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.data.HistoryDataSource;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends ServerTestCase {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private AmazingListView list;

	/** Logs in, opens the events section and waits for its first page. */
	private void openHistory() {
		// Set before login, so the main screen is created with it off.
		RuntimeStorage.showTwoPanes = false;
		controller = login("user", "secret");
		main = controller.get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
		list = main.findViewById(R.id.listView);
		// 31 rows is a first page of 30 events plus the footer row that stays while more pages may
		// follow.
		waitFor(() -> list.getAdapter().getCount() == 31);
	}

	private int entries() {
		// Footer rows are not events: with a full first page the adapter counts 31 and this gives
		// 30.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private AlertDialog dialog(String tag) {
		// Idling first lets pending fragment transactions commit, so a dialog fragment just shown
		// can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click runs what the button's handler posted, such as showing the next
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsDaysAndPagesUntilShortPage() {
		openHistory();
		// a refresh while the next page is loading starts over from the first page
		shadowOf(list).populateItems();
		// Building the rows has started the load of the next page, so the refresh below arrives
		// while that load runs.
		assertTrue(RuntimeStorage.historyDataSource.isUpdating());
		shadowOf(main).clickMenuItem(R.id.refreshItem);
		waitFor(() -> !RuntimeStorage.historyDataSource.isUpdating());
		// 30 and not 45: the refresh replaced the page being loaded instead of appending to it.
		assertEquals(30, entries());
		View first = list.getChildAt(0);
		TextView header = first.findViewById(R.id.header);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(RuntimeStorage.historyDataSource.sectionTitleForDate(RuntimeStorage.historyDataSource.dates.get(0)), header.getText().toString());
		// Only the first row of a day shows the header; the second row here hides it.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header).getVisibility());
		assertEquals(R.drawable.status_lock, shadowOf(((ImageView) first.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());

		// Selecting the last of the 30 rows asks for the next page; it brings 15 events, 30 + 15 =
		// 45, and a page shorter than 30 ends paging, so the footer goes.
		list.setSelection(29);
		waitFor(() -> entries() == 45 && list.getFooterViewsCount() == 0);
		// The 45 events fall on at least 11 days.
		assertTrue(RuntimeStorage.historyDataSource.dates.size() >= 11);

		shadowOf(main).clickMenuItem(R.id.refreshItem);
		// A refresh drops the later page and brings the footer back, as paging can continue again.
		waitFor(() -> entries() == 30 && list.getFooterViewsCount() == 1);
	}

	@Test
	public void filtersByDatesAndTypesAndClears() throws Exception {
		openHistory();
		HistoryDataSource source = RuntimeStorage.historyDataSource;
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DAY_OF_MONTH, -7);
		shadowOf(main).clickMenuItem(R.id.filterByDateItem);
		// The from picker is shown first; accepting it opens the to picker, which is accepted with
		// its preset date.
		DatePickerDialog from = (DatePickerDialog) dialog("datePickerFrom");
		from.updateDate(weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DAY_OF_MONTH));
		press(from, DialogInterface.BUTTON_POSITIVE);
		press(dialog("datePickerTo"), DialogInterface.BUTTON_POSITIVE);
		// Local midnight of that day in Unix seconds: a calendar built from year, month and day
		// alone has zero hours, and dividing its milliseconds by 1000 gives the seconds kept in
		// startTime.
		long start = new GregorianCalendar(weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DAY_OF_MONTH)).getTimeInMillis() / 1000;
		assertEquals(start, source.startTime);
		// The range holds 37 events, all in one answer: scrolling to its end asks for no more.
		waitFor(() -> entries() == 37 && !source.isUpdating());
		// Selecting row 36, the last of 37, would ask for a next page if one were due.
		list.setSelection(36);
		waitFor(() -> !source.isUpdating());
		assertEquals(37, entries());
		assertEquals(0, list.getFooterViewsCount());
		for (int i = 0; i < entries(); i++) {
			// Every shown event lies at or after the start of the range.
			assertTrue(((JSONObject) list.getAdapter().getItem(i)).getLong("date") >= start);
		}

		shadowOf(main).clickMenuItem(R.id.clearFiltersItem);
		waitFor(() -> entries() == 30);
		shadowOf(main).clickMenuItem(R.id.filterByTypeItem);
		AlertDialog types = dialog("filterPicker");
		// Position 2 of the type list is checked before confirming; afterwards a single event
		// matches.
		types.getListView().performItemClick(null, 2, 0);
		press(types, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> entries() == 1);
		assertEquals("Incoming call", ((JSONObject) list.getAdapter().getItem(0)).getString("name"));

		shadowOf(main).clickMenuItem(R.id.clearFiltersItem);
		waitFor(() -> entries() == 30);
	}

	@Test
	public void datePickerOpenWhileActivityIsRecreated() {
		openHistory();
		shadowOf(main).clickMenuItem(R.id.filterByDateItem);
		dialog("datePickerFrom");
		// recreate builds a new activity from saved state, so main must be fetched again before
		// dialog() looks in its fragment manager.
		controller.recreate();
		main = controller.get();
		// The restored date picker must still handle its button without error.
		press(dialog("datePickerFrom"), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void exportOffersLinkOrShowsFailure() {
		openHistory();
		shadowOf(main).clickMenuItem(R.id.exportItem);
		// The export shows a progress dialog first; once the latest dialog is something else, the
		// export has ended.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.export_finished_days_message, 7), shadowOf(dialog).getMessage().toString());
		// The neutral button opens the export link for viewing.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().contains("/export/events-"));
		// The positive button starts an intent that wraps another in EXTRA_INTENT, and that inner
		// intent carries the same link as text.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(open.getDataString(), ((Intent) send.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// With the server stopped the export fails and only a toast reports it.
		server.stop();
		shadowOf(main).clickMenuItem(R.id.exportItem);
		waitFor(() -> main.getString(R.string.toast_unable_to_export).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the row of the event with this name and shows the event screen it opens, once loaded. */
	private OneEventActivity openEvent(String name) throws Exception {
		int position = 0;
		// Walks the loaded rows by position until the name matches; the name must be among them,
		// or the lookup runs past the last row.
		while (!((JSONObject) list.getAdapter().getItem(position)).getString("name").equals(name)) {
			position++;
		}
		list.performItemClick(null, position, 0);
		// The row click only starts the event screen; it is built here from the intent the click
		// started.
		OneEventActivity activity = Robolectric.buildActivity(OneEventActivity.class, nextStarted(OneEventActivity.class)).setup().get();
		waitFor(() -> activity.findViewById(R.id.carView).getVisibility() == View.VISIBLE);
		return activity;
	}

	private GoogleMap map(OneEventActivity activity) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.findFragmentById(R.id.event_map_fragment)).getMapAsync(m -> map[0] = m);
		// Read straight after the call, so it holds the map only if getMapAsync ran the callback
		// by then; otherwise it is null.
		return map[0];
	}

	@Test
	public void eventShowsCarAndMarkerAndSwitchesMapType() throws Exception {
		openHistory();
		OneEventActivity activity = openEvent("Armed");
		GoogleMap map = map(activity);
		// The Armed event has a location, so one marker is placed there and the event image stays
		// hidden.
		assertEquals(1, map.getMarkers().size());
		assertEquals(new LatLng(55.7558, 37.6173), map.getMarkers().get(0).getPosition());
		assertEquals(View.GONE, activity.findViewById(R.id.eventImageView).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.satelliteItem);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		shadowOf(activity).clickMenuItem(R.id.hybridItem);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		shadowOf(activity).clickMenuItem(R.id.mapItem);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void eventWithoutMapShowsCallOrNoLocationImage() throws Exception {
		openHistory();
		// Each pair is an event name and the drawable that its screen shows in place of a map
		// location.
		for (String[] event : new String[][] {{"Incoming call", "incoming_call"}, {"Engine autostart", "location_undefined"}}) {
			OneEventActivity activity = openEvent(event[0]);
			ImageView image = activity.findViewById(R.id.eventImageView);
			assertEquals(View.VISIBLE, image.getVisibility());
			// The drawable name is resolved to its resource id to compare with the id the image
			// was made from.
			assertEquals(activity.getResources().getIdentifier(event[1], "drawable", activity.getPackageName()),
					shadowOf(image.getDrawable()).getCreatedFromResId());
			assertTrue(map(activity).getMarkers().isEmpty());
		}
	}
}
