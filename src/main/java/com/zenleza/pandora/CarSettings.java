/*
 * Singleton that loads and sends the car alarm settings through PostRequest calls and reports each
 * outcome to a CarSettingsDelegate. update fetches the limits once and keeps them, then fetches
 * the settings, copying both into data.CarSettings as well. pushSettings sends new settings. While
 * the server answers that they are still pending, it polls the alarm state every 5 seconds until
 * they are applied or rejected, or until a one-second timer has counted commandLimit seconds. The
 * timer and its count are shared, and each push restarts them.
 */
package com.zenleza.pandora;

import android.os.Handler;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.CarSettingsDelegate;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarSettings  {

	private static CarSettings instance;
	
	/**
	 * Set when update starts; cleared after the settings fetch reports back or the limits fetch
	 * fails.
	 */
	public boolean updating;
	public JSONObject limits;
	public JSONObject settings;
	private Timer timer;
	/**
	 * Seconds counted by the timer since the last push; maxTick is the limit, read once from
	 * RuntimeStorage.commandLimit when the instance is built.
	 */
	private double tick;
	private double maxTick;
	
	static {
		instance = new CarSettings();
	}
	
	public CarSettings() {
		updating = false;
		limits = null;
		settings = null;
		timer = null;
		tick = 0;
		maxTick = RuntimeStorage.commandLimit;
	}	
	
	public static CarSettings getInstance()  {
		return instance;
	}

	private void getLimits(final CarSettingsDelegate delegate)  {
		PostRequest request = new PostRequest("alarm","getsettingslimits") {
			@Override
			protected void onPostExecute(JSONObject result) {	
				boolean success = false;
				try {
					// Only a non-null body with HTTP 200 counts; anything else, or a parse error,
					// fails the update.
					if ((result!=null)&&(statusCode==200)) {
						JSONObject data = result.getJSONObject("data");
						if (data!=null) {
							String text = data.toString();
							// Replaces "&deg;" entities in the limits with a real degree sign
							// before re-parsing.
							JSONObject res = new JSONObject(text.replace("&deg;","\u00B0"));
							CarSettings.this.limits = res;
							// The settings screens this one opens read data.CarSettings.
							com.zenleza.pandora.data.CarSettings.getInstance().limits = res;
							success = true;
						}						
					}
				} catch (JSONException e)  {}	
				if (success) {
					// With limits now set, update takes its settings branch, so the delegate still
					// hears back once, after the settings arrive.
					CarSettings.this.update(delegate);
				} else {
					delegate.updateFinished(false);
					CarSettings.this.updating = false;
				}
			}
		};
		request.execute();
	}
	
	public void update(final CarSettingsDelegate delegate) {
		updating = true;
		// Limits are fetched only while null and then kept for the life of the instance.
		if (limits==null) {
			getLimits(delegate);
		} else {
			PostRequest request = new PostRequest("alarm","getsettings") {
				@Override
				protected void onPostExecute(JSONObject result) {	
					boolean success = false;
					try {
						if ((result!=null)&&(statusCode==200)) {
							JSONObject data = result.getJSONObject("data");
							if (data!=null) {
								CarSettings.this.settings = data;
								com.zenleza.pandora.data.CarSettings.getInstance().settings = data;
								success = true;
							}
						}
					} catch (JSONException e)  {}	
					// The delegate is told before updating is cleared.
					delegate.updateFinished(success);
					CarSettings.this.updating = false;
				}
			};
			request.execute();
		}
	}
	
	public void pushSettings(JSONObject settings, final CarSettingsDelegate delegate) {
		tick = 0;
		// Counts the seconds of the wait toward maxTick.
		if (timer!=null) {
			timer.cancel();
		}
		timer = new Timer();
		// The first run fires at once, so tick is 1 right after the push and gains 1 each second
		// after that.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				tick++;
			}
		}, new Date(), 1000);
		PostRequest request = new PostRequest("alarm","setsettings") {
			@Override
			protected void onPostExecute(JSONObject result) {	
				boolean success = false;
				try {
					if ((result!=null)&&(statusCode==200)) {
						// An int state is checked first. Applied stops the timer and reloads the
						// settings, and update then reports to the delegate. NotApplied stops the
						// timer and falls through to the failure report. Any other value starts
						// polling.
						int state = result.getInt("data");
						if (state==Pandora.SettingsState.Applied) {
							if (CarSettings.this.timer!=null) {
								CarSettings.this.timer.cancel();
								CarSettings.this.timer = null;
							}
							CarSettings.this.update(delegate);
							success = true;
							return;
						} else if (state==Pandora.SettingsState.NotApplied) {
							if (CarSettings.this.timer!=null) {
								CarSettings.this.timer.cancel();
								CarSettings.this.timer = null;
							}
						} else {
							checkGetAlarmStateTimeout(delegate);
							success = true;
							return;
						}																	
					}
				} catch (JSONException e1)  {}	
				// Reached when data is not an int, or after NotApplied. A boolean true means the
				// command was taken and polling starts; false stops the timer. For NotApplied,
				// getBoolean on a number throws, so the failure report follows.
				try {
					if ((result!=null)&&(statusCode==200)) {
						boolean state = result.getBoolean("data");
						if (state) {
							checkGetAlarmStateTimeout(delegate);
							success = true;
							return;
						} else {
							if (CarSettings.this.timer!=null) {
								CarSettings.this.timer.cancel();
								CarSettings.this.timer = null;
							}
						}
					}
				} catch (Exception e2)  {}					
				// Every success path has already returned, so reaching here with success still
				// false reports the failure.
				if (!success) {
					delegate.updateFinished(false);
				}
			}
		};
		@SuppressWarnings("unchecked")
		HashMap<String,String> params = new HashMap();		
		// Each setting is sent as its string form; a key whose value cannot be read is skipped.
		for (Iterator iter = settings.keys(); iter.hasNext();)  {
			try {
				String key = (String) iter.next();
				Object value = settings.get(key);
				params.put(key, value.toString());
			} catch (Exception e) {}				
		}
		request.execute(params);
	}
	
	/**
	 * Polls the alarm state for the settings command. Applied stops the timer and reloads the
	 * settings, and NotApplied stops it and reports failure. Any other state, a non-200 reply or a
	 * parse error checks the timeout and polls again.
	 */
	private void repeatGetAlarmState(final CarSettingsDelegate delegate) {
		PostRequest request = new PostRequest("alarm","getstate") {
			@Override
			protected void onPostExecute(JSONObject result) {	
				try {
		    		if ((result!=null)&&(statusCode==200)) {		    			
		    			int state = result.getInt("data");
		    			if (state==Pandora.SettingsState.Applied) {
		    				if (CarSettings.this.timer!=null) {
		    					CarSettings.this.timer.cancel();
		    					CarSettings.this.timer = null;
		    				}
		    				CarSettings.this.update(delegate);
		    				return; 
		    			} else if (state==Pandora.SettingsState.NotApplied) {
		    				if (CarSettings.this.timer!=null) {
		    					CarSettings.this.timer.cancel();
		    					CarSettings.this.timer = null;
		    				}
		    				delegate.updateFinished(false);
		    				return; 
		    			} else {			    				
		    				checkGetAlarmStateTimeout(delegate);
		    			}
		    		} else {
		    			checkGetAlarmStateTimeout(delegate);
		    		}		    		
				} catch (JSONException e)  {
					checkGetAlarmStateTimeout(delegate);
				}	    			
			}
		};	
		@SuppressWarnings("unchecked")
		HashMap<String,String> params = new HashMap();
		params.put("param","settings");
		request.execute(params);
	}
	
	private void checkGetAlarmStateTimeout(final CarSettingsDelegate delegate) {
		// With commandLimit 60, polling ends at the first check after the timer has counted 60
		// seconds since the push, and the delegate hears a failure.
		if (tick>=maxTick) {
			if (timer!=null) {
				timer.cancel();
				timer = null;
			}
			delegate.updateFinished(false);
			return; 
		} else {
			// The Handler is bound to the looper of the calling thread, where the next poll runs
			// after 5000 ms.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					repeatGetAlarmState(delegate);				
				}					
			},5000);				
		}
	}	
}
