/*
 * Fetches event records from the server through PostRequest and groups them by UTC calendar day
 * into entries, with dates holding the day keys newest first. Events come either in fixed-size
 * pages by index or as one filtered answer for a time range and set of types. update() drives
 * loading and reports the outcome to a weakly held update listener, while mTotalEntries and
 * lastPage carry paging state from one call to the next. exportHistory() sends the same range and
 * type filter to an export call and passes the returned expiry and url, or null, to a weakly held
 * export listener. sectionTitleForDate() and timeForEvent() format day keys and event times for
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

public class HistoryDataSource {

	public interface HistoryUpdateListener {
		public void updateFinished(boolean success);
	}
	
	public interface HistoryExportListener {
		public void exportFinished(JSONObject results);
	}
	
	/**
	 * Range bounds in seconds since the epoch; the range applies only when both are nonzero,
	 * otherwise filtered and export requests span from Pandora.DXL_REFERENCE_TIME to now.
	 */
	public long startTime;
	public long endTime;
	/**
	 * Selected filter categories, 0 to 5, turned into server type codes by filterParams(); any
	 * non-null list, even an empty one, switches update() to the filtered call.
	 */
	public ArrayList<Integer> eventFilterTypes;
	/**
	 * Events keyed by their UTC day in yyyy-MM-dd form; after every successful response each day
	 * list is sorted newest first.
	 */
	public HashMap<String, ArrayList<JSONObject>> entries;
	/**
	 * Keys of entries sorted descending; since the keys are zero-padded yyyy-MM-dd, string order
	 * matches day order, so the newest day comes first.
	 */
	public ArrayList<String> dates;
	/**
	 * Once set, a non-forced update() sends nothing.
	 */
	public boolean lastPage;
	
	/**
	 * Events received since the last forced load; the next unforced page starts at this count plus
	 * one, so after two full pages of 30 it is 60 and the request asks from 61.
	 */
	private long mTotalEntries;
	private PostRequest mUpdateRequest;
	/**
	 * Weak, so the data source does not keep a listener alive; once the listener is collected,
	 * results are dropped silently.
	 */
	private WeakReference<HistoryUpdateListener> mUpdateListener;
	private WeakReference<HistoryExportListener> mExportListener;
	private SimpleDateFormat mShortDateFormatter;
	private SimpleDateFormat mDateTitleFormatter;
	private SimpleDateFormat mTimeFormatter;
	
	public HistoryDataSource() {
		entries = new HashMap<String, ArrayList<JSONObject>>();
		dates = new ArrayList<String>();
		
		// All three formatters use UTC, so grouping keys, section titles and times share one day
		// boundary whatever the device zone; the Russian locale supplies the month names used in
		// titles.
		Locale ruLocale = new Locale("ru");
		mShortDateFormatter = new SimpleDateFormat("yyyy-MM-dd", ruLocale);
		mShortDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		mDateTitleFormatter = new SimpleDateFormat("dd MMMM yyyy", ruLocale);
		mDateTitleFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		mTimeFormatter = new SimpleDateFormat("HH:mm", ruLocale);
		mTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Passing null drops the current listener.
	 */
	public void setUpdateListener(HistoryUpdateListener listener) {
		if (listener != null) {
			mUpdateListener = new WeakReference<HistoryUpdateListener>(listener);
		} else if (mUpdateListener != null) {
			mUpdateListener.clear();
			mUpdateListener = null;
		}
	}
	
	/**
	 * Leaves mTotalEntries and lastPage unchanged; only a forced update() resets them.
	 */
	public void clear() {
		dates.clear();
		entries.clear();
	}
	
	/**
	 * A non-forced call appends the next page after the events already counted. A forced call
	 * restarts from index 1 and replaces the data only once its response arrives. If lastPage is
	 * set and the call is not forced, nothing is sent and the listener gets success at once. Any
	 * call cancels a request still in flight.
	 */
	public void update(final boolean forced) {
		
		if (mUpdateRequest != null) {
			if (!mUpdateRequest.isCancelled()) {
				mUpdateRequest.cancel(true);
			}
			mUpdateRequest = null;
		}
		
		long startIndex = mTotalEntries + 1;
		
		if (forced) {
			startIndex = 1;
			lastPage = false;
		}
		
		if (!lastPage) {
			
			// A range counts only when both bounds are set; a type list alone also turns filtering
			// on, and the range then takes the default below.
			boolean filterOn = ((startTime != 0 && endTime != 0) || eventFilterTypes != null);
			
			String func;
			if (filterOn) {
				func = "geteventsdate";
			} else {
				func = "geteventsindex";
			}
			
			mUpdateRequest = new PostRequest("events", func) {
				
				@Override
				protected void onPostExecute(JSONObject result) {
					// A cancelled request does nothing here: it neither touches the data nor
					// clears mUpdateRequest, which may already hold a newer request.
					if (!isCancelled()) {
						boolean ok = false;
						try {
							if (result != null && statusCode == 200) {
								
								JSONArray items = result.getJSONArray("data");
								if (items != null) {
									
									// Old data is cleared only now, so a forced reload that fails
									// keeps the previous entries in place.
									if (forced) {
										HistoryDataSource.this.clear();
									}
									
									int length = items.length();
									for (int i = 0; i < length; i++) {
										JSONObject event = items.getJSONObject(i);
										long milliseconds = event.getLong("date") * 1000;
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
									
									// Every day list is re-sorted newest first, including lists
									// the page just extended; an event without a numeric date
									// compares as equal.
									for (ArrayList<JSONObject> e : entries.values()) {
										Collections.sort(e, new Comparator<JSONObject>() {
											@Override
											public int compare(JSONObject event1, JSONObject event2) {
												int i = 0;
												try {
													Long date2 = event2.getLong("date");
													Long date1 = event1.getLong("date");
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
									
									// The reset comes after merging, so after a forced load the
									// count equals this response's size alone.
									if (forced) {
										mTotalEntries = 0;
									}
									
									int newItemsCount = items.length();
									mTotalEntries += newItemsCount;

									// A filtered answer holds the whole range, and a page shorter
									// than the 30 requested ends paging. A page of exactly 30 leads
									// to one more request, which may come back empty.
									lastPage = filterOn || newItemsCount < Pandora.HISTORY_EVENTS_NUMBER;
									
									ok = true;

								} else {

									lastPage = true;
								}
							} else {

								// A null result or non-200 status stops unforced paging until a
								// forced call; a JSONException instead leaves lastPage as it was
								// and reports failure.
								lastPage = true;
							}
						} catch (JSONException e) {}

						if (!isCancelled() && mUpdateListener != null && mUpdateListener.get() != null) {
							mUpdateListener.get().updateFinished(ok);
						}

						mUpdateRequest = null;
					}
				}
				
			};
			
			
			// params carries scalar fields; the second map carries list-valued fields (here only
			// the type codes) and is sent empty when no types are selected.
			HashMap<String, String> params = new HashMap<String, String>();

			HashMap<String, ArrayList<Integer>> filterParams = new HashMap<String, ArrayList<Integer>>();
			
			if (filterOn) {
				
				if (startTime != 0 && endTime != 0) {
					params.put("start", Long.toString(startTime));
					params.put("end", Long.toString(endTime));
					
				} else {
					params.put("start", Long.toString(Pandora.DXL_REFERENCE_TIME)); //Sep 1, 2011 UTC
					params.put("end", Long.toString((new Date().getTime() / 1000)));
				}
				
				if (eventFilterTypes != null) {
					ArrayList<Integer> list = filterParams();
					filterParams.put("filter[types][]", list);
				}
				
			} else {
				
				// Index paging sends a 1-based start position and the fixed page size.
				params.put("start", Long.toString(startIndex));
				params.put("count", Integer.toString(Pandora.HISTORY_EVENTS_NUMBER));
			}

			mUpdateRequest.execute(params, filterParams);
			
		} else {
			
			// No request is stored on this path, so isUpdating() stays false.
			if (mUpdateListener != null && mUpdateListener.get() != null) {
				mUpdateListener.get().updateFinished(true);
			}
		}
	}

	public void setExportListener(HistoryExportListener listener) {
		if (listener != null) {
			mExportListener = new WeakReference<HistoryExportListener>(listener);
		} else if (mExportListener != null) {
			mExportListener.clear();
			mExportListener = null;
		}
	}
	
	/**
	 * The request is not kept in a field, so update() never cancels it and isUpdating() ignores
	 * it. The listener gets an object with expire_days and url on success, and null on a non-200
	 * status, a missing field or any exception.
	 */
	public void exportHistory() {
		
		PostRequest request = new PostRequest("events", "export") {

			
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
						
					} catch (Exception e) {
						
					}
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
		
		if (eventFilterTypes != null) {
			ArrayList<Integer> list = filterParams();
			filterParams.put("filter[types][]", list);
		}
		
		request.execute(params, filterParams);
	}
	
	/**
	 * Categories outside 0 to 5 add nothing; a category listed twice adds its codes once, because
	 * each is checked with contains; if no category matches, the list is empty.
	 */
	private ArrayList<Integer> filterParams() {
		// Maps the selected filter categories to server event type codes
		ArrayList<Integer> filters = new ArrayList<Integer>();
		
		if (eventFilterTypes.contains(0)) {
			filters.add(new Integer(32));
			filters.add(new Integer(33));
			filters.add(new Integer(1));
			filters.add(new Integer(2));
		}
		
		if (eventFilterTypes.contains(1)) {
			filters.add(new Integer(3));
			filters.add(new Integer(10));
			filters.add(new Integer(12));
			filters.add(new Integer(16));
			filters.add(new Integer(17));
			filters.add(new Integer(19));
			filters.add(new Integer(34));
		}
		
		if (eventFilterTypes.contains(2)) {
			filters.add(new Integer(29));
		}
		
		if (eventFilterTypes.contains(3)) {
			filters.add(new Integer(4));
			filters.add(new Integer(5));
			filters.add(new Integer(6));
			filters.add(new Integer(13));
		}
		
		if (eventFilterTypes.contains(4)) {
			filters.add(new Integer(8));
			filters.add(new Integer(14));
			filters.add(new Integer(15));
			filters.add(new Integer(7));
			filters.add(new Integer(20));
		}
		
		if (eventFilterTypes.contains(5)) {
			filters.add(new Integer(18));
			filters.add(new Integer(11));
			filters.add(new Integer(9));
		}
		
		return filters;
	}
	
	/**
	 * Parses a day key in UTC and reformats it as day, full month name and year; an unparsable key
	 * gives an empty string.
	 */
	public String sectionTitleForDate(String shortDate) {
		String s = "";
		
		try {
			Date date = mShortDateFormatter.parse(shortDate);
			s = mDateTitleFormatter.format(date);
			
		} catch (ParseException e) {
			
		}
		
		return s;
	}
	
	/**
	 * The event's date holds seconds, scaled to milliseconds and shown as HH:mm in UTC; a missing
	 * or non-numeric date gives an empty string.
	 */
	public String timeForEvent(JSONObject event) {
		String s = "";
		
		try {
			long milliseconds = event.getLong("date") * 1000;
			Date date = new Date(milliseconds);
			s = mTimeFormatter.format(date);
			
		} catch (Exception e) {
			
		}
		
		return s;
	}
	
	/**
	 * True from sending a request until its uncancelled response has been handled.
	 */
	public boolean isUpdating() {
		return (mUpdateRequest != null);
	}
}
