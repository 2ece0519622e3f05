/*
 * Shows tracking entries from a shared TrackingDataSource as a list grouped into date sections
 * with pinned headers, and opens a tapped entry either in OneTrackActivity or, when a child
 * OneTrackFragment is attached, in that pane. onCreate reuses the data source kept in
 * RuntimeStorage or creates one, and registers this fragment as its update and export listener.
 * update() clears the source, sets its time bounds and asks it to load; updateFinished() then
 * refreshes the adapter, which flattens the source's dates list and per-date entry map into one
 * run of positions. A date filter runs as two DatePickerFragment dialogs in turn, whose results
 * come back through onActivityResult, and export shows a spinner until exportFinished offers to
 * send or open the returned URL.
 */
package com.zenleza.pandora;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.data.TrackingDataSource;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public class TrackingListFragment extends Fragment implements TrackingDataSource.TrackingUpdateListener, TrackingDataSource.TrackingExportListener {
	private AmazingListView mListView;
	private TextView mNoTracksView;
	private TrackingAdapter mAdapter;
	/**
	 * Static, so the selection outlives a recreated fragment; -1 means nothing is selected, and it
	 * is reset only when a new data source is created.
	 */
	private static int selectedEntryIndex = -1;
	/**
	 * False means data still has to be requested, so onStart calls update(); true means onStart
	 * restores the selection instead of reloading.
	 */
	private boolean mLoaded;
	private TrackingDataSource mDataSource;
	private int mPeriod = TrackingDataSource.TrackingPeriod.Week;
	/**
	 * Looked up by tag in onStart; null means a single pane, so showTrack starts an activity
	 * rather than filling a pane.
	 */
	private OneTrackFragment mTrackFragment;
	/**
	 * When true, update() sends the stored from and to dates as bounds; the period items and
	 * "clear filters" turn it off.
	 */
	private boolean mFiltersEnabled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_tracking, container, false);
		mListView = (AmazingListView) contentView.findViewById(R.id.listView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		mListView.setPinnedHeaderView(inflater.inflate(R.layout.view_history_section_header, mListView, false));
		mListView.setLoadingView(inflater.inflate(R.layout.view_loading_more, null));
		mListView.setAdapter(mAdapter = new TrackingAdapter());
		mListView.setScrollbarFadingEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				JSONObject entry = mAdapter.getItem(position);
				// The index is kept only in two-pane mode, so the adapter can highlight that row
				// and onStart can click it again.
				if (RuntimeStorage.showTwoPanes) selectedEntryIndex = position;
				showTrack(entry);
			}
		});
		mNoTracksView = (TextView)contentView.findViewById(R.id.noTracksLabel);
		return contentView;
	}

	private void showTrack(JSONObject entry) {
		if (entry != null) {
			if (mTrackFragment == null) {
				// start activity
				Intent intent = new Intent(getActivity(), OneTrackActivity.class);
				// The entry travels as its JSON text, so the receiving activity has to parse it
				// back.
				intent.putExtra("entry", entry.toString());
				startActivity(intent);
			} else {
				mTrackFragment.setEntry(entry);
				// Redraws the rows so getAmazingView moves the highlight to the new
				// selectedEntryIndex.
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mDataSource = RuntimeStorage.trackingDataSource;
		// No stored source means a fresh start: the selection is cleared, loading is due, and both
		// filter dates default to today as Calendar fields, with the month zero-based as
		// GregorianCalendar and DatePickerDialog expect.
		if (mDataSource == null) {
			selectedEntryIndex = -1;
			mLoaded = false;
			mDataSource = new TrackingDataSource();
			RuntimeStorage.trackingDataSource = mDataSource;
			Calendar c = Calendar.getInstance();
			mToYear = mFromYear = c.get(c.YEAR);
			mToMonth = mFromMonth = c.get(c.MONTH);
			mToDay = mFromDay = c.get(c.DAY_OF_MONTH);
		} else {
			mLoaded = true;
		}
		// Registering on every onCreate points the shared source at this instance; onDestroy
		// clears both listeners again.
		mDataSource.setUpdateListener(this);
		mDataSource.setExportListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Looked up on each start because the child fragment may have been recreated along with
		// this one.
		mTrackFragment = (OneTrackFragment)getChildFragmentManager().findFragmentByTag("TRACK_FRAGMENT");
		if (!mLoaded) {
			mLoaded = true;
			update();
		} else {
			if (selectedEntryIndex != -1) {
				// Goes through onItemClick, and so through showTrack, which puts the earlier entry
				// back in the detail pane.
				mListView.performItemClick(null, selectedEntryIndex, 0);
			}
			if (mDataSource.isUpdating()) {
				// A load still running when the screen returns shows its loading row again.
				mAdapter.notifyMayHaveMorePages();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLoaded = false;
		mDataSource.setUpdateListener(null);
		mDataSource.setExportListener(null);
		// An export still running reports to no screen now, so its dialog goes too.
		if (mExportProgressDialog != null) {
			mExportProgressDialog.dismiss();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tracking_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int itemId = item.getItemId();
		if (itemId == R.id.todayItem) {
			mFiltersEnabled = false;
			mPeriod = TrackingDataSource.TrackingPeriod.Today;
			update();
		} else if (itemId == R.id.weekItem) {
			mFiltersEnabled = false;
			mPeriod = TrackingDataSource.TrackingPeriod.Week;
			update();
		} else if (itemId == R.id.monthItem) {
			mFiltersEnabled = false;
			mPeriod = TrackingDataSource.TrackingPeriod.Month;
			update();
		} else if (itemId == R.id.refreshItem) {
			// Refresh keeps the current period and whatever date filter is on.
			update();
		} else if (itemId == R.id.filterByDateItem) {
			// Starts the two-dialog chain; the filter takes effect only once the to-date dialog
			// sends its result to onActivityResult.
			showFromDateFilter();
		} else if (itemId == R.id.clearFiltersItem) {
			mFiltersEnabled = false;
			update();
		} else if (itemId == R.id.exportItem) {
			// Not cancelable, so it stays up until exportFinished or onDestroy dismisses it.
			mExportProgressDialog = new ProgressDialog(getActivity());
			mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mExportProgressDialog.setMessage(getString(R.string.export_progress));
			mExportProgressDialog.setCancelable(false);
			mExportProgressDialog.show();
			mDataSource.exportHistory();
		} else {
			res = super.onOptionsItemSelected(item);
		}
        return res;
	}

	private void update() {
		if (mNoTracksView != null)
			mNoTracksView.setVisibility(View.INVISIBLE);
		// Clearing before notifying makes the list empty, with its loading row shown, while the
		// new load runs.
		mDataSource.clear();
		if (mFiltersEnabled) {
			// Both bounds are local midnight at the start of the chosen day, in seconds, since
			// getTimeInMillis is divided by 1000.
			mDataSource.startTime = new GregorianCalendar(mFromYear, mFromMonth, mFromDay).getTimeInMillis() / 1000;
			mDataSource.endTime = new GregorianCalendar(mToYear, mToMonth, mToDay).getTimeInMillis() / 1000;
		} else {
			// With the filter off both bounds go back to 0, so bounds from an earlier filter are
			// not reused.
			mDataSource.startTime = 0;
			mDataSource.endTime = 0;
		}
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyMayHaveMorePages();
		// The outcome comes back through updateFinished on this listener.
		mDataSource.updateWithPeriod(mPeriod);
	}

	@Override
	public void updateFinished(boolean success) {
		synchronized (this) {
			if (!success)
				Toast.makeText(getActivity(), getString(R.string.toast_unable_get_tracking), Toast.LENGTH_SHORT).show();
			if (mDataSource.entries.size() == 0) {
				if (mNoTracksView != null) {
					mNoTracksView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mNoTracksView != null)
					mNoTracksView.setVisibility(View.INVISIBLE);
				// In two-pane mode with nothing chosen yet, the first row is clicked so the detail
				// pane is not empty; onItemClick then sets selectedEntryIndex to 0.
				if (mTrackFragment != null && selectedEntryIndex == -1) {
					mListView.performItemClick(null, 0, 0);
				}
			}
			mAdapter.notifyDataSetChanged();
			// Hides the loading row that update() turned on.
			mAdapter.notifyNoMorePages();
		}
	}

	private ProgressDialog mExportProgressDialog;
	@Override
	public void exportFinished(final JSONObject result) {
		mExportProgressDialog.dismiss();
		mExportProgressDialog = null;
		// A null result means the export failed and only a toast is shown.
		if (result != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Shares the report URL as plain text through a chooser; a missing "url" key or a
			// failing start is ignored.
			builder.setPositiveButton(R.string.send_exported_report, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.history_report_email_subject));
						sendIntent.putExtra(Intent.EXTRA_TEXT, result.getString("url"));
						startActivity(Intent.createChooser(sendIntent, getString(R.string.send_report_intent_title)));
					} catch (Exception e) {
						// eat
					}
				}
			});
			// Opens the report URL in whatever app handles ACTION_VIEW for it.
			builder.setNeutralButton(R.string.open_exported_report, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getString("url")));
						startActivity(openIntent);
					} catch (Exception e) {
						// eat
					}
				}
			});
			builder.setTitle(R.string.export_finished_title);
			try {
				// Without an "expire_days" value the dialog keeps its title and buttons but has no
				// message; Locale.US fixes how the number is formatted.
				int days = result.getInt("expire_days");
				builder.setMessage(String.format(Locale.US, getString(R.string.export_finished_days_message), days));
			} catch (Exception e) { }

			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			Toast.makeText(getActivity(), R.string.toast_unable_to_export, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps a flat position to a date section by walking dates in order and adding each
	 * entries.get(date).size(). With two dates of 3 and 2 entries, positions 0 to 2 fall in
	 * section 0 and 3 to 4 in section 1.
	 */
	public class TrackingAdapter extends AmazingAdapter {
		@Override
		protected void onNextPageRequested(int page) {
			// nothing at the moment
		}

		@Override
		protected void bindSectionHeader(View view, int position,
										 boolean displaySectionHeader) {
			if (displaySectionHeader) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view
						.findViewById(R.id.header);
				// Section keys are the strings of the dates list; the visible title comes from the
				// data source.
				String sectionShortDate = (String) getSections()[getSectionForPosition(position)];
				String sectionTitle = mDataSource.sectionTitleForDate(sectionShortDate);
				lSectionTitle.setText(sectionTitle);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res == null) res = getActivity().getLayoutInflater().inflate(R.layout.cell_tracking_item, null);

			TextView lTime = (TextView) res.findViewById(R.id.trackTime);
			TextView lLength = (TextView) res.findViewById(R.id.trackLength);
			JSONObject entry = getItem(position);
			// Any JSON or format error is ignored and the row is still returned.
			try {
				String time = mDataSource.timeForEvent(entry);
				lTime.setText(time);
				// The raw "length" is divided by 1000 before formatting, so 2500 is shown as 2.5
				// in the tracking_length string.
				double len = entry.getDouble("length") / 1000.0;
				lLength.setText(String.format(getString(R.string.tracking_length), len));
			} catch (Exception e) {

			}
			if (position == selectedEntryIndex)
				res.setBackgroundResource(R.drawable.list_selected_holo_dark);
			else
				res.setBackgroundColor(Color.TRANSPARENT);
			return res;
		}
			
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView)header;
			String sectionShortDate = (String) getSections()[getSectionForPosition(position)];
			String sectionTitle = mDataSource.sectionTitleForDate(sectionShortDate);
			lSectionHeader.setText(sectionTitle);
		}
		

		@Override
		public int getPositionForSection(int section) {
			int numberOfSections = mDataSource.dates.size();
			// Out-of-range sections are clamped. With sections of 3 and 2 entries, section 1 and
			// section 5 both give position 3; with no sections the loop never runs and 0 is
			// returned.
			if (section < 0) {
				section = 0;
			}
			if (section >= numberOfSections) {
				section = numberOfSections - 1;
			}
			int c = 0;
			for (int i = 0; i < numberOfSections; i++) {
				if (section == i) { 
					return c;
				}
				String date = mDataSource.dates.get(i);
				ArrayList<JSONObject> entriesPerDate = mDataSource.entries.get(date);
				c += entriesPerDate.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int numberOfSections = mDataSource.dates.size();
			int c = 0;
			for (int i = 0; i < numberOfSections; i++) {
				String date = mDataSource.dates.get(i);
				ArrayList<JSONObject> entriesPerDate = mDataSource.entries.get(date);
				// With sections of 3 and 2 entries, position 4 misses section 0 (range 0 to 2) and
				// then falls in section 1 (range 3 to 4).
				int lastIndexForSection = c + entriesPerDate.size();
				if (position >= c && position < lastIndexForSection) {
					return i;
				}
				c = lastIndexForSection;
			}
			// Gives -1 when the position is past the last entry.
			return -1;
		}

		@Override
		public Object[] getSections() {
			return mDataSource.dates.toArray();
		}

		@Override
		public int getCount() {
			int c = 0;
			// Sums every list in the entries map, not only those reached through the dates list.
			for (ArrayList<JSONObject> e : mDataSource.entries.values()) {
				c += e.size();
			}
			return c;
		}

		@Override
		public JSONObject getItem(int position) {
			int numberOfSections = mDataSource.dates.size();
			JSONObject object = null;
			int c = 0;
			for (int i = 0; i < numberOfSections; i++) {
				String date = mDataSource.dates.get(i);
				ArrayList<JSONObject> entriesPerDate = mDataSource.entries.get(date);
				// For position 4 with sections of 3 and 2 entries, c is 3 on the second pass, so
				// the item is entriesPerDate.get(1); a position past the end gives null.
				if (position >= c && position < c + entriesPerDate.size()) {
					object = entriesPerDate.get(position - c);
					break;
				}
				c += entriesPerDate.size();
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	
	/**
	 * Static, so the chosen dates survive a recreated fragment; onCreate sets them to today only
	 * when it makes a new data source.
	 */
	private static int mFromYear;
	private static int mFromMonth;
	private static int mFromDay;
	private static int mToYear;
	private static int mToMonth;
	private static int mToDay;

	/**
	 * These serve as the request codes for setTargetFragment and as the "type" argument, which
	 * picks the dialog title and which dates the result overwrites.
	 */
	private static final int DIALOG_DATE_FROM = 1;
	private static final int DIALOG_DATE_TO = 2;

	private void showFromDateFilter() {
		android.support.v4.app.DialogFragment newFragment = new DatePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", DIALOG_DATE_FROM);
		bundle.putInt("year", mFromYear);
		bundle.putInt("month", mFromMonth);
		bundle.putInt("day", mFromDay);
		newFragment.setArguments(bundle);
		// With the target set, DatePickerFragment can hand its result to this fragment's
		// onActivityResult.
		newFragment.setTargetFragment(this, DIALOG_DATE_FROM);
		newFragment.show(getActivity().getSupportFragmentManager(), "datePickerFrom");
	}

	private void showToDateFilter() {
		android.support.v4.app.DialogFragment newFragment = new DatePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", DIALOG_DATE_TO);
		bundle.putInt("year", mToYear);
		bundle.putInt("month", mToMonth);
		bundle.putInt("day", mToDay);
		newFragment.setArguments(bundle);
		newFragment.setTargetFragment(this, DIALOG_DATE_TO);
		newFragment.show(getActivity().getSupportFragmentManager(), "datePickerTo");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A from-date result opens the to-date dialog; cancelling either dialog sends no result,
		// so the chain stops there. The resultCode is not checked.
		if (requestCode == DIALOG_DATE_FROM) {
			mFromYear = data.getIntExtra("year", mFromYear);
			mFromMonth = data.getIntExtra("month", mFromMonth);
			mFromDay = data.getIntExtra("day", mFromDay);
			showToDateFilter();
		} else if (requestCode == DIALOG_DATE_TO) {
			mToYear = data.getIntExtra("year", mToYear);
			mToMonth = data.getIntExtra("month", mToMonth);
			mToDay = data.getIntExtra("day", mToDay);
			mDataSource.startTime = new GregorianCalendar(mFromYear, mFromMonth, mFromDay).getTimeInMillis() / 1000;
			mDataSource.endTime = new GregorianCalendar(mToYear, mToMonth, mToDay).getTimeInMillis() / 1000;
			// Must be set before update(), which otherwise resets both bounds to 0.
			mFiltersEnabled = true;
			update();
		}
	}

	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		private int mId;
		private int mYear;
		private int mMonth;
		private int mDay;
		private boolean mCancelled = false;

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// mId set here is what onCreateView reads to pick the title.
			mId = getArguments().getInt("type");
			mYear = getArguments().getInt("year");
			mMonth = getArguments().getInt("month");
			mDay = getArguments().getInt("day");

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (mId == DIALOG_DATE_FROM) getDialog().setTitle(R.string.from_date_dialog_title);
			else getDialog().setTitle(R.string.to_date_dialog_title);
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Only stores the date; it is sent from onDismiss. If the user never sets one, the
			// starting date from the arguments is sent.
			mYear = year;
			mMonth = month;
			mDay = day;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// A cancel also leads to dismiss, and onCancel runs first. The flag stops a cancelled
			// dialog from sending a result. A dismiss by the screen going away (it is recreated) or
			// a picker left over a list that is gone sends none either.
			if (!mCancelled && getTargetFragment().isAdded()) {
				// The request code is mId, so the target can tell a from-date result from a
				// to-date result.
				getTargetFragment().onActivityResult(mId, 1,
						new Intent().putExtra("year", mYear).putExtra("month", mMonth).putExtra("day", mDay));
			}
			super.onDismiss(dialog);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			mCancelled = true;
			super.onCancel(dialog);
		}
	}
}
