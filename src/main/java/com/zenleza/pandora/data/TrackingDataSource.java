/*
 * Loads tracks for a named period or an explicit range in a single request and groups them by the
 * UTC day of their start into entries, with dates holding the day keys newest first.
 * updateWithPeriod() replaces the data on each successful response and reports to a weakly held
 * update listener; isUpdating() tells whether a load is pending. exportHistory() requests an
 * export for the explicit range and passes the expiry and url, or null, to a weakly held export
 * listener. sectionTitleForDate() and timeForEvent() format day keys and start-to-end times for
 * display.
 */
package com.zenleza.pandora.data;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.Pandora;

import java.lang.ref.WeakReference;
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

public class TrackingDataSource {

	/**
	 * Period codes for updateWithPeriod(); any other value is sent as a day request.
	 */
	public final static class TrackingPeriod {
		public static final int Today = 1;
		public static final int Week = 2;
		public static final int Month = 3;
	}
	
	public interface TrackingUpdateListener {
		public void updateFinished(boolean success);
	}
	
	public interface TrackingExportListener {
		public void exportFinished(JSONObject results);
	}
	
	/**
	 * Explicit range in seconds; used only when both are nonzero, and then it overrides the
	 * period.
	 */
	public long startTime = 0;
	public long endTime = 0;
	/**
	 * Tracks keyed by the yyyy-MM-dd UTC day of their start, each list sorted newest first.
	 */
	public HashMap<String, ArrayList<JSONObject>> entries;
	/**
	 * Day keys sorted descending; zero-padded keys order as strings the way dates do, so the
	 * newest day comes first.
	 */
	public ArrayList<String> dates;
	
	private PostRequest mUpdateRequest;
	private WeakReference<TrackingUpdateListener> mUpdateListener;
	private WeakReference<TrackingExportListener> mExportListener;
	private SimpleDateFormat mShortDateFormatter;
	private SimpleDateFormat mDateTitleFormatter;
	private SimpleDateFormat mTimeFormatter;
	
