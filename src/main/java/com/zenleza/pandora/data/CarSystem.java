/*
 * Keeps an in-memory view of one car alarm system in step with a remote service through
 * PostRequest calls. Results go to a listener, and an Activity is used for toasts and storage;
 * both are held by weak reference. update either fetches the newest event (its index, then its
 * details) or, when auto-wakeup is on, polls the online state under a one-second tick timer until
 * mTick reaches mMaxTick. updateFinished derives the engine, tracking, heater and security flags
 * and starts a five-second repeating state check. executeCommand, connect and disconnect change
 * the alarm and then poll with the same tick scheme, while loginTimeout, logout and destroy end
 * the timers.
 */
package com.zenleza.pandora.data;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.Toast;

import com.zenleza.pandora.R;
import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks reach no one until setListener is given a listener, and every call site skips them
 * once the listener is unset or collected.
 */
public class CarSystem {
    /**
     * updateFinished receives the current state and the flag passed to the private updateFinished,
     * and every call in this class passes false.
     */
    public interface CarSystemListener {
        void updateFinished(JSONObject object, boolean isCurrentStatus);
        void loginTimeout();
        void updateIndicator();
        void hideProgressBar();
        void repeatStateChecked();
        void updateAlarmStateButton();
        void playSoundForCommand(int command);
        void connectFinished(boolean result);
        void disconnectFinished();
    }

    /**
     * A weak reference lets the Activity be collected while this object lives, so each use checks
     * both the reference and its referent for null.
     */
    private WeakReference<Activity> mContextRef;
    /**
     * Last known state. The constructor loads it from settings, getEventInfo replaces it with
     * event details and repeatStateCheck with the bits object. It may stay null until the first
     * success.
     */
    private JSONObject mCurrentState;
    private WeakReference<CarSystemListener> mListener;
    /**
     * Last online value from the service, compared with the AlarmState constants; executeCommand
     * sends commands only while it equals Online.
     */
    private int mAlarmState;
    /**
     * Tick timer of the current wait (wakeup or command). Non-null means a wait is in progress;
     * mLoginTimeout and checkGetAlarmStateTimeout test this before acting.
     */
    private Timer mTimer;
    /**
     * Five-second repeating state check. Each start site cancels any earlier one first, except the
     * success path of updateFinished, which starts one only when none exists.
     */
    private Timer mCheckTimer;
    /**
     * The timers add 1 to mTick once a second, starting at once. With a limit of 30, mTick is 1 at
     * 0 s and reaches 30 at about 29 s, when the timer stops and hands loginTimeout to the main
     * thread.
     */
    private volatile double mTick;
    /**
     * Tick limit, taken from wakeupLimit in update and connect and from commandLimit in
     * updateAfterCommand.
     */
    private double mMaxTick;
    /**
     * Timer tasks post mLoginTimeout through this handler, so loginTimeout runs on the main looper
     * rather than on the timer's own thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One runnable serves the tick timers of update, connect and updateAfterCommand.
     */
    private final Runnable mLoginTimeout = new Runnable() {
        @Override
        public void run() {
            // The wait may have ended while this was queued.
            if (mTimer != null) {
                loginTimeout();
            }
        }
    };
    /**
     * Derived from mCurrentState in updateFinished and repeatStateCheck. When a key is missing,
     * the flags set before it keep their new values and the rest keep their old ones.
     */
    private boolean mEngineCondition;
    private boolean mTrackingCondition;
    private boolean mHeaterCondition;
    private boolean mActiveSecurityCondition;
    /**
     * Guard against overlapping actions. update, connect and disconnect clear it when they start;
     * updateFinished, loginTimeout, a failed connect and the disconnect reply set it again.
     */
    private boolean mConnectActionsAllowed;
    /**
     * Cleared by logout; nothing in this class sets it to true.
     */
    public boolean isLoaded;

