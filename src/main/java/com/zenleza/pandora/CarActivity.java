/*
 * Shows the car's latest reported status and sends alarm commands (lock, unlock, engine start and
 * stop, tracking) to a remote service, then polls until the outcome is known. Startup and refresh
 * go through __update, which checks whether the alarm system is online. It either polls that state
 * every 5 s under a 1 s tick timer or goes straight to HomeDataSource, whose two chained requests
 * fetch the newest event and hand it to updateFinished. Commands go through executeCommand, and
 * updateAfterCommand then polls the command state the same way before refreshing. The shared
 * timer, tick and maxTick fields bound each wait; loginTimeout ends a wait, and a null timer tells
 * pending polls to stop.
 */
package com.zenleza.pandora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.carsettings.HelpActivity;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.zenleza.pandora.interfaces.PandoraUpdatableActivity;
import com.zenleza.pandora.smartparking.ParkingActivity;
import com.google.android.maps.GeoPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarActivity extends Activity implements PandoraUpdatableActivity {

	/**
	 * Plays short feedback sounds; the four ids below are loaded in onCreate and played only from
	 * executeCommand through playSound.
	 */
	private SoundPool soundPool;
	private int unlockSoundId;
	private int lockSoundId;
	private int engineStartSoundId;
	private int engineStopSoundId;
	
	private HomeDataSource dataSource;
	/**
	 * Seconds elapsed in the current wait, reset to 0 when a wait starts; the Timer thread
	 * increments it while the UI thread reads it, hence volatile.
	 */
	private volatile double tick;
	/**
	 * Limit for tick, taken from RuntimeStorage.wakeupLimit or commandLimit; since the timer fires
	 * every 1000 ms it counts seconds.
	 */
	private double maxTick;
	/**
	 * Non-null only while a wait is in progress; the polling callbacks check it to decide whether
	 * to keep polling.
	 */
	private Timer timer;
	/**
	 * Last value from an "online" getstate request; updateFinished marks the car view outdated
	 * unless it equals Pandora.AlarmState.Online.
	 */
	private int alarmState;
	/**
	 * Last reported b_tracking flag; it decides whether the tracking button sends disable or
	 * enable.
	 */
	private boolean trackingCondition;
	/**
	 * Set by updateFinished and decides which of the start and stop buttons is visible.
	 */
	private boolean engineCondition;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		// Hardware volume keys then adjust the music stream, the same stream the SoundPool plays
		// on and whose level playSound scales by.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		
    	// Allows up to 10 simultaneous streams; each load returns its id at once while decoding
    	// continues in the background.
    	soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    	unlockSoundId = soundPool.load(this, R.raw.unlock, 1);
    	lockSoundId = soundPool.load(this, R.raw.lock, 1);
    	engineStartSoundId = soundPool.load(this, R.raw.engine_on, 1);
    	engineStopSoundId = soundPool.load(this, R.raw.engine_off, 1);   
		
    	
		final RelativeLayout buttonsHolder = (RelativeLayout) this.findViewById(R.id.buttonsHolder);
		
        final Button unlockButton = (Button) buttonsHolder.findViewById(R.id.unlockButton);
        unlockButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				unlockButtonAction();
			}
		});
        
        final Button lockButton = (Button) buttonsHolder.findViewById(R.id.lockButton);
        lockButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				lockButtonAction();					
			}
		});
        final Button parkingButton = (Button) buttonsHolder.findViewById(R.id.parkingButton);
        parkingButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				parkingButtonAction();					
			}
		});
        final Button trackingButton = (Button) buttonsHolder.findViewById(R.id.trackingButton);
        trackingButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				trackingButtonAction();					
			}
		});
        
        final Button startButton = (Button) buttonsHolder.findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				engineButtonAction(Pandora.START_ACTION);					
			}
		});
        
        final Button stopButton = (Button) buttonsHolder.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				engineButtonAction(Pandora.STOP_ACTION);					
			}
		});
        
        // The globe button may be absent from the layout, hence the null check; it opens the map
        // only when the current record has a nonzero position.
        final Button mapButton = (Button) this.findViewById(R.id.globeButton);
        if (mapButton != null) {
	        mapButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					GeoPoint geoPoint = dataSource.getLocation();
					if (geoPoint == null) {
						Toast toast = Toast.makeText(CarActivity.this, getString(R.string.toast_no_location), Toast.LENGTH_SHORT);
						toast.show();
					} else {
						Intent mapActivityIntent = new Intent(CarActivity.this, CarMapActivity.class);
						// Coordinates travel as integer micro-degrees, the E6 form GeoPoint uses.
						mapActivityIntent.putExtra("lonE6", geoPoint.getLongitudeE6());
						mapActivityIntent.putExtra("latE6", geoPoint.getLatitudeE6());
						startActivity(mapActivityIntent);
					}
				}
			});
        }
        
        // The listeners above read dataSource only when clicked, so creating it after they are set
        // is enough.
        dataSource = new HomeDataSource();
        
        // A missing or unreadable saved state counts as none: the exception is swallowed and the
        // views stay hidden until fresh status arrives.
        JSONObject lastState = null;
        try {
        	lastState = SettingsStorage.getInstance().getObject(this, "lastState");
        } catch (Exception e) {
        	
        }
               
        final CarView carView = (CarView) this.findViewById(R.id.carView);
        if (lastState != null) {
        	carView.setVisibility(View.VISIBLE);
        	buttonsHolder.setVisibility(View.VISIBLE);
        	mapButton.setVisibility(View.VISIBLE);
        	carView.setStatus(lastState);
        } else {
        	carView.setVisibility(View.INVISIBLE);
        	buttonsHolder.setVisibility(View.INVISIBLE);
        	mapButton.setVisibility(View.INVISIBLE);
        }
        
        carView.invalidate();
                
        updateAfterLogin();
        
        // Help appears once: the flag is saved before HelpActivity starts, so the next launch
        // skips it.
        if (!SettingsStorage.getInstance().wasFirstRun(this)) {
        	//show help
        	SettingsStorage.getInstance().saveBoolean(this, "wasFirstRun", true);
        	Intent intent = new Intent(this, HelpActivity.class);
        	this.startActivity(intent);
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Settings and logout are announced as broadcasts with custom actions rather than handled
	    // here; refresh reloads without waiting for wake-up.
	    switch (item.getItemId()) {
	    case R.id.settingsItem:
	        Intent i = new Intent();
	        i.setAction("com.zenleza.pandora.Settings");
	        sendBroadcast(i);
	        return true;
	    case R.id.logoutItem:
	        Intent iLogout = new Intent();
	        iLogout.setAction("com.zenleza.pandora.Logout");
	        sendBroadcast(iLogout);
	        return true;
	    case R.id.refreshItem:
	        update();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void update() {
		__update(false);
	}
	
	
	/**
	 * Receives the newest event record, or null, from HomeDataSource and updates the car view,
	 * buttons and indicators; it hides the progress bar on every path.
	 */
	private void updateFinished(JSONObject values) {
		CarView carView = (CarView) this.findViewById(R.id.carView);
		RelativeLayout buttonsHolder = (RelativeLayout) this.findViewById(R.id.buttonsHolder);

		boolean ok = false;

		if (values != null) {
			try {

				// The status is applied before the keys below are read, so if one is missing the
				// view still shows the new record, but the fallback below marks it outdated.
				carView.setStatus(values);
				
				// The engine counts as running when engine_cond or b_autostart_init is 1; for
				// example, engine_cond 0 with b_autostart_init 1 shows the stop button. A
				// main_status of 5 overrides both.
				engineCondition = values.getInt("engine_cond") == 1
						|| values.getInt("b_autostart_init") == 1;
				
				if (values.getInt("main_status") == 5) {
					engineCondition = false;
				}					
				
				if (engineCondition) {
					buttonsHolder.findViewById(R.id.startButton)
							.setVisibility(View.INVISIBLE);
					buttonsHolder.findViewById(R.id.stopButton)
							.setVisibility(View.VISIBLE);
				} else {
					buttonsHolder.findViewById(R.id.startButton)
							.setVisibility(View.VISIBLE);
					buttonsHolder.findViewById(R.id.stopButton)
							.setVisibility(View.INVISIBLE);
				}
				
				trackingCondition = values.getInt("b_tracking") == 1;
				
				ImageView trackingOnIndicator = (ImageView) buttonsHolder.findViewById(R.id.trackingOnIndicator);
				
				if (trackingCondition) {					
					trackingOnIndicator.setVisibility(View.VISIBLE);
				} else {
					trackingOnIndicator.setVisibility(View.INVISIBLE);
				}
								
				buttonsHolder.setVisibility(View.VISIBLE);
				carView.setVisibility(View.VISIBLE);
				Button mapButton = (Button) this.findViewById(R.id.globeButton);
				mapButton.setVisibility(View.VISIBLE);
				// Freshness is judged from alarmState as it stands when this runs; the getstate
				// reply from __update may or may not have arrived yet.
				if (alarmState == Pandora.AlarmState.Online) {
					carView.setOutdated(false);
				} else {
					carView.setOutdated(true);
				}
				ok = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Null input or a missing key lands here: visibility falls back to whether a saved state
		// exists, and whatever is shown is marked outdated.
		if (!ok) {
			Toast toast = Toast.makeText(CarActivity.this, getString(R.string.toast_unable_get_car_status), Toast.LENGTH_SHORT);
			toast.show();
			Button mapButton = (Button) this.findViewById(R.id.globeButton);
			JSONObject lastState = null;
	        try {
	        	lastState = SettingsStorage.getInstance().getObject(this, "lastState");
	        } catch (Exception e) {
	        	
	        }
	        if (lastState == null) {
	        	carView.setVisibility(View.INVISIBLE);
				buttonsHolder.setVisibility(View.INVISIBLE);
				mapButton.setVisibility(View.INVISIBLE);
	        } else {
	        	carView.setVisibility(View.VISIBLE);
				buttonsHolder.setVisibility(View.VISIBLE);
				mapButton.setVisibility(View.VISIBLE);
	        }	        
			carView.setOutdated(true);
		}
		carView.invalidate();		
		
		ProgressBar progressBar = (ProgressBar) this
				.findViewById(R.id.homeProgressBar);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	
	
	/**
	 * With waitForAlarmState true, which only updateAfterLogin passes, it polls until the system
	 * reports Online or Offline within wakeupLimit seconds before loading events; otherwise it
	 * loads events at once.
	 */
	private void __update(boolean waitForAlarmState) {
		ProgressBar progressBar = (ProgressBar) this
				.findViewById(R.id.homeProgressBar);
		progressBar.setVisibility(View.VISIBLE);

		JSONObject lastState = null;
        try {
        	lastState = SettingsStorage.getInstance().getObject(this, "lastState");
        } catch (Exception e) {
        	
        }       
               
        CarView carView = (CarView) this.findViewById(R.id.carView);
        RelativeLayout buttonsHolder = (RelativeLayout) this.findViewById(R.id.buttonsHolder);
        Button mapButton = (Button) this.findViewById(R.id.globeButton);
        
        if (lastState != null) {
        	carView.setVisibility(View.VISIBLE);
        	buttonsHolder.setVisibility(View.VISIBLE);
        	mapButton.setVisibility(View.VISIBLE);
        } else {
        	carView.setVisibility(View.INVISIBLE);
        	buttonsHolder.setVisibility(View.INVISIBLE);
        	mapButton.setVisibility(View.INVISIBLE);
        }
        
		// Runs alongside whichever path follows and only sets alarmState; it does not gate the
		// data load.
		getAlarmState();
		if (waitForAlarmState && RuntimeStorage.autowakeup) {			
			maxTick = RuntimeStorage.wakeupLimit;
			tick = 0;
			
			// Cancels an earlier wait's timer so two timers do not both advance tick.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();			
			timer.schedule(new TimerTask() {				
				@Override
				public void run() {
					// Runs on the Timer thread once per second, so loginTimeout, which touches
					// views, is posted through runOnUiThread.
					tick++;
					if (tick >= maxTick) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								loginTimeout();
							}
						});
					}
				}
			}, new Date(), 1000);
			repeatGetAlarmState();
		} else {		
			dataSource.update();
		}
	}
	
	/**
	 * Polls the "command" getstate. An executed command ends the wait and reloads events; a
	 * command not executed ends it and shows the reason. Any other state, a failed request or bad
	 * JSON schedules another poll through checkGetAlarmStateTimeout(false).
	 */
	private void repeatGetAlarmStateForCommand() {
		PostRequest getAlarmStateRequest = new PostRequest("alarm", "getstate") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result != null && statusCode == 200) {
						// Command polling never changes the alarmState that updateFinished reads.
						int commandState = result.getInt("data");
						if (commandState == Pandora.CommandState.CommandExecuted) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
							dataSource.update();
						} else if (commandState == Pandora.CommandState.CommandNotExecuted) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
							// checkMessage may return null, in which case a generic message is
							// shown.
							String message = Pandora.checkMessage(result.getString("msg"));
							if (message == null) {
								message = getString(R.string.toast_unable_run_command);
							}									
							Toast toast = Toast.makeText(CarActivity.this, message, Toast.LENGTH_SHORT);
							toast.show();
							ProgressBar progressBar = (ProgressBar) CarActivity.this.findViewById(R.id.homeProgressBar);
							progressBar.setVisibility(View.INVISIBLE);
						} else {
							checkGetAlarmStateTimeout(false);
						}
					} else {
						checkGetAlarmStateTimeout(false);
					}
				} catch (JSONException e) {
					checkGetAlarmStateTimeout(false);
				}
			}
		};
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("param", "command");		
		getAlarmStateRequest.execute(parameters);		
	}
	
	/**
	 * Called only after setcommand is accepted; it starts a fresh commandLimit-second wait and
	 * then the first command-state poll.
	 */
	private void updateAfterCommand() {		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}		
		maxTick = RuntimeStorage.commandLimit;
		tick = 0;		
		timer = new Timer();			
		timer.schedule(new TimerTask() {				
			@Override
			public void run() {
				tick++;
				if (tick >= maxTick) {
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							loginTimeout();							
						}
					});
				}
			}
		}, new Date(), 1000);
		repeatGetAlarmStateForCommand();
	}
	
	/**
	 * Polls again 5 s later until the 1 s timer has pushed tick up to maxTick. For example, a
	 * limit of 60 allows about 12 polls. online picks the "online" poll or the "command" poll.
	 * Once the wait has ended or the activity is destroyed (timer null), polling stops.
	 */
	private void checkGetAlarmStateTimeout(final boolean online) {
		if (timer == null) {
			return;
		}
		if (tick >= maxTick) {
			loginTimeout();
		} else {
			// The Handler binds to the thread running this callback and posts the next poll there
			// after 5000 ms.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					if (online) {
						repeatGetAlarmState();
					} else {
						repeatGetAlarmStateForCommand();
					}
				}
			}, 5000);
		}
	}
	
	/**
	 * Wake-up poll. Online ends the wait and loads events; Offline ends it and runs update(),
	 * which loads stored data without waiting, and shows the error. Other states or failures
	 * retry.
	 */
	private void repeatGetAlarmState() {
		PostRequest getAlarmStateRequest = new PostRequest("alarm", "getstate") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result != null && statusCode == 200) {
						alarmState = result.getInt("data");
						if (alarmState == Pandora.AlarmState.Online) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
							dataSource.update();
						} else if (alarmState == Pandora.AlarmState.Offline) {
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
							update();
							String message = Pandora.checkMessage(result.getString("msg"));
							if (message == null) {
								message = getString(R.string.toast_unable_to_connect_system);
							}									
							Toast toast = Toast.makeText(CarActivity.this, message, Toast.LENGTH_SHORT);
							toast.show();
							ProgressBar progressBar = (ProgressBar) CarActivity.this.findViewById(R.id.homeProgressBar);
							progressBar.setVisibility(View.INVISIBLE);
						} else {
							checkGetAlarmStateTimeout(true);
						}
					} else {
						checkGetAlarmStateTimeout(true);
					}
				} catch (JSONException e) {
					checkGetAlarmStateTimeout(true);
				}
			}
		};
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("param", "online");		
		getAlarmStateRequest.execute(parameters);
	}
	
	/**
	 * One-shot online check whose only effect is setting alarmState; a failure or bad JSON counts
	 * as Offline, so updateFinished will mark the data outdated.
	 */
	private void getAlarmState() {
		PostRequest getAlarmStateRequest = new PostRequest("alarm", "getstate") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result != null && statusCode == 200) {
						alarmState = result.getInt("data");
					} else {
						alarmState = Pandora.AlarmState.Offline;
					}
				} catch (JSONException e) {
					alarmState = Pandora.AlarmState.Offline;
				}
			}
		};
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("param", "online");		
		getAlarmStateRequest.execute(parameters);		
	}
	
	/**
	 * Warns when few wake-up SMS remain, then starts the first waiting refresh; the dialog does
	 * not block, so the refresh begins while it is on screen.
	 */
	private void updateAfterLogin() {
		int smsNum = RuntimeStorage.wakeupsms;

		// alert about wakeups left
		if (smsNum <= Pandora.WAKEUPLEFT_MIN) {
			// Shown only while the stored showWakeupLeft preference is true.
			if (SettingsStorage.getInstance().getBoolean(this, "showWakeupLeft")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						String.format(getString(R.string.wakeup_left_alert),
								smsNum)).setCancelable(true).setPositiveButton(
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent browserIntent = new Intent(
										"android.intent.action.VIEW",
										Uri.parse("http://shop.example"));
								startActivity(browserIntent);
							}
						}).setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		__update(true);
	}
	
	/**
	 * Ends a wait that ran out of time: it stops the timer, hides the progress bar and shows the
	 * car flagged outdated, even if no record was ever loaded.
	 */
	private void loginTimeout() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		// Leaves tick at a large value. With timer null, any poll still pending stops at its next
		// checkGetAlarmStateTimeout call.
		tick = Pandora.TimeIntervalSince1970;		
		ProgressBar progressBar = (ProgressBar) this
				.findViewById(R.id.homeProgressBar);
		progressBar.setVisibility(View.INVISIBLE);
		
		CarView carView = (CarView) this.findViewById(R.id.carView);
		carView.setOutdated(true);
        carView.setVisibility(View.VISIBLE);
        RelativeLayout buttonsHolder = (RelativeLayout) this.findViewById(R.id.buttonsHolder);
        buttonsHolder.setVisibility(View.VISIBLE);
        Button mapButton = (Button) this.findViewById(R.id.globeButton);
		mapButton.setVisibility(View.VISIBLE);
		
		Toast toast = Toast.makeText(this, getString(R.string.toast_timeout), Toast.LENGTH_SHORT);
		toast.show();
		
		carView.invalidate();		
	}
	
	/**
	 * Stops the tick timer so it cannot post loginTimeout after the activity is destroyed, and
	 * releases the sounds.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		soundPool.release();
	}
	
	/**
	 * Fetches the newest event in two chained requests and keeps the last record read successfully
	 * in values; every path ends in updateFinished.
	 */
	private class HomeDataSource {
		/**
		 * Null until the first successful getevents reply; after that, a failed refresh reuses the
		 * previous record.
		 */
		private JSONObject values = null;
		
		public void update() {
			// The first step asks for one index entry starting at 1 to learn the newest event's
			// id.
			PostRequest getEventsRequest = new PostRequest("events", "geteventsindex") {
				@Override
				protected void onPostExecute(JSONObject result) {						
					boolean ok = false;
					if (result != null) {
						try {
							if (statusCode == 200) {
								JSONArray events = result.getJSONArray("data");
								// An empty data array throws JSONException here, which leaves ok
								// false.
								JSONObject v = (JSONObject) events.get(0);
								if (v != null) {
									int eventId = v.getInt("id");			
									getEventInfo(eventId);									
									ok = true; 
								}
							}
						} catch (JSONException e) {		
							//nothing to do
						}
					}
					// On failure the previous record, or null, is rendered; on success
					// getEventInfo calls updateFinished itself.
					if (!ok) {
						updateFinished(values);	
					}
				}				
			};
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("start", "1");
			parameters.put("count", "1");
			getEventsRequest.execute(parameters);
		}
	
		
		private void getEventInfo(int eventId) {
			PostRequest getEventsRequest = new PostRequest("events", "getevents") {
				@Override
				protected void onPostExecute(JSONObject result) {
					try {
						if (result != null && statusCode == 200) {
							JSONArray events = result.getJSONArray("data");
							JSONObject v = (JSONObject) events.get(0);	
							if (v != null) {
								// Saved as "lastState" so the next launch can show the views
								// before any reply arrives.
								values = v;
								SettingsStorage.getInstance().saveObject(CarActivity.this, "lastState", values);																	
							}
						}
					} catch (JSONException e) {
						//nothing to do
					}
					updateFinished(values);
				}
			};
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("ids", Integer.toString(eventId));		
			getEventsRequest.execute(parameters);
		}
		
		/**
		 * Reads "x" as latitude and "y" as longitude and scales them to micro-degrees; for
		 * example, 55.75 becomes 55750000. It returns null when no record is loaded (the
		 * NullPointerException is caught), when a key is missing, or when either coordinate is
		 * exactly 0.
		 */
		public GeoPoint getLocation() {
			GeoPoint geoPoint = null;
			try {
				double latitude = values.getDouble("x");
				double longitude = values.getDouble("y");
				if (latitude != 0 && longitude != 0) {
					geoPoint = new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000));
				}
			} catch (Exception e) {
				
			}			
			return geoPoint;
		}
	}
	
	/**
	 * Only START_ACTION and STOP_ACTION map to commands; any other value does nothing.
	 */
	private void engineButtonAction(int command) {
		if (command == Pandora.START_ACTION) {
			executeCommand(Pandora.Command.ENGINE_START);
		} else if (command == Pandora.STOP_ACTION) {
			executeCommand(Pandora.Command.ENGINE_STOP);
		}
	}
	
	/**
	 * Sends the command. If it is accepted, it may play the command's sound and then starts the
	 * command-state poll. On rejection, a non-200 reply or bad JSON, it shows an error and hides
	 * the progress bar.
	 */
	private void executeCommand(final int command) {
		final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.homeProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		PostRequest setCommandRequest = new PostRequest("alarm", "setcommand") {
			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result != null && statusCode == 200) {
						// A data value of true only starts updateAfterCommand; whether the command
						// was carried out is learned from the polling that follows.
						if (result.getBoolean("data") == true) {	
							if (SettingsStorage.getInstance().getBoolean(
									CarActivity.this, "sounds")) {
								// The tracking commands have no sound here.
								if (command == Pandora.Command.DISABLE_SECURE) {
									playSound(unlockSoundId);
								} else if (command == Pandora.Command.ENABLE_SECURE) {
									playSound(lockSoundId);
								} else if (command == Pandora.Command.ENGINE_START) {
									playSound(engineStartSoundId);
								} else if (command == Pandora.Command.ENGINE_STOP) {
									playSound(engineStopSoundId);
								}
							}							
							updateAfterCommand();
						} else {
							String message = Pandora.checkMessage(result.getString("msg"));
							if (message == null) {
								message = getString(R.string.toast_unable_run_command);
							}									
							Toast toast = Toast.makeText(CarActivity.this, message, Toast.LENGTH_SHORT);
							toast.show();
							progressBar.setVisibility(View.INVISIBLE);								
						}						
					} else {
						Toast toast = Toast.makeText(CarActivity.this, getString(R.string.toast_unable_run_command), Toast.LENGTH_SHORT);
						toast.show();
						progressBar.setVisibility(View.INVISIBLE);
					}
				} catch (JSONException e) {
					String message = getString(R.string.toast_unable_run_command);
					Toast toast = Toast.makeText(CarActivity.this, message, Toast.LENGTH_SHORT);
					toast.show();
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("command", Integer.toString(command));		
		setCommandRequest.execute(parameters);
	}
	
	
	private void unlockButtonAction() {
		executeCommand(Pandora.Command.DISABLE_SECURE);
	}
	
	private void lockButtonAction() {
		executeCommand(Pandora.Command.ENABLE_SECURE);
	}
	
	/**
	 * Opens smart parking. Position and date extras are added only when the car view holds fresh
	 * data and autoSmartParking is on. If a key is missing, extras added before it stay and the
	 * activity still opens.
	 */
	private void parkingButtonAction() {		
	    Intent intent = new Intent(this, ParkingActivity.class);
	    CarView carView = (CarView) this.findViewById(R.id.carView);
	    if (!carView.isOutdated() && SettingsStorage.getInstance().getBoolean(this, "autoSmartParking")) {
			try {
				JSONObject status = carView.getStatus();
				intent.putExtra("lat", status.getDouble("x"));
				intent.putExtra("lon", status.getDouble("y"));
				intent.putExtra("interval", status.getDouble("date"));
			} catch (JSONException e) {
				e.printStackTrace();
			}							
	    } 
	    this.startActivity(intent);		
	}
	
	/**
	 * Toggles from the last reported b_tracking; before any status arrives trackingCondition is
	 * false, so the first press enables tracking.
	 */
	private void trackingButtonAction() {
		if (trackingCondition) {
			executeCommand(Pandora.Command.TRACKING_DISABLE);
		} else {
			executeCommand(Pandora.Command.TRACKING_ENABLE);
		}
		
	}
	
	/**
	 * Scales playback to the current music volume; for example, a volume of 7 out of 15 gives
	 * about 0.47 on both channels. The sound plays at priority 1, without looping, at normal rate.
	 */
	private void playSound(int soundId) {
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float rate = actualVolume / maxVolume;
		soundPool.play(soundId, rate, rate, 1, 0, 1f);
	}
}