	public TrackingDataSource() {
		entries = new HashMap<String, ArrayList<JSONObject>>();
		dates = new ArrayList<String>();
		
		Locale ruLocale = new Locale("ru");
		mShortDateFormatter = new SimpleDateFormat("yyyy-MM-dd", ruLocale);
		mShortDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		mDateTitleFormatter = new SimpleDateFormat("dd MMMM yyyy", ruLocale);
		mDateTitleFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		mTimeFormatter = new SimpleDateFormat("HH:mm", ruLocale);
		mTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Also resets the range, so the next load falls back to the period.
	 */
	public void clear() {
		dates.clear();
		entries.clear();
		startTime = 0;
		endTime = 0;
	}
	
	public void setUpdateListener(TrackingUpdateListener listener) {
		if (listener != null) {
			mUpdateListener = new WeakReference<TrackingUpdateListener>(listener);
		} else if (mUpdateListener != null) {
			mUpdateListener.clear();
			mUpdateListener = null;
		}
	}
	
	/**
	 * Cancels any pending load, then asks for either the explicit range or a period word as start,
	 * with no end. A cancelled request's callback returns early, so it neither changes the data
	 * nor clears the newer mUpdateRequest.
	 */
	public void updateWithPeriod(int period) {
		
		if (mUpdateRequest != null) {
			if (!mUpdateRequest.isCancelled()) {
				mUpdateRequest.cancel(true);
			}
			mUpdateRequest = null;
		}
		
		mUpdateRequest = new PostRequest("tracking", "gettracksdate") {

			@Override
			protected void onPostExecute(JSONObject result) {
				
				if (!isCancelled()) {
					
					boolean ok = false;
					if (result != null) {
						try {
							
							if (statusCode == 200) {
								
								JSONArray items = result.getJSONArray("data");
								if (items != null) {
									
									// The data is replaced. The explicit range is kept, so an
									// export covers the dates shown.
									dates.clear();
									entries.clear();
									
									int length = items.length();
									for (int i = 0; i < length; i++) {
										JSONObject event = items.getJSONObject(i);
										// Grouping uses the track's start, so a track that crosses
										// midnight UTC is listed under the day it began.
										long milliseconds = event.getLong("start") * 1000;
										Date date = new Date(milliseconds);
										
										String shortDate = mShortDateFormatter.format(date);
										ArrayList<JSONObject> e = entries.get(shortDate);
										if (e == null) {
											e = new ArrayList<JSONObject>();
											entries.put(shortDate, e);
											dates.add(shortDate);
										}
										
										e.add(event);
									}
									
									for (ArrayList<JSONObject> e : entries.values()) {
										// Newest start first; a track without a numeric start
										// compares as equal.
										Collections.sort(e, new Comparator<JSONObject>() {
											@Override
											public int compare(JSONObject event1, JSONObject event2) {
												int i = 0;
												try {
													Long date2 = event2.getLong("start");
													Long date1 = event1.getLong("start");
													i = date2.compareTo(date1);
												} catch (Exception e) {}
												
												return i;
											}
										});
									}
									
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
					
					// A null result or non-200 status reaches this point with ok false and the
					// earlier data untouched.
					if (!isCancelled() && mUpdateListener != null && mUpdateListener.get() != null) {
						mUpdateListener.get().updateFinished(ok);
					}
					
					mUpdateRequest = null;
				}
			}
		};
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		boolean usePeriod = true;
		if (startTime != 0 && endTime != 0) {
			usePeriod = false;
			params.put("start", Long.toString(startTime));
			params.put("end", Long.toString(endTime));
			
		}
		
		// A period word takes the place of the numeric start; for example, Week sends start=week
		// and no end.
		if (usePeriod) {
			
			if (period == TrackingPeriod.Week) {
				params.put("start", "week");
			} else if (period == TrackingPeriod.Month) {
				params.put("start", "month");
			} else {
				params.put("start", "day"); 
			}
		}
		
		// Only scalar parameters are sent; unlike the export, no list map is passed.
		mUpdateRequest.execute(params);
	}
	
	public void setExportListener(TrackingExportListener listener) {
		if (listener != null) {
			mExportListener = new WeakReference<TrackingExportListener>(listener);
		} else if (mExportListener != null) {
			mExportListener.clear();
			mExportListener = null;
		}
	}
	
	/**
	 * Without a range, the export runs from the reference time to now rather than over the period
	 * last loaded; the list map always goes out empty. The listener gets expire_days and url on
	 * success, and null otherwise.
	 */
	public void exportHistory() {
		
		PostRequest request = new PostRequest("tracking", "export") {

			
			@Override
			protected void onPostExecute(JSONObject result) {
				boolean ok = false;
				if (result != null) {
					
					try {
						if (statusCode == 200) {
							
							JSONObject res = result.getJSONObject("data");
							
							if (res != null) {
								
								JSONObject results = new JSONObject();
								results.put("expire_days", res.getInt("expire_days"));
								results.put("url", res.getString("url"));
								
								mExportListener.get().exportFinished(results);
								
								ok = true;
							}
						}
					} catch (Exception e) { }
				}
				
				
				if (!ok && mExportListener != null && mExportListener.get() != null) {
					mExportListener.get().exportFinished(null);
				}
			}
			
		};
		
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, ArrayList<Integer>> filterParams = new HashMap<String, ArrayList<Integer>>();
		
		if (startTime != 0 && endTime != 0) {
			params.put("start", Long.toString(startTime));
			params.put("end", Long.toString(endTime));
			
		} else {
			
			params.put("start", Long.toString(Pandora.DXL_REFERENCE_TIME)); //Sep 1, 2011 UTC
			params.put("end", Long.toString((new Date().getTime() / 1000)));
		}
		
		request.execute(params, filterParams);
	}
	
	/**
	 * Parses a UTC day key and reformats it with the full month name; unparsable input gives an
	 * empty string.
	 */
	public String sectionTitleForDate(String shortDate) {
		String s = "";
		
		try {
			Date date = mShortDateFormatter.parse(shortDate);
			s = mDateTitleFormatter.format(date);
			
		} catch (ParseException e) {}
		
		return s;
	}
	
	/**
	 * Both timestamps are seconds, shown as HH:mm in UTC and joined by a dash; if either is
	 * missing, the whole result is empty.
	 */
	public String timeForEvent(JSONObject event) {
		String s = "";
		
		try {
			long milliseconds = event.getLong("start") * 1000;
			Date dateStart = new Date(milliseconds);
			
			milliseconds = event.getLong("end") * 1000;
			Date dateEnd = new Date(milliseconds);
			
			s = mTimeFormatter.format(dateStart) + " — " + mTimeFormatter.format(dateEnd);
			
		} catch (Exception e) {}
		
		return s;
	}
	
	/**
	 * True from sending a request until its uncancelled response has been handled.
	 */
	public boolean isUpdating() {
		return (mUpdateRequest != null);
	}
}
