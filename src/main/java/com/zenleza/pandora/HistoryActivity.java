/*
 * Shows a paged list of events fetched from the server, grouped by UTC day under a pinned date
 * header. onCreate builds the list and adapter, then calls update, which empties the inner data
 * source, resets the adapter's paging and asks for a forced first page. The data source posts a
 * request and, in its response handler, files each event under a yyyy-MM-dd key, sorts days and
 * events newest first, and then calls updateFinished, which advances the adapter's page and tells
 * it whether more pages may follow. When the adapter asks for another page, onNextPageRequested
 * starts a non-forced update. The adapter reads the data source's dates list and entries map on
 * every call, so its row positions run across sections in dates order.
 */
package com.zenleza.pandora;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.interfaces.PandoraUpdatableActivity;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity implements PandoraUpdatableActivity {

	HistoryAdapter adapter;
	AmazingListView listView;

	/**
	 * Created in onCreate before the adapter, since every adapter method reads its dates and
	 * entries directly.
	 */
	private HistoryDataSource dataSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history);

		this.dataSource = new HistoryDataSource();

		this.listView = (AmazingListView)this.findViewById(R.id.listView);

		// The pinned header is inflated with the list as parent but not attached;
		// configurePinnedHeader casts it to TextView, so this layout's root must be a TextView.
		listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(
				R.layout.history_section_header, listView, false));
		listView.setLoadingView(getLayoutInflater().inflate(
				R.layout.loading_more_view, null));

		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		listView.setScrollbarFadingEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItem returns null when the position lies past every section, and then no
				// screen opens; otherwise the event travels as its JSON text under "entry".
				JSONObject event = adapter.getItem(position);
				if (event!=null) {
					Intent intent = new Intent(HistoryActivity.this, OneEventActivity.class);
					intent.putExtra("entry", event.toString());
					startActivity(intent);
				}              
			}
		});

		// Paging starts at page 0 and is marked open before the first load, so the list can show
		// its loading view while update runs.
		adapter.setInitialPage(0);
		adapter.notifyMayHaveMorePages();
		update();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
		// Refresh reruns the forced load; settings and logout only send broadcasts with these
		// action strings, and any other item goes to the default handling.
		case R.id.refreshItem:
			update();
			break;
		case R.id.settingsItem: {
			Intent intent = new Intent();
			intent.setAction("com.zenleza.pandora.Settings");
			sendBroadcast(intent);
			break;
		}
		case R.id.logoutItem: {
			Intent intent = new Intent();
			intent.setAction("com.zenleza.pandora.Logout");
			sendBroadcast(intent);
			break;
		}
		default:
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	/**
	 * The list is emptied and its paging reset before the request goes out, so stale rows vanish
	 * at once; the forced data-source update cancels any request still in flight.
	 */
	public void update() {
		// обновляем дата сурс
		this.dataSource.clear();
		// а теперь обновляем сам лист
		adapter.resetPage();
		adapter.notifyMayHaveMorePages();		
		adapter.notifyDataSetChanged();
		
		this.dataSource.update(true);
	}

	/**
	 * Runs after every response, and also directly when the data source already knows it is on the
	 * last page. The page counter advances even when the load failed, and lastPage decides whether
	 * the adapter keeps asking for more.
	 */
	public void updateFinished(boolean isSuccessful) {
		adapter.nextPage();

		adapter.notifyDataSetChanged();

		if (this.dataSource.lastPage) {
			adapter.notifyNoMorePages();
		} else {
			adapter.notifyMayHaveMorePages();
		}
		
		if (!isSuccessful) {
			Toast.makeText(this, getString(R.string.toast_unable_get_history), Toast.LENGTH_SHORT).show();
		}
	}

	private class HistoryAdapter extends AmazingAdapter {

		/**
		 * Sums the sizes of all day lists; for example, 3 events on one day and 2 on another give
		 * 5 rows.
		 */
		public int getCount() {
			int count = 0;
			for (ArrayList<JSONObject> entries : dataSource.entries.values()) {
				count += entries.size();
			}
			return count;
		}

		/**
		 * Walks days in dates order with a running row offset. With day sizes 3 and 2, position 4
		 * misses the first day (rows 0 to 2), the offset becomes 3, and it returns index 1 of the
		 * second day. Each key in dates has a list in entries because both are filled and cleared
		 * together.
		 */
		public JSONObject getItem(int position) {

			int numberOfSections = dataSource.dates.size();
			int rowCount = 0;
			for (int i=0; i<numberOfSections; i++) {
				String key = dataSource.dates.get(i);
				ArrayList<JSONObject> rows = dataSource.entries.get(key);
				if (position >= rowCount && position < rowCount + rows.size()) {
					return rows.get(position - rowCount);
				}
				rowCount += rows.size();
			}

			return null;
		}

		/**
		 * The id is just the position, so it does not follow an event across reloads.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The page number is not used; the data source takes its next start index from
		 * totalEntries.
		 */
		protected void onNextPageRequested(int page) {
			dataSource.update(false);
		}

		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			if (displaySectionHeader) {
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view.findViewById(R.id.header);
				// The section's yyyy-MM-dd key is turned into a long day title for display.
				String sectionShortDate = (String) getSections()[getSectionForPosition(position)];
				lSectionTitle.setText(dataSource.sectionTitleForDate(sectionShortDate));
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			// Reuses the recycled row when given; otherwise inflates a new cell.
			if (res == null) res = getLayoutInflater().inflate(R.layout.history_item_cell, null);

			// Assign views
			TextView lName = (TextView) res.findViewById(R.id.name);
			TextView lSubname = (TextView) res.findViewById(R.id.subname);
			TextView lTime = (TextView) res.findViewById(R.id.time);
			ImageView lImage = (ImageView) res.findViewById(R.id.imageView);

			// Set data
			JSONObject event = getItem(position);

			// Any failure here, such as a missing "name", skips the remaining setters for this
			// row.
			try {
				lName.setText(event.getString("name"));
				lSubname.setText(event.optString("sub_name"));

				lTime.setText(dataSource.timeForEvent(event));

				boolean alarm = false;
				// optInt gives 0 when "alarm" is absent, so only a value of 1 turns the name red;
				// every other value leaves it blue.
				int iAlarm = event.optInt("alarm");
				if (iAlarm==1) alarm = true;
				if (alarm) {
					lName.setTextColor(Color.rgb(255, 0, 0));
				} else {
					lName.setTextColor(Color.rgb(0, 152, 219));
				}
			} catch (Exception e) {
			}

			try {
				// The image number defaults to 10 and is used as a string key into statusImages;
				// the value found there, prefixed with "status_", names a drawable.
				int image = 10;
				try {
					image = event.getInt("image");
				} catch (JSONException e) { }
				String statusName = "status_"+dataSource.statusImages.getString(Integer.toString(image));
				lImage.setImageResource(getResources().getIdentifier(statusName, "drawable", getPackageName()));
			} catch (Exception e) {
				// Reached when statusImages is null or has no entry for the key, since getString
				// throws on a missing key.
				lImage.setImageResource(R.drawable.status_setup2);
			}

			return res;
		}

		/**
		 * The alpha argument is not used; the header view must be a TextView.
		 */
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header ;
			String sectionShortDate = (String) getSections()[getSectionForPosition(position)];
			lSectionHeader.setText(dataSource.sectionTitleForDate(sectionShortDate));
		}

		/**
		 * The section is clamped into 0 to n-1. With day sizes 3 and 2, section 1 returns 3. With
		 * no days the clamp gives -1, the loop never runs, and 0 is returned.
		 */
		public int getPositionForSection(int section) {

			int numberOfSections = dataSource.dates.size();
			if (section < 0) section = 0;
			if (section >= numberOfSections) section = numberOfSections - 1;

			int rowCount = 0;
			for (int i=0; i<numberOfSections; i++) {
				if (section == i) return rowCount;
				rowCount += dataSource.entries.get(dataSource.dates.get(i)).size();

			}

			return 0;
		}

		/**
		 * Same running-offset walk as getItem; returns -1 for a position past the last day.
		 */
		public int getSectionForPosition(int position) {
			int numberOfSections = dataSource.dates.size();
			int rowCount = 0;
			for (int i=0; i<numberOfSections; i++) {
				int numberOfItemsInSection = dataSource.entries.get(dataSource.dates.get(i)).size();
				if (position >= rowCount && position < rowCount + numberOfItemsInSection) return i;
				rowCount += numberOfItemsInSection;
			}
			return -1;
		}

		/**
		 * Section indexes follow the current order of dates, newest day first once a page has
		 * loaded.
		 */
		public Object[] getSections() {
			return dataSource.dates.toArray();
		}

	}

	/**
	 * Holds the paging state and the events grouped by day; update sends requests, and its
	 * response handler fills the maps and reports back to the activity.
	 */
	private class HistoryDataSource {

		/**
		 * Count of events loaded so far; the next request starts at totalEntries + 1, counting
		 * from 1.
		 */
		private long totalEntries = 0;
		/**
		 * Set when a page brings fewer than HISTORY_EVENTS_NUMBER items or the response failed; it
		 * is cleared by a forced update or by a full page.
		 */
		public boolean lastPage = false;
		private boolean updating = false;
		private PostRequest request;

		public JSONObject statusImages = null;

		/**
		 * Keys are UTC day strings; dates holds the same keys and is kept sorted newest first.
		 */
		public HashMap<String, ArrayList<JSONObject>> entries = new HashMap<String, ArrayList<JSONObject>>();
		private ArrayList<String> dates = new ArrayList<String>();
				
		SimpleDateFormat shortDateFormatter;
		SimpleDateFormat dateTitleFormatter;
		SimpleDateFormat timeFormatter;

		public HistoryDataSource() {
			// All three formatters use UTC so day grouping and shown times agree; the Russian
			// locale makes the title's month name Russian.
			Locale ruLocale = new Locale("ru");
			this.shortDateFormatter = new SimpleDateFormat("yyyy-MM-dd", ruLocale);
			this.shortDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.dateTitleFormatter = new SimpleDateFormat("dd MMMM yyyy", ruLocale);
			this.dateTitleFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.timeFormatter = new SimpleDateFormat("HH:mm", ruLocale);
			this.timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

			try {
				// The raw status table is read into a buffer sized by available() and parsed as
				// JSON; on any failure statusImages stays null and every row gets the fallback
				// image.
				InputStream is = getResources().openRawResource(R.raw.car_status);
				byte [] buffer = new byte[is.available()];
				while (is.read(buffer) != -1);
				is.close();
				this.statusImages = new JSONObject(new String(buffer));
			} catch (Exception e) {
			}
		}

		public void clear() {
			this.dates.clear();
			this.entries.clear();
		}

		public void update(final boolean forced) {
			// A forced call cancels a request in flight; other calls made meanwhile are dropped. The
			// flag is cleared only in the response handler or in the no-more-pages branch.
			if (forced && this.updating) {
				this.request.cancel(true);
				this.updating = false;
			}
			if (!this.updating) {
				this.updating = true;

				// After two full pages of N events each, totalEntries is 2N, so the next start is
				// 2N + 1; a forced call starts again at 1 and reopens paging.
				long startIndex = totalEntries + 1;
				if (forced) {
					startIndex = 1;
					this.lastPage = false;
				}

				int count = Pandora.HISTORY_EVENTS_NUMBER;

				if (!this.lastPage) {

					// The handler looks at the forced flag of the call that created it, not of
					// later calls.
					PostRequest pr = new PostRequest("events", "geteventsindex") {
						protected void onPostExecute(JSONObject result) {

							boolean dataFound = false;

							try {
								if (result != null && this.statusCode==200) {
									JSONArray dataArray = result.getJSONArray("data");
									if (dataArray != null) {

										// A forced load clears the maps again right before filing
										// its page, which also drops anything added since update
										// emptied them.
										if (forced) {
											HistoryDataSource.this.clear();
										}

										int count = dataArray.length();
										for (int i = 0; i < count ; i++) {
											JSONObject entryInfo = dataArray.getJSONObject(i);
											// The server's "date" is in seconds, so it is scaled
											// to milliseconds for Date.
											long millis = entryInfo.getLong("date") * 1000L;
											Date date = new Date(millis);
											String shortDate = HistoryDataSource.this.shortDateFormatter.format(date);

											// The first event of a new day creates that day's list
											// and appends the key to dates.
											ArrayList<JSONObject> datedEntries = HistoryDataSource.this.entries.get(shortDate);
											if (datedEntries == null) {
												datedEntries = new ArrayList<JSONObject>();
												HistoryDataSource.this.entries.put(shortDate, datedEntries);
												HistoryDataSource.this.dates.add(shortDate);
											}
											datedEntries.add(entryInfo);
										} 


										for (ArrayList<JSONObject> datedEntries: HistoryDataSource.this.entries.values()) {
											// Every day is re-sorted after each page, newest event
											// first by "date"; events whose "date" cannot be read
											// compare as equal.
											Collections.sort(datedEntries, new Comparator<JSONObject>() {
												@Override
												public int compare(JSONObject event1,JSONObject event2) {
													int ret = 0;
													try {
														Long date2 = event2.getLong("date");
														Long date1 = event1.getLong("date");
														ret = date2.compareTo(date1);
													} catch (Exception e) {
													}
													return ret;
												}
											});
										}

										// Zero-padded year-month-day strings sort lexically in
										// time order, so reverse string order puts the newest day
										// first.
										Collections.sort(HistoryDataSource.this.dates, new Comparator<String>() {
											@Override
											public int compare(String date1,String date2) {
												return date2.compareToIgnoreCase(date1);
											}
										});

										// Reset on a forced load so this page's count starts the
										// offset again from zero.
										if (forced) {
											HistoryDataSource.this.totalEntries = 0;
										}

										int itemsCount = dataArray.length();
										HistoryDataSource.this.totalEntries += itemsCount;

										// если загрузилось меньше элементов - значит больше некуда грузить
										if (itemsCount < Pandora.HISTORY_EVENTS_NUMBER) {
											HistoryDataSource.this.lastPage = true;
										} else {
											HistoryDataSource.this.lastPage = false;
										}
										dataFound = true;
									}
									else {
										HistoryDataSource.this.lastPage = true;
									}
								} else {
									// A null or non-200 response closes paging, so only a forced
									// update asks again; a JSON error instead leaves lastPage as
									// it was, and dataFound stays false.
									HistoryDataSource.this.lastPage = true;
								}
							} catch (JSONException e) {

							}

							// updating is reset only after updateFinished returns, so a page
							// update asked for during that call is ignored.
							HistoryActivity.this.updateFinished(dataFound);
							HistoryDataSource.this.updating = false;
						}
					};

					// The server takes a 1-based start index and a page size.
					HashMap<String, String> vars = new HashMap<String, String>();
					vars.put("start", Long.toString(startIndex));
					vars.put("count", Integer.toString(count));
					// Kept so that a later forced update can cancel this request.
					this.request = pr;
					pr.execute(vars);
				} else {
					// No request is needed on the last page, so the flag is cleared here and the
					// adapter is told at once that no more pages exist.
					updating = false;
					updateFinished(true);
				}
			} 
		}

		/**
		 * Parses the day key back and formats it as "dd MMMM yyyy"; returns an empty string if the
		 * key does not parse.
		 */
		public String sectionTitleForDate(String sectionShortDate) {
			String title = "";
			Date date;
			try {
				date = this.shortDateFormatter.parse(sectionShortDate);
				title = this.dateTitleFormatter.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return title;
		}

		/**
		 * Gives the event's hour and minute in UTC, or an empty string when "date" is missing or
		 * not a number.
		 */
		public String timeForEvent(JSONObject event) {
			String title = "";
			Date date;
			try {
				long millis = event.getLong("date") * 1000L;
				date = new Date(millis);
				title = timeFormatter.format(date);
			} catch (Exception e) {

			}
			return title;
		}

	}

}