    /**
     * Restoring the last saved state gives getCurrentState and getLocation data before the first
     * reply; any storage failure leaves mCurrentState null.
     */
    public CarSystem(Activity context) {
        mContextRef = new WeakReference<>(context);
        try {
            mCurrentState = SettingsStorage.getObject(context, "lastState");
        } catch (Exception  e) {
        }
        // Connect and disconnect are allowed until an update starts.
        mConnectActionsAllowed = true;
    }

    /**
     * A null listener clears and drops the old reference, which silences all callbacks; a non-null
     * one replaces it.
     */
    public void setListener(CarSystemListener listener) {
        if (listener != null) {
            mListener = new WeakReference<>(listener);
        } else if (mListener != null) {
            mListener.clear();
            mListener = null;
        }
    }

    /**
     * With a null context, toasts and saving of the last state are skipped until a new Activity is
     * set.
     */
    public void setContext(Activity context) {
        if (context != null) {
            mContextRef = new WeakReference<>(context);
        } else if (mContextRef != null) {
            mContextRef.clear();
            mContextRef = null;
        }
    }

    public JSONObject getCurrentState() { return mCurrentState; }
    public boolean getEngineCondition() { return mEngineCondition; }
    public boolean getTrackingCondition() { return mTrackingCondition; }
    public boolean getHeaterCondition() { return mHeaterCondition; }
    public boolean getActiveSecurityCondition() { return mActiveSecurityCondition; }
    public boolean isConnectActionsAllowed() { return mConnectActionsAllowed; }
    /**
     * Marks connect actions busy until updateFinished or loginTimeout runs. With checkAlwaysOnline
     * and autowakeup both on, it starts a fresh tick wait and polls the online state; otherwise it
     * fetches the newest event. Example with wakeupLimit 30: an Online reply at tick 4 cancels the
     * wait and calls update(false), which then takes the event path.
     */
    public void update(boolean checkAlwaysOnline) {
        mConnectActionsAllowed = false;
        if (checkAlwaysOnline && RuntimeStorage.autowakeup) {
            mMaxTick = RuntimeStorage.wakeupLimit;
            mTick = 0;
            // Cancelling first stops the previous wait's task from posting a timeout into the new
            // wait.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            // The task runs on the timer's thread, where only the tick count changes; the timeout
            // itself is handed to the main thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTick ++;
                    if (mTick >= mMaxTick) {
                        cancel();
                        mMainHandler.post(mLoginTimeout);
                    }
                }
            }, new Date(), 1000);
            // The first poll is sent now; checkGetAlarmStateTimeout spaces the later ones.
            repeatGetAlarmState();
        } else {
            // Asks for one event starting at 1; only the first entry's id is used, and
            // getEventInfo fetches its details.
            PostRequest request = new PostRequest("events", "geteventsindex") {
                @Override
                protected void onPostExecute(JSONObject result) {
                    boolean success = false;
                    try {
                        if (result != null && statusCode == 200) {
                            JSONArray data = result.getJSONArray("data");
                            JSONObject index = (JSONObject) data.get(0);
                            if (index != null) {
                                int eventId = index.getInt("id");
                                getEventInfo(eventId);
                                success = true;
                            }
                        }
                    } catch (JSONException ignore) {}

                    // An empty data array makes get(0) throw JSONException, which ends here too.
                    // updateFinished still runs on the previously stored state, so the guard and
                    // the listener are not left waiting.
                    if (!success) {
                        updateFinished(false);
                    }
                }
            };
            HashMap<String, String> post = new HashMap<>();
            post.put("start", "1");
            post.put("count", "1");
            request.execute(post);
        }
    }

    /**
     * Fetches the details of one event id, makes them the current state and saves them under
     * lastState for the next constructor. updateFinished runs whatever the outcome, using the
     * older state if this reply failed.
     */
    private void getEventInfo(int eventId) {
        PostRequest request = new PostRequest("events", "getevents") {
            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    if (result != null && statusCode == 200) {
                        JSONArray data = result.getJSONArray("data");
                        JSONObject info = (JSONObject) data.get(0);
                        if (info != null) {
                            mCurrentState = info;
                            if (mContextRef != null) {
                                Activity context = mContextRef.get();
                                if (context != null) {
                                    SettingsStorage.saveObject(context, "lastState", mCurrentState);
                                }
                            }
                        }
                    }
                } catch (JSONException ignore) {}
                updateFinished(false);
            }
        };
        HashMap<String, String> post = new HashMap<>();
        post.put("ids", Integer.toString(eventId));
        request.execute(post);
    }

    /**
     * Success means every required key parsed. On success it keeps a periodic check running and
     * requests the balance. On failure it restarts the check (only with a state and a login) and
     * shows a toast. The listener is told in both cases.
     */
    private void updateFinished(boolean checkAlwaysOnline) {
        mConnectActionsAllowed = true;
        boolean success = false;
        if (mCurrentState != null) {
            try {
                // The engine counts as running if engine_cond or b_autostart_init is 1, but
                // main_status 5 forces it off, and a missing main_status is ignored by the inner
                // catch. Example: engine_cond 0, b_autostart_init 1, main_status 5 gives false.
                mEngineCondition = mCurrentState.getInt("engine_cond") == 1
                        || mCurrentState.getInt("b_autostart_init") == 1;
                try {
                    if (mCurrentState.getInt("main_status") == 5) {
                        mEngineCondition = false;
                    }
                } catch (Exception e) {
                }
                mTrackingCondition = mCurrentState.getInt("b_tracking") == 1;
                mHeaterCondition = mCurrentState.getInt("b_heater") == 1;
                // active_secure values 1 and 2 both count as active; a missing key throws, so
                // success stays false.
                mActiveSecurityCondition = mCurrentState.getInt("active_secure") == 1 ||
                        mCurrentState.getInt("active_secure") == 2;
                // An existing check timer keeps its schedule; only a missing one is created here.
                if (mCheckTimer == null && RuntimeStorage.login != null) {
                    mCheckTimer = new Timer();
                    mCheckTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            repeatStateCheck();
                        }
                    }, new Date(), 5000);
                }
                success = true;
            } catch (JSONException ignore) {}
        }
        // getBalanceInfo runs only after the state parsed without error.
        if (success) {
            getBalanceInfo();
        } else {
            // The check timer is replaced, not reused, because a cancelled Timer cannot be
            // scheduled again.
            if (mCheckTimer != null) {
                mCheckTimer.cancel();
                mCheckTimer = null;
            }
            if (mContextRef != null) {
                Context context = mContextRef.get();
                if (context != null) {
                    Toast.makeText(context, context.getString(R.string.toast_unable_get_car_status),
                            Toast.LENGTH_SHORT).show();
                }
            }
            // A state that failed to parse is still non-null, so the check restarts and may
            // correct it on a later poll.
            if (mCurrentState != null && RuntimeStorage.login != null) {
                mCheckTimer = new Timer();
                mCheckTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        repeatStateCheck();
                    }
                }, new Date(), 5000);
            }
        }
        if (mListener != null && mListener.get() != null) {
            mListener.get().updateFinished(mCurrentState, checkAlwaysOnline);
        }
    }

    /**
     * Reads x as latitude and y as longitude. It returns null when there is no state, either key
     * is missing, or either coordinate is exactly 0.0. Example: x 55.7, y 0.0 gives null.
     */
    public LatLng getLocation() {
        LatLng geoPoint = null;
        try {
            double lat = mCurrentState.getDouble("x");
            double lng = mCurrentState.getDouble("y");
            if (lat != 0.0 && lng != 0.0) {
                geoPoint = new LatLng(lat, lng);
            }
        } catch (Exception e) {
        }

        return geoPoint;
    }

    public int getAlarmState() {
        return mAlarmState;
    }

    /**
     * Runs on mCheckTimer's thread every five seconds. While logged in, it fetches the state with
     * no parameters, takes online into mAlarmState and bits as the new state, and recomputes the
     * flags the same way updateFinished does. Without a login it stops both timers, which ends the
     * repeats.
     */
    private void repeatStateCheck() {
        if (RuntimeStorage.login != null) {
            PostRequest request = new PostRequest("alarm", "getstate") {
                @Override
                protected void onPostExecute(JSONObject result) {
                    boolean success = false;
                    try {
                        if (result != null && statusCode == 200) {
                            JSONObject data = result.getJSONObject("data");
                            mAlarmState = data.getInt("online");
                            try {
                                // A reply without bits keeps the previous state, so the flags are
                                // recomputed from it.
                                mCurrentState = data.getJSONObject("bits");
                            } catch (Exception e) {
                            }
                            if (mCurrentState != null) {
                                // success is set before the flags are read, so a missing flag key
                                // still counts as a successful poll and leaves mAlarmState as
                                // received.
                                success = true;
                                mEngineCondition = mCurrentState.getInt("engine_cond") == 1
                                        || mCurrentState.getInt("b_autostart_init") == 1;
                                try {
                                    if (mCurrentState.getInt("main_status") == 5) {
                                        mEngineCondition = false;
                                    }
                                } catch (Exception e) {
                                }
                                mTrackingCondition = mCurrentState.getInt("b_tracking") == 1;
                                mHeaterCondition = mCurrentState.getInt("b_heater") == 1;
                                mActiveSecurityCondition = mCurrentState.getInt("active_secure") == 1 ||
                                        mCurrentState.getInt("active_secure") == 2;
                            }
                        }
                    } catch(JSONException ignore) {}
                    // Any failed poll sets mAlarmState to 0, so executeCommand refuses commands
                    // until a later poll succeeds.
                    if (!success) {
                        mAlarmState = Pandora.AlarmState.Offline;
                    }
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().repeatStateChecked();
                    }
                }
            };
            request.execute();
        } else {
            if (mCheckTimer != null) {
                mCheckTimer.cancel();
                mCheckTimer = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * One-off request for the online value, with the same parameter as repeatGetAlarmState but no
     * timer or retry. Any failure sets Offline, and the listener then refreshes the alarm button
     * and the indicator.
     */
    public void loadAlarmState() {
        PostRequest request = new PostRequest("alarm", "getstate") {
            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    if (result != null && statusCode == 200) {
                        mAlarmState = result.getInt("data");
                    } else {
                        mAlarmState = Pandora.AlarmState.Offline;
                    }
                } catch (JSONException e) {
                    mAlarmState = Pandora.AlarmState.Offline;
                }
                if (mListener != null) {
                    CarSystemListener listener = mListener.get();
                    if (listener != null) {
                        listener.updateAlarmStateButton();
                        listener.updateIndicator();
                    }
                }
            }
        };
        HashMap<String, String> post = new HashMap<>();
        post.put("param", "online");
        request.execute(post);
    }

    /**
     * Starts a command wait. It replaces any running wait, takes the limit from commandLimit,
     * restarts mTick and polls the command state until the command is executed, rejected or times
     * out.
     */
    private void updateAfterCommand() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mMaxTick = RuntimeStorage.commandLimit;
        mTick = 0;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTick ++;
                if (mTick >= mMaxTick) {
                    cancel();
                    mMainHandler.post(mLoginTimeout);
                }
            }
        }, new Date(), 1000);
        repeatGetAlarmStateForCommand();
    }

    /**
     * Each retry is posted 5 s after the previous response, while mTick still rises every second.
     * With a limit of 30, that gives roughly six polls before the timeout. new Handler() binds to
     * the looper of the calling thread, so the caller must have one. online picks which poll
     * repeats. Once the wait has ended (mTimer null), polling stops.
     */
    private void checkGetAlarmStateTimeout(final boolean online) {
        if (mTimer == null) {
            return;
        }
        // Calling loginTimeout here sets mTimer to null, so the timeout that the timer task may
        // also have posted does nothing when it runs.
        if (mTick >= mMaxTick) {
            loginTimeout();
        } else {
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
     * Polls the command parameter. CommandExecuted ends the wait and refreshes through
     * update(false). CommandNotExecuted ends the wait, shows the service's message or a default,
     * hides progress and restarts the periodic check. Any other value, a non-200 reply or a parse
     * error schedules another poll.
     */
    private void repeatGetAlarmStateForCommand() {
        PostRequest request = new PostRequest("alarm", "getstate") {
            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    if (result != null && statusCode == 200) {
                        final int value = result.getInt("data");
                        if (value == Pandora.CommandState.CommandExecuted) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            // update(false) clears mConnectActionsAllowed again until
                            // updateFinished runs.
                            update(false);
                        } else if (value == Pandora.CommandState.CommandNotExecuted) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            if (mContextRef != null) {
                                Context context = mContextRef.get();
                                if (context != null) {
                                    // checkMessage may return null, in which case the default text
                                    // is shown.
                                    String message = Pandora.checkMessage(result.getString("msg"));
                                    if (message == null) {
                                        message = context.getString(R.string.toast_unable_run_command);
                                    }
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (mListener != null && mListener.get() != null) {
                                mListener.get().hideProgressBar();
                            }
                            if (mCheckTimer != null) {
                                mCheckTimer.cancel();
                                mCheckTimer = null;
                            }
                            // The check restarts at once, because each schedule starts at the
                            // current time.
                            if (RuntimeStorage.login != null) {
                                mCheckTimer = new Timer();
                                mCheckTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        repeatStateCheck();
                                    }
                                }, new Date(), 5000);
                            }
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
        HashMap<String, String> post = new HashMap<>();
        post.put("param", "command");
        request.execute(post);
    }

    /**
     * Polls the online value. Online ends the wait and refreshes. Offline ends it, refreshes,
     * shows a toast, hides progress and restarts the periodic check. Other values and failures
     * schedule another poll through checkGetAlarmStateTimeout(true). The button and indicator are
     * refreshed after every reply, retries included.
     */
    private void repeatGetAlarmState() {
        PostRequest request = new PostRequest("alarm", "getstate") {
            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    if (result != null && statusCode == 200) {
                        mAlarmState = result.getInt("data");
                        if (mAlarmState == Pandora.AlarmState.Online) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            update(false);
                        } else if (mAlarmState == Pandora.AlarmState.Offline) {
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            // Offline still calls update(false), so event data is fetched even
                            // though the system did not come online.
                            update(false);
                            if (mContextRef != null) {
                                Context context = mContextRef.get();
                                if (context != null) {
                                    String message = Pandora.checkMessage(result.getString("msg"));
                                    if (message == null) {
                                        message = context.getString(R.string.toast_unable_to_connect_system);
                                    }
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (mListener != null) {
                                CarSystemListener listener = mListener.get();
                                if (listener != null) {
                                    listener.hideProgressBar();
                                }
                            }
                            if (mCheckTimer != null) {
                                mCheckTimer.cancel();
                                mCheckTimer = null;
                            }
                            if (RuntimeStorage.login != null) {
                                mCheckTimer = new Timer();
                                mCheckTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        repeatStateCheck();
                                    }
                                }, new Date(), 5000);
                            }
                        } else {
                            checkGetAlarmStateTimeout(true);
                        }
                    } else {
                        checkGetAlarmStateTimeout(true);
                    }
                } catch(JSONException e) {
                    checkGetAlarmStateTimeout(true);
                }
                if (mListener != null) {
                    CarSystemListener listener = mListener.get();
                    if (listener != null) {
                        listener.updateAlarmStateButton();
                        listener.updateIndicator();
                    }
                }
            }
        };
        HashMap<String, String> post = new HashMap<>();
        post.put("param", "online");
        request.execute(post);
    }

    /**
     * Ends a wait on the main thread. It re-enables connect actions, restarts the periodic check
     * when logged in, and tells the listener.
     */
    private void loginTimeout() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // push the tick counter past any limit; with mTimer null, pending state polls stop
        mTick = Pandora.TimeIntervalSince1970;
        mConnectActionsAllowed = true;
        if (mCheckTimer != null) {
            mCheckTimer.cancel();
            mCheckTimer = null;
        }
        // As at the other restart sites, no periodic check runs while logged out.
        if (RuntimeStorage.login != null) {
            mCheckTimer = new Timer();
            mCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    repeatStateCheck();
                }
            }, new Date(), 5000);
        }
        if (mListener != null && mListener.get() != null) {
            mListener.get().loginTimeout();
        }
    }

    /**
     * Sends the command only while mAlarmState is Online; otherwise it just shows a toast. A data
     * value of true plays the listener's sound and starts updateAfterCommand's wait. False, a
     * non-200 reply or a parse error shows a message and hides progress without starting a wait.
     */
    public void executeCommand(final int command) {
        if (mAlarmState != Pandora.AlarmState.Online) {
            if (mContextRef != null) {
                Context context = mContextRef.get();
                if (context != null) {
                    Toast.makeText(context, R.string.commands_online_allowed, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            PostRequest request = new PostRequest("alarm", "setcommand") {
                @Override
                protected void onPostExecute(JSONObject result) {
                    try {
                        if (result != null && statusCode == 200) {
                            // A missing data key throws here and takes the catch branch.
                            final boolean success = result.getBoolean("data");
                            if (success) {
                                if (mListener != null && mListener.get() != null) {
                                    mListener.get().playSoundForCommand(command);
                                }
                                updateAfterCommand();
                            } else {
                                if (mContextRef != null) {
                                    Context context = mContextRef.get();
                                    if (context != null) {
                                        String message = Pandora.checkMessage(result.getString("msg"));
                                        if (message == null) {
                                            message = context.getString(R.string.toast_unable_run_command);
                                        } else {
                                            // Messages from the service may hold HTML, which is
                                            // reduced to plain text; the default string is used as
                                            // it is.
                                            message = Html.fromHtml(message).toString();
                                        }
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                if (mListener != null && mListener.get() != null) {
                                    mListener.get().hideProgressBar();
                                }
                            }
                        } else {
                            if (mContextRef != null) {
                                Context context = mContextRef.get();
                                if (context != null) {
                                    Toast.makeText(context, R.string.toast_unable_run_command, Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (mListener != null && mListener.get() != null) {
                                mListener.get().hideProgressBar();
                            }
                        }
                    } catch (JSONException e) {
                        if (mContextRef != null) {
                            Context context = mContextRef.get();
                            if (context != null) {
                                String message = context.getString(R.string.toast_unable_run_command);
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (mListener != null && mListener.get() != null) {
                            mListener.get().hideProgressBar();
                        }
                    }
                }
            };
            HashMap<String, String> post = new HashMap<>();
            // The command travels as its decimal string, for example 7 becomes "7".
            post.put("command", Integer.toString(command));
            request.execute(post);
        }
    }

    /**
     * Does nothing while another connect, disconnect or update holds the guard. Online refreshes
     * at once, and Connecting starts a tick wait and polls. Anything else is a failure: the guard
     * is released and the service's message or a default is shown. connectFinished reports whether
     * Online or Connecting came back.
     */
    public void connect() {
        if (mConnectActionsAllowed) {
            mConnectActionsAllowed = false;
            // The limit is set before the request, so the Connecting branch's timer counts against
            // wakeupLimit.
            mMaxTick = RuntimeStorage.wakeupLimit;
            PostRequest request = new PostRequest("alarm", "wakeup") {
                @Override
                protected void onPostExecute(JSONObject result) {
                    boolean success = false;
                    String error = null;
                    try {
                        if (result != null && statusCode == 200) {
                            mAlarmState = result.getInt("data");
                            if (mAlarmState == Pandora.AlarmState.Online) {
                                success = true;
                                update(false);
                                if (mListener != null && mListener.get() != null) {
                                    mListener.get().updateAlarmStateButton();
                                }
                            } else if (mAlarmState == Pandora.AlarmState.Connecting) {
                                success = true;
                                // The wait counts toward mMaxTick from 0, as in update.
                                mTick = 0;
                                // The old wait's task is cancelled so only the new timer can post
                                // a timeout.
                                if (mTimer != null) {
                                    mTimer.cancel();
                                }
                                mTimer = new Timer();
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        mTick ++;
                                        if (mTick >= mMaxTick) {
                                            cancel();
                                            mMainHandler.post(mLoginTimeout);
                                        }
                                    }
                                }, new Date(), 1000);
                                repeatGetAlarmState();
                            }
                        }
                        // The message is read only when a reply exists and neither Online nor
                        // Connecting came back; a missing msg key is handled by the catch below.
                        if (!success && result != null) {
                            error = Pandora.checkMessage(result.getString("msg"));
                        }
                    } catch (JSONException e) {
                        checkGetAlarmStateTimeout(false);
                    }
                    if (!success) {
                        mConnectActionsAllowed = true;
                        if (mContextRef != null && mContextRef.get() != null) {
                            Context context = mContextRef.get();
                            if (error == null) {
                                error = context.getString(R.string.toast_unable_to_connect_system);
                            }
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().connectFinished(success);
                    }
                }
            };
            request.execute();
        }
    }

    /**
     * Stops both timers before sending the disconnect command, so no poll or timeout overlaps it.
     * The reply is not inspected: the alarm is marked Offline, the guard is released and the
     * periodic check restarts if a login exists.
     */
    public void disconnect() {
        if (mConnectActionsAllowed) {
            mConnectActionsAllowed = false;
            if (mCheckTimer != null) {
                mCheckTimer.cancel();
                mCheckTimer = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            PostRequest request = new PostRequest("alarm", "setcommand") {
                @Override
                protected void onPostExecute(JSONObject result) {
                    mAlarmState = Pandora.AlarmState.Offline;
                    mConnectActionsAllowed = true;
                    if (RuntimeStorage.login != null) {
                        if (mCheckTimer != null) {
                            mCheckTimer.cancel();
                            mCheckTimer = null;
                        }
                        mCheckTimer = new Timer();
                        mCheckTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                repeatStateCheck();
                            }
                        }, new Date(), 5000);
                    }
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().disconnectFinished();
                    }
                }
            };
            HashMap<String, String> post = new HashMap<>();
            post.put("command", Integer.toString(Pandora.Command.DISCONNECT));
            request.execute(post);
        }
    }

    /**
     * Fetches system data and stores the formatted balance in RuntimeStorage.balance, or the
     * unknown text when the status is not 200. Nothing is stored without a context, and any
     * exception leaves the old balance.
     */
    private void getBalanceInfo() {
        PostRequest request = new PostRequest("alarm", "getsystemdata") {
            @Override
            protected void onPostExecute(JSONObject result) {
                try {
                    Context context = null;
                    if (mContextRef != null) {
                        context = mContextRef.get();
                    }
                    if (context != null) {
                        if (result != null && statusCode == 200) {
                            JSONObject data = result.getJSONObject("data");
                            JSONObject balance = data.getJSONObject("balance");
                            String balanceValue = balance.getString("value");
                            if (balanceValue.getClass().equals(String.class)) {
                                balanceValue = balanceValue.trim();
                                // Formatting uses Locale.US, so the text does not vary with the
                                // device locale.
                                RuntimeStorage.balance = String.format(Locale.US, context.getString(R.string.balance_format), balanceValue);
                            } else {
                                RuntimeStorage.balance = context.getString(R.string.unknown_balance);
                            }
                        } else {
                            RuntimeStorage.balance = context.getString(R.string.unknown_balance);
                        }
                    }
                } catch (Exception ignore) {}
            }
        };
        request.execute();
    }

    /**
     * disconnect sends its command only when the guard allows it, so the cancels below are still
     * needed to stop the timers while an action is running.
     */
    public void logout() {
        isLoaded = false;
        disconnect();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mCheckTimer != null) {
            mCheckTimer.cancel();
            mCheckTimer = null;
        }
    }

    /**
     * The context and listener are dropped first, so the logout that follows shows no toasts and
     * raises no callbacks, including from the disconnect reply.
     */
    public void destroy() {
        setContext(null);
        setListener(null);
        logout();
    }
}
