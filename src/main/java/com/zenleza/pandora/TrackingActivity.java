/*
 * Shows tracks fetched from the "tracking"/"gettracksdate" endpoint for a chosen period (today,
 * week or month) as a list grouped by day under pinned date headers. onCreate wires the list,
 * adapter and data source and then calls update. update empties the data and asks the data source
 * to post a request. The response callback groups events by UTC day, sorts days and events newest
 * first, then calls updateFinished to refresh the adapter. The adapter reads dataSource.dates for
 * section order and dataSource.entries for each day's events, so the two must hold the same days.
 */
package com.zenleza.pandora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.interfaces.PandoraUpdatableActivity;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingActivity extends Activity implements PandoraUpdatableActivity {

    TrackingAdapter adapter;
    AmazingListView listView;
    private TrackingDataSource dataSource;
    TextView noTracksView;

    /**
     * Chosen period, starting at Today; the menu items change it and update() sends it with the
     * request.
     */
    int period = TrackingDataSource.TrackingPeriod.Today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracking);

        dataSource = new TrackingDataSource();

        listView = (AmazingListView) findViewById(R.id.listView);
        // configurePinnedHeader casts this view to TextView, so the root of history_section_header
        // must be a TextView.
        listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.history_section_header, listView, false));
        // The loading row is switched on through notifyMayHaveMorePages in update and off through
        // notifyNoMorePages in updateFinished; onNextPageRequested does nothing, so one response
        // fills the whole list.
        listView.setLoadingView(getLayoutInflater().inflate(R.layout.loading_more_view, null));
        listView.setAdapter(adapter = new TrackingAdapter());
        listView.setScrollbarFadingEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // getItem returns null for a position past every day's events, and such clicks are
                // ignored.
                JSONObject entry = adapter.getItem(position);
                if (entry != null) {
                    Intent intent = new Intent(TrackingActivity.this, OneTrackActivity.class);
                    // The event travels as JSON text because an Intent extra cannot hold a
                    // JSONObject directly; the receiving activity has to parse it back.
                    intent.putExtra("entry", entry.toString());

                    startActivity(intent);
                }
            }
        });

        noTracksView = (TextView) findViewById(R.id.noTracksLabel);

        // First load uses the default period, Today.
        update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tracking_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh
            case R.id.refreshItem:
                update();
                break;

            case R.id.settingsItem:
                // Settings and logout are only broadcast with these actions; this activity does
                // nothing else for them.
                Intent i = new Intent();
                i.setAction("com.zenleza.pandora.Settings");
                sendBroadcast(i);
                break;

            case R.id.logoutItem:
                i = new Intent();
                i.setAction("com.zenleza.pandora.Logout");
                sendBroadcast(i);
                break;

            case R.id.todayItem:
                // Each period item stores the new period and reloads at once, so the list never
                // shows data from the old period under the new selection.
                period = TrackingDataSource.TrackingPeriod.Today;
                update();
                break;

            case R.id.weekItem:
                period = TrackingDataSource.TrackingPeriod.Week;
                update();
                break;

            case R.id.monthItem:
                period = TrackingDataSource.TrackingPeriod.Month;
                update();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list is emptied and the loading row shown before the request goes out. A request that is
     * still running is cancelled, so this call's response refills the list.
     */
    public void update() {
        // The empty label is hidden while loading; updateFinished decides whether to show it
        // again.
        noTracksView.setVisibility(View.INVISIBLE);

        // Clearing before notifying makes getCount return 0, so the list shows only the loading
        // row until the response arrives.
        dataSource.clear();
        adapter.notifyDataSetChanged();
        adapter.notifyMayHaveMorePages();

        dataSource.updateWithPeriod(period);
    }

    /**
     * Called from the request callback on every response, with success false when the result is
     * null, the status is not 200 or the JSON cannot be read. After a failure the list is empty,
     * so the toast and the empty label both appear.
     */
    public void updateFinished(boolean success) {
        adapter.notifyDataSetChanged();
        adapter.notifyNoMorePages();

        if (!success) {
            Toast.makeText(this, getString(R.string.toast_unable_get_tracking), Toast.LENGTH_SHORT).show();
        }

        if (dataSource.entries.size() == 0) {
            noTracksView.setVisibility(View.VISIBLE);
        } else {
            noTracksView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flattens the day-keyed map into one run of positions in dates order: each day's section
     * starts at the sum of the sizes of the days before it.
     */
    private class TrackingAdapter extends AmazingAdapter {

        @Override
        public int getCount() {
            // Summing every list in entries gives the same total as walking dates, because each
            // key in entries was added to dates exactly once.
            int res = 0;
            Collection<ArrayList<JSONObject>> allEntries = dataSource.entries.values();
            for (ArrayList<JSONObject> e : allEntries) {
                res += e.size();
            }

            return res;
        }

        @Override
        public JSONObject getItem(int position) {
            JSONObject res = null;
            // c is the first position of the current day. With days of 3 and 2 events, position 4
            // misses the first range 0–2, c becomes 3, and 3–4 matches, so the result is index 1
            // of the second day.
            int c = 0;

            int numberOfSections = dataSource.dates.size();
            for (int i = 0; i < numberOfSections; i++) {
                String date = dataSource.dates.get(i);
                ArrayList<JSONObject> values = dataSource.entries.get(date);

                if (position >= c && position < c + values.size()) {
                    res = values.get(position - c);
                    break;
                }

                c += values.size();
            }

            return res;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            if (displaySectionHeader) {
                view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                final TextView lSectionTitle = (TextView) view.findViewById(R.id.header);

                // Section keys are yyyy-MM-dd strings; the header shows them as a day, month name
                // and year title in the Russian locale.
                String sectionShortDate = (String) getSections()[getSectionForPosition(position)];
                lSectionTitle.setText(dataSource.sectionTitleForDate(sectionShortDate));
            } else {
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            if (res == null)
                res = getLayoutInflater().inflate(R.layout.tracking_item_cell, null);

            TextView lTime = (TextView) res.findViewById(R.id.trackTime);
            TextView lLength = (TextView) res.findViewById(R.id.trackLength);

            // Any failure below, including a null entry or a missing key, is swallowed and leaves
            // the text views as they were.
            JSONObject entry = getItem(position);

            try {
                // time
                lTime.setText(dataSource.timeForEvent(entry));

                // length
                double length = entry.getDouble("length") / 1000;   // km
                lLength.setText(String.format(getString(R.string.tracking_length), length));

            } catch (Exception e) {}

            return res;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView lSectionHeader = (TextView)header;

            String sectionShortDate = (String) getSections()[getSectionForPosition(position)];
            lSectionHeader.setText(dataSource.sectionTitleForDate(sectionShortDate));
        }

        @Override
        public int getPositionForSection(int section) {
            int c = 0;

            int numberOfSections = dataSource.dates.size();

            // The section is clamped to a valid index. With no days the loop does not run and
            // position 0 is returned.
            if (section < 0) section = 0;
            if (section >= numberOfSections) section = numberOfSections - 1;

            for (int i = 0; i < numberOfSections; i++) {
                if (section == i) {
                    // With days of 3 and 2 events, section 1 starts at position 3.
                    return c;
                }

                c += dataSource.entries.get(dataSource.dates.get(i)).size();
            }

            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns -1 for a position outside every day. Both callers index getSections() with
            // the result, so they must only pass positions of real entries.
            int c = 0;

            int numberOfSections = dataSource.dates.size();
            for (int i = 0; i < numberOfSections; i++) {
                int sectionSize = dataSource.entries.get(dataSource.dates.get(i)).size();

                if (position >= c && position < c + sectionSize) {
                    return i;
                }

                c += sectionSize;
            }

            return -1;
        }

        @Override
        public Object[] getSections() {
            // The array follows the sorted order of dates, so section i is dates.get(i).
            return dataSource.dates.toArray();
        }
    }

    /**
     * Holds the events of the last load, grouped by day, and the single request currently in
     * flight.
     */
    private class TrackingDataSource {

        /**
         * True from the moment a request is started until its response has been handled.
         */
        private boolean updating = false;
        private PostRequest request;
        /**
         * Keys are UTC day strings from shortDateFormatter. After a load, each list is sorted
         * newest first.
         */
        public HashMap<String, ArrayList<JSONObject>> entries = new HashMap<String, ArrayList<JSONObject>>();
        private ArrayList<String> dates = new ArrayList<String>();

        /**
         * All three formatters use UTC, so grouping, headers and times follow the UTC day and
         * clock rather than the device time zone.
         */
        SimpleDateFormat shortDateFormatter;
        SimpleDateFormat dateTitleFormatter;
        SimpleDateFormat timeFormatter;

        /**
         * Period values are passed around as plain ints; any value other than Week or Month is
         * sent as "day".
         */
        public class TrackingPeriod {
            public final static int Today = 1;
            public final static int Week = 2;
            public final static int Month = 3;
        }

        public TrackingDataSource() {
            Locale ruLocale = new Locale("ru");

            shortDateFormatter = new SimpleDateFormat("yyyy-MM-dd", ruLocale);
            shortDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            dateTitleFormatter = new SimpleDateFormat("dd MMMM yyyy", ruLocale);
            dateTitleFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            timeFormatter = new SimpleDateFormat("HH:mm", ruLocale);
            timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public void clear() {
            dates.clear();
            entries.clear();
        }

        public void updateWithPeriod(int period) {
            // Only one request runs at a time: a newer call cancels the one still running. The flag
            // is cleared once the response has been handled.
            if (updating) {
                // Once the running request is cancelled, the flag is reset, so the block below
                // always starts a new request.
                request.cancel(true);
                updating = false;
            }
            if (!updating) {
                updating = true;

                request = new PostRequest("tracking", "gettracksdate") {
                    @Override
                    protected void onPostExecute(JSONObject result) {
                        boolean ok = false;

                        if (result != null) {
                            try {
                                // org.json's getJSONArray throws rather than returning null, so a
                                // missing "data" array ends in the catch with ok still false.
                                if (statusCode == 200) {
                                    JSONArray items = result.getJSONArray("data");
                                    if (items != null) {
                                        // The lists are cleared again so that only this response's
                                        // events are shown.
                                        clear();

                                        int length = items.length();
                                        for (int i = 0; i < length; i++) {
                                            JSONObject event = items.getJSONObject(i);

                                            // "start" is read as seconds since the epoch and
                                            // converted to milliseconds for Date.
                                            long millis = event.getLong("start") * 1000;
                                            Date date = new Date(millis);

                                            String shortDate = shortDateFormatter.format(date);

                                            // The first event of a day creates that day's list and
                                            // appends the day to dates, so each day appears once,
                                            // in arrival order, until the sort below.
                                            ArrayList<JSONObject> e = entries.get(shortDate);
                                            if (e == null) {
                                                e = new ArrayList<JSONObject>();
                                                entries.put(shortDate, e);
                                                dates.add(shortDate);
                                            }

                                            e.add(event);
                                        }

                                        for (ArrayList<JSONObject> e : entries.values()) {
                                            // Sorts each day newest first by "start", which
                                            // every track has.
                                            Collections.sort(e, new Comparator<JSONObject>() {
                                                @Override
                                                public int compare(JSONObject event1, JSONObject event2) {
                                                    int res = 0;
                                                    try {
                                                        Long date2 = event2.getLong("start");
                                                        Long date1 = event1.getLong("start");

                                                        // Arguments are reversed so later starts come first;
                                                        // an event whose start cannot be read compares as
                                                        // equal.
                                                        res = date2.compareTo(date1);
                                                    } catch (Exception e) {}
                                                    return res;
                                                }
                                            });
                                        }

                                        // yyyy-MM-dd has fixed-width numeric fields, so comparing
                                        // the strings in reverse also puts days in reverse date
                                        // order, newest day first.
                                        Collections.sort(dates, new Comparator<String>() {
                                            @Override
                                            public int compare(String date1, String date2) {
                                                return date2.compareToIgnoreCase(date1);
                                            }
                                        });

                                        ok = true;
                                    }
                                }
                            } catch (JSONException e) {}
                        }

                        // The callback reports completion before clearing the flag, so
                        // updateFinished sees the lists already rebuilt.
                        updateFinished(ok);
                        updating = false;
                    }
                };

                HashMap<String, String> params = new HashMap<String, String>();
                // The "start" parameter names the period to the server: "week", "month", or "day"
                // for Today and any other value.
                if (period == TrackingPeriod.Week) {
                    params.put("start", "week");
                } else if (period == TrackingPeriod.Month) {
                    params.put("start", "month");
                } else {
                    params.put("start", "day");
                }
                request.execute(params);
            }
        }

        /**
         * Turns a yyyy-MM-dd key into a header title; if the string cannot be parsed, the stack
         * trace is printed and an empty title is returned.
         */
        public String sectionTitleForDate(String shortDate) {
            String res = "";
            try {
                Date date = shortDateFormatter.parse(shortDate);
                res = dateTitleFormatter.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Builds "HH:mm — HH:mm" from "start" and "end" in seconds. If either key is missing or
         * unreadable the whole result is an empty string, even when start was already formatted.
         */
        public String timeForEvent(JSONObject event) {
            String res = "";

            try {
                long millis = event.getLong("start") * 1000;
                Date date = new Date(millis);
                String startStr = timeFormatter.format(date);

                millis = event.getLong("end") * 1000;
                date = new Date(millis);
                String endStr = timeFormatter.format(date);

                res = startStr + " — " + endStr;
            } catch (Exception e) {}

            return res;
        }
    }
}
