/*
 * Shows the state of a car held by a shared CarSystem and sends commands to it from on-screen
 * buttons and an options menu. onCreateView reuses the CarSystem kept in RuntimeStorage, or
 * creates one, and registers this fragment as its listener. updateFinished takes a JSON status
 * object and passes it to CarView. It also places a marker on an optional embedded map and
 * refreshes the engine button, option button, online indicator and security badge. onStart replays
 * the last cached state and, only the first time a CarSystem is loaded, runs the post-login check
 * and a full update. Button handlers read CarSystem conditions to choose between paired commands,
 * and SoundPool clips loaded in onCreate are played for lock, unlock and engine commands.
 */
package com.zenleza.pandora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.zenleza.pandora.data.CarSystem;
import com.zenleza.pandora.smartparking.ParkingActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CarFragment extends Fragment implements CarSystem.CarSystemListener {

    /**
     * Engine button modes: updateFinished picks one from the engine condition, and
     * engineButtonAction reads it to choose between the start and stop commands.
     */
    private static final int ENGINE_BUTTON_MODE_START = 1;
    private static final int ENGINE_BUTTON_MODE_STOP = 2;
    /**
     * True only when the inflated layout contains the map container; every map-related step checks
     * it first.
     */
    private boolean mHasMap;
    private SupportMapFragment mMapFragment;
    private ImageButton mOptionButton;
    private ProgressBar mProgressBar;
    /**
     * Set in onCreateOptionsMenu and cleared in onDestroy; while it is null,
     * updateAlarmStateButton does nothing.
     */
    private Menu mMenu;
    private CarView mCarView;
    private CarSystem mSystem;
    /**
     * Starts in START mode, so a tap before any status has arrived sends the engine start command.
     */
    private int mEngineButtonMode = ENGINE_BUTTON_MODE_START;
    /**
     * Sound ids returned by SoundPool.load in onCreate; playSoundForCommand maps command ids to
     * them.
     */
    private int mUnlockSoundId;
    private ImageView mOnlineIndicator;
    private int mLockSoundId;
    private SoundPool mSoundPool;
    private ImageView mOptionOnIndicator;
    private ImageView mActiveSecurityBadge;
    /**
     * Stays null until the async map callback fires; updateLayout and the marker code in
     * updateFinished skip their map work while it is null.
     */
    private GoogleMap mMap;
    /**
     * Holds the single car marker; updateFinished removes it before adding the next one, so
     * markers never pile up.
     */
    private Marker mCarMarker;
    private int mEngineStartSoundId;
    private int mEngineStopSoundId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.fragment_home, container, false);

        // Only some layout variants contain the map container, so the map is optional.
        if (contentView.findViewById(R.id.event_map_fragment) != null) {
            FragmentManager fm = getChildFragmentManager();
            // Reuses a map fragment that the child FragmentManager may have restored, so a second
            // one is added only when none exists.
            mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.event_map_fragment);

            if (mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.event_map_fragment, mMapFragment).commit();
            }
            
            // The map arrives asynchronously; onResume retries this request if the callback has
            // not delivered it yet.
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override  public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap; 
                }});
            
            mHasMap = true;
        }

        mCarView = (CarView) contentView.findViewById(R.id.carView);
        mOnlineIndicator = (ImageView) contentView.findViewById(R.id.onlineIndicator);

        RelativeLayout buttonsHolder = (RelativeLayout) contentView.findViewById(R.id.buttonsHolder);

        mOptionOnIndicator = (ImageView) buttonsHolder.findViewById(R.id.option_indicator);
        mOptionButton = (ImageButton) buttonsHolder.findViewById(R.id.option_button);
        mActiveSecurityBadge = (ImageView) buttonsHolder.findViewById(R.id.active_security_image);

        // Each button only forwards to a private action method; the actions read the current
        // CarSystem state at tap time.
        buttonsHolder.findViewById(R.id.unlock_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unlockButtonAction();
            }
        });
        buttonsHolder.findViewById(R.id.lock_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lockButtonAction();
            }
        });
        buttonsHolder.findViewById(R.id.parking_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parkingButtonAction();
            }
        });
        buttonsHolder.findViewById(R.id.option_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                optionButtonAction();
            }
        });
        buttonsHolder.findViewById(R.id.engine_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                engineButtonAction();
            }
        });

        mProgressBar = (ProgressBar) contentView.findViewById(R.id.homeProgressBar);

        // The CarSystem lives in RuntimeStorage so it outlives this fragment; a new one is made
        // only when none is stored, otherwise its context is pointed at the activity now hosting
        // this fragment.
        mSystem = RuntimeStorage.carSystem;

        if (mSystem == null) {
            mSystem = new CarSystem(getActivity());
            RuntimeStorage.carSystem = mSystem;
        }
        else {
            mSystem.setContext(getActivity());
        }

        // Cleared again in onDestroy.
        mSystem.setListener(this);

        return contentView;
    }

    /**
     * Resizes the map only when a map exists, the layout_car_fragment resource is true and the map
     * is ready. In portrait it fills the parent; in landscape it is also placed to the right of
     * the car view. Any exception, such as from the map fragment having no view yet, makes it
     * return without changing the layout.
     */
    private void updateLayout() {
        boolean layoutCarFragment = getResources().getBoolean(R.bool.layout_car_fragment);

        if (mHasMap && layoutCarFragment) {

            try {
                if (mMap != null) {
                    RelativeLayout.LayoutParams mapLp;

                    int orientation = this.getResources().getConfiguration().orientation;

                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mapLp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    else {
                        mapLp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        mapLp.addRule(RelativeLayout.RIGHT_OF, mCarView.getId());
                    }

                    // The same 4 dp margin is applied on all four sides.
                    int margin = (int) Pandora.convertDpToPixel(4.0f, getActivity());
                    mapLp.setMargins(margin, margin, margin, margin);

                    mMapFragment.getView().setLayoutParams(mapLp);
                }

            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Enables the fragment's options menu and builds a SoundPool with up to 10 simultaneous
     * streams on the music stream. Four clips are loaded with priority 1; SoundPool loads them
     * asynchronously, and onDestroy releases the pool.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        Activity activity = getActivity();
        mUnlockSoundId = mSoundPool.load(activity, R.raw.unlock, 1);
        mLockSoundId = mSoundPool.load(activity, R.raw.lock, 1);
        mEngineStartSoundId = mSoundPool.load(activity, R.raw.engine_on, 1);
        mEngineStopSoundId = mSoundPool.load(activity, R.raw.engine_off, 1);
    }

    /**
     * Repeats the look-up-or-add step from onCreateView once the activity exists, reassigning
     * mMapFragment to whatever the child FragmentManager now holds.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mHasMap) {
            FragmentManager fm = getChildFragmentManager();
            mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.event_map_fragment);

            if (mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.event_map_fragment, mMapFragment).commit();
            }
        }
    }

    /**
     * Shows the cached state right away, marked current only when the alarm state is Online. The
     * isLoaded flag lives on the shared CarSystem, so updateAfterLogin runs once per CarSystem
     * rather than on every start. The progress bar stays visible while connect actions are not
     * allowed, and the menu, indicator, option button and layout are then synced.
     */
    public void onStart() {
        super.onStart();

        JSONObject lastState = mSystem.getCurrentState();

        if (lastState != null) {
            updateFinished(lastState, mSystem.getAlarmState() == Pandora.AlarmState.Online);
        }

        if (!mSystem.isLoaded) {
            mSystem.isLoaded = true;
            updateAfterLogin();
        }

        if (mSystem.isConnectActionsAllowed()) {
            mProgressBar.setVisibility(View.GONE);
        }
        else {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        updateAlarmStateButton();
        updateIndicator();
        updateOptionButton();
        updateLayout();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // mMapFragment is set whenever mHasMap is true, so only the map itself can still be
        // missing here.
        if (mHasMap && mMap == null) {
         mMapFragment.getMapAsync(new OnMapReadyCallback() {
             @Override  public void onMapReady(GoogleMap googleMap) {
                 mMap = googleMap; 
             }});
        }
    }

    /**
     * Detaching the listener stops CarSystem from calling back into a destroyed fragment; the
     * sound pool is released and dropped.
     */
    public void onDestroy() {
        super.onDestroy();
        mSystem.setListener(null);
        mMenu = null;
        mSoundPool.release();
        mSoundPool = null;
    }

    /**
     * The menu reference is kept so that later state changes can toggle the connect and disconnect
     * items, and those items are synced immediately.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        updateAlarmStateButton();
    }

    /**
     * Connect and disconnect items are consumed even when CarSystem does not allow the action, in
     * which case nothing happens. The map item opens CarMapActivity with lat and lon extras, or
     * shows a toast when no location is known. Logout destroys the CarSystem and clears the shared
     * reference, so the next onCreateView builds a fresh one, then broadcasts the Logout action
     * with reset set to true. Any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();

        if (itemId == R.id.connectItem) {
            if (mSystem.isConnectActionsAllowed()) {
                connect();
            }
            result = true;
        }
        else if (itemId == R.id.disconnectItem) {
            if (mSystem.isConnectActionsAllowed()) {
                disconnect();
            }
            result = true;
        }
        else if (itemId == R.id.mapItem) {
            LatLng geoPoint = mSystem.getLocation();
            if (geoPoint == null) {
                Toast.makeText(getActivity(), getString(R.string.toast_no_location), Toast.LENGTH_SHORT).show();
            }
            else {
                Intent mapActivityIntent = new Intent(getActivity(), CarMapActivity.class);
                mapActivityIntent.putExtra("lon", geoPoint.longitude);
                mapActivityIntent.putExtra("lat", geoPoint.latitude);
                startActivity(mapActivityIntent);
            }
            result = true;
        }
        else if (itemId == R.id.logoutItem) {
            mSystem.destroy();
            RuntimeStorage.carSystem = null;
            Intent i = new Intent();
            i.setAction("com.zenleza.pandora.Logout");
            i.putExtra("reset", true);
            getActivity().sendBroadcast(i);
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    /**
     * Shows progress before asking CarSystem to connect; connectFinished hides it only on failure,
     * so on success it stays until updateFinished or hideProgressBar hides it.
     */
    private void connect() {
        mProgressBar.setVisibility(View.VISIBLE);
        mSystem.connect();
    }

    /**
     * The indicator is refreshed even when the fragment is detached; only hiding the progress bar
     * is guarded by isAdded.
     */
    public void connectFinished(boolean ok) {
        updateIndicator();
        if (!ok) {
            if (isAdded()) {
                hideProgressBar();
            }
        }
    }

    private void disconnect() {
        mProgressBar.setVisibility(View.VISIBLE);
        mSystem.disconnect();
    }

    /**
     * Syncs the menu first, then, only while the fragment is attached, shows the offline indicator
     * and marks the car view as not current.
     */
    public void disconnectFinished() {
        updateAlarmStateButton();
        if (isAdded()) {
            mOnlineIndicator.setImageResource(R.drawable.car_indicator_offline);
            hideProgressBar();
            mCarView.setIsCurrentStatus(false);
            mCarView.invalidate();
        }
    }

    /**
     * A null values object means no fresh status arrived. In that case the views stay visible only
     * if a cached state exists, and the car view is always marked outdated. In every attached case
     * the car view is redrawn and the progress bar hidden.
     */
    public void updateFinished(JSONObject values, boolean isCurrentStatus) {
        if (isAdded()) {
            View contentView = getView();
            RelativeLayout buttonsHolder = (RelativeLayout) contentView.findViewById(R.id.buttonsHolder);
            boolean ok = false;

            if (values != null) {

                mCarView.setIsCurrentStatus(isCurrentStatus);
                mCarView.setStatus(values);

                if (mHasMap) {
                    FragmentManager fm = getChildFragmentManager();
                    // The map fragment is fetched again from the child FragmentManager so the code
                    // uses whichever instance is currently attached.
                    mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.event_map_fragment);
                    View mapView = mMapFragment.getView();

                    LatLng geoPoint = null;
                    
                    try {
                        // Latitude is read from "x" and longitude from "y". If either key is
                        // missing or either value is exactly 0, geoPoint stays null; for example x
                        // = 55.7, y = 0 gives no position and a dimmed map.
                        double latitude = values.getDouble("x");
                        double longitude = values.getDouble("y");
                        
                        if (latitude != 0 && longitude != 0) {
                            geoPoint = new LatLng(latitude, longitude);
                        }
                    }
                    catch (Exception e) {
                    }

                    // Dim and disable the map when the position is unknown or for status 11/3
                    try {
                        // If either status key is missing, the whole block is skipped and the map
                        // keeps its previous enabled state and opacity.
                        int mainStatus = values.getInt("main_status");
                        int subStatus = values.getInt("sub_status");

                        if (mainStatus == 11 && subStatus == 3) {
                            mapView.setEnabled(false);
                            // setAlpha only exists from Honeycomb on, so older versions hold the
                            // same opacity with a zero-length AlphaAnimation kept by fillAfter.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                AlphaAnimation animation = new AlphaAnimation(0.6f, 0.6f);
                                animation.setDuration(0);
                                animation.setFillAfter(true);
                                mapView.startAnimation(animation);
                            } else {
                                mapView.setAlpha(0.6f);
                            }
                        }
                        else {
                            if (geoPoint == null) {
                                mapView.setEnabled(false);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    AlphaAnimation animation = new AlphaAnimation(0.6f, 0.6f);
                                    animation.setDuration(0);
                                    animation.setFillAfter(true);
                                    mapView.startAnimation(animation);
                                } else {
                                    mapView.setAlpha(0.6f);
                                }
                            }
                            else {
                                mapView.setEnabled(true);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    AlphaAnimation animation = new AlphaAnimation(1.0f, 1.0f);
                                    animation.setDuration(0);
                                    animation.setFillAfter(true);
                                    mapView.startAnimation(animation);
                                } else {
                                    mapView.setAlpha(1.0f);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }

                    // The marker is drawn only once the map is ready and a usable position was
                    // found.
                    if (mMap != null && geoPoint != null) {

                        // Fallback icon, kept whenever the image key is absent or the lookup below
                        // throws.
                        int resId = R.drawable.map_status_setup2;

                        try {
                            String imageKey = values.getString("image");
                            // The status image key is mapped through RuntimeStorage.statusImages
                            // to a suffix that forms a drawable name such as map_status_<suffix>;
                            // Locale.US keeps the formatting independent of the device locale.
                            String imageName = String.format(Locale.US, "map_status_%1$s", RuntimeStorage.statusImages.get(imageKey));
                            resId = getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());
                        }
                        catch (Exception e) {
                        }

                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(getResources(), resId));

                        if (mCarMarker != null) {
                            mCarMarker.remove();
                        }
                        mCarMarker = mMap.addMarker(new MarkerOptions().position(geoPoint).icon(bitmapDescriptor));
                        // Moves the camera to the car at zoom level 14 on every update that has a
                        // position.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, 14.0f));

                    }
                }

                Button engineButton = (Button) buttonsHolder.findViewById(R.id.engine_button);

                // The button label and mEngineButtonMode are set together, so a tap always sends
                // the command the label shows.
                if (mSystem.getEngineCondition()) {
                    mEngineButtonMode = ENGINE_BUTTON_MODE_STOP;
                    engineButton.setText(R.string.engine_stop);
                }
                else {
                    mEngineButtonMode = ENGINE_BUTTON_MODE_START;
                    engineButton.setText(R.string.engine_start);
                }
                
                updateOptionButton();
                buttonsHolder.setVisibility(View.VISIBLE);
                mCarView.setVisibility(View.VISIBLE);
                updateIndicator();
                updateActiveSecurityStatus();
                
                // The car view counts as up to date only while the alarm state is Online, even
                // when fresh values arrived.
                if (mSystem.getAlarmState() == Pandora.AlarmState.Online) {
                    mCarView.setOutdated(false);
                }
                else {
                    mCarView.setOutdated(true);
                }

                ok = true;
            }

            if (!ok) {
                JSONObject lastState = mSystem.getCurrentState();

                if (lastState == null) {
                    mCarView.setVisibility(View.INVISIBLE);
                    buttonsHolder.setVisibility(View.INVISIBLE);
                }
                else {
                    mCarView.setVisibility(View.VISIBLE);
                    buttonsHolder.setVisibility(View.VISIBLE);
                }

                mCarView.setOutdated(true);
            }
            
            mCarView.invalidate();
            hideProgressBar();
        }
    }

    /**
     * Online shows only Disconnect; any other state shows only Connect. A NullPointerException,
     * such as from a menu lacking either item, is ignored and leaves the items unchanged.
     */
    public void updateAlarmStateButton() {
        try {
            if (mMenu != null) {
                MenuItem connectItem = this.mMenu.findItem(R.id.connectItem);
                MenuItem disconnectItem = this.mMenu.findItem(R.id.disconnectItem);

                if (mSystem.getAlarmState() == Pandora.AlarmState.Online) {
                    connectItem.setVisible(false);
                    disconnectItem.setVisible(true);
                }
                else {
                    connectItem.setVisible(true);
                    disconnectItem.setVisible(false);
                }
            }
        } catch (NullPointerException exception) {
        }
    }

    /**
     * Unlike the callbacks, this has no isAdded check and relies on the indicator view set in
     * onCreateView.
     */
    public void updateIndicator() {
        if (mSystem.getAlarmState() == Pandora.AlarmState.Online) {
            mOnlineIndicator.setImageResource(R.drawable.car_indicator_online);
        }
        else {
            mOnlineIndicator.setImageResource(R.drawable.car_indicator_offline);
        }
    }

    /**
     * Picks the option button icon from the saved mainButtonMode setting. Tracking and heat also
     * show the on-indicator while that feature is active, and the other modes hide it. A value
     * matching no case leaves the button and indicator as they were.
     */
    private void updateOptionButton() {

        int mainButtonMode = SettingsStorage.getInt(getActivity(), "mainButtonMode");

        switch (mainButtonMode) {
            case Pandora.MainButtonMode.NONE: {
                mOptionButton.setImageDrawable(null);
                mOptionOnIndicator.setVisibility(View.GONE);
                break;
            }
            case Pandora.MainButtonMode.TRACKING: {
                mOptionButton.setImageResource(R.drawable.tracking_stateful_button);
                if (mSystem.getTrackingCondition()) {
                    mOptionOnIndicator.setVisibility(View.VISIBLE);
                }
                else {
                    mOptionOnIndicator.setVisibility(View.GONE);
                }
                break;
            }
            case Pandora.MainButtonMode.HEAT: {
                mOptionButton.setImageResource(R.drawable.temp_stateful_button);
                if (mSystem.getHeaterCondition()) {
                    mOptionOnIndicator.setVisibility(View.VISIBLE);
                }
                else {
                    mOptionOnIndicator.setVisibility(View.GONE);
                }
                break;
            }
            case Pandora.MainButtonMode.TIMER_CHANNEL: {
                mOptionButton.setImageResource(R.drawable.channel_stateful_button);
                mOptionOnIndicator.setVisibility(View.GONE);
                break;
            }
            case Pandora.MainButtonMode.TRUNK: {
                mOptionButton.setImageResource(R.drawable.trunk_stateful_button);
                mOptionOnIndicator.setVisibility(View.GONE);
                break;
            }
            case Pandora.MainButtonMode.PANIC: {
                mOptionButton.setImageResource(R.drawable.horn_stateful_button);
                mOptionOnIndicator.setVisibility(View.GONE);
                break;
            }
            case Pandora.MainButtonMode.LIGHT_ROAD: {
                mOptionButton.setImageResource(R.drawable.light_stateful_button);
                mOptionOnIndicator.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * The badge is shown only when the cached state has b_locked equal to 1 and the active
     * security setting is enabled. A missing state or key counts as unlocked and hides it. This
     * uses the same test as lockButtonAction, so the badge matches what the lock button will send.
     */
    private void updateActiveSecurityStatus() {
        
        boolean locked;
        
        try {
            locked = mSystem.getCurrentState().getInt("b_locked") == 1;
        }
        catch (Exception e) {
            locked = false;
        }
        
        if (locked && SettingsStorage.enableActiveSecurityCommand) {
            mActiveSecurityBadge.setVisibility(View.VISIBLE);

            if (mSystem.getActiveSecurityCondition()) {
                mActiveSecurityBadge.setImageResource(R.drawable.active_security_badge);
            }
            else {
                mActiveSecurityBadge.setImageResource(R.drawable.inactive_security_badge);
            }
        }
        else {
            mActiveSecurityBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Shows progress and sets view visibility from whether a cached state exists, but only while
     * attached. The CarSystem calls always run, loading the alarm state before requesting the
     * update.
     */
    private void update(boolean waitForAlarmState) {
        if (isAdded()) {
            View contentView = getView();
            mProgressBar.setVisibility(View.VISIBLE);
            JSONObject lastState = mSystem.getCurrentState();
            RelativeLayout buttonsHolder = (RelativeLayout) contentView.findViewById(R.id.buttonsHolder);

            if (lastState != null) {
                mCarView.setVisibility(View.VISIBLE);
                buttonsHolder.setVisibility(View.VISIBLE);
            }
            else {
                mCarView.setVisibility(View.INVISIBLE);
                buttonsHolder.setVisibility(View.INVISIBLE);
            }
        }
        mSystem.loadAlarmState();
        mSystem.update(waitForAlarmState);
    }

    /**
     * A state confirmed by a repeat check is shown as current; without one, the car view is marked
     * outdated and the indicator shows offline. The menu is synced in both cases.
     */
    public void repeatStateChecked() {

        if (isAdded()) {

            updateIndicator();
            JSONObject currentState = mSystem.getCurrentState();
            boolean ok = false;

            if (currentState != null) {
                updateFinished(currentState, true);
                ok = true;
            }

            if (!ok) {
                mCarView.setOutdated(true);
                mCarView.invalidate();
                mOnlineIndicator.setImageResource(R.drawable.car_indicator_offline);
            }

            updateAlarmStateButton();
        }
    }

    /**
     * Warns once after login when the wakeup SMS count is at or below WAKEUPLEFT_MIN and the
     * showWakeupLeft setting is on. The count is formatted into the message; Yes opens a web page
     * in the browser and No cancels. The dialog does not block, so update(true) runs right away in
     * every case.
     */
    private void updateAfterLogin() {
        int smsNum = RuntimeStorage.wakeupsms;

        if (smsNum <= Pandora.WAKEUPLEFT_MIN) {
            if (SettingsStorage.getBoolean(getActivity(), "showWakeupLeft")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(String.format(getString(R.string.wakeup_left_alert), smsNum))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.vendor.example"));
                                startActivity(browserIntent);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        update(true);
    }

    /**
     * After a login timeout the car view and buttons stay visible but marked outdated, so the last
     * known state can still be read and commands tried.
     */
    public void loginTimeout() {

        if (isAdded()) {
            View contentView = getView();

            hideProgressBar();
            mCarView.setOutdated(true);
            mCarView.setVisibility(View.VISIBLE);

            RelativeLayout buttonsHolder = (RelativeLayout) contentView.findViewById(R.id.buttonsHolder);
            buttonsHolder.setVisibility(View.VISIBLE);

            Toast.makeText(getActivity(), getString(R.string.toast_timeout), Toast.LENGTH_SHORT).show();
            mCarView.invalidate();
            updateAlarmStateButton();
        }
    }

    /**
     * Sends start or stop depending on the mode last set by updateFinished; before any status
     * arrives that is start.
     */
    private void engineButtonAction() {
        if (mEngineButtonMode == ENGINE_BUTTON_MODE_START) {
            mSystem.executeCommand(Pandora.Command.ENGINE_START);
        }
        else if (mEngineButtonMode == ENGINE_BUTTON_MODE_STOP) {
            mSystem.executeCommand(Pandora.Command.ENGINE_STOP);
        }
    }

    /**
     * Plays a clip only while attached and with the sounds setting on; only the unlock, lock,
     * engine start and engine stop commands have clips, and other ids stay silent.
     */
    public void playSoundForCommand(int commandId) {

        if (isAdded() && SettingsStorage.getBoolean(getActivity(), "sounds")) {
            if (commandId == Pandora.Command.DISABLE_SECURE) {
                playSound(mUnlockSoundId);
            }
            else if (commandId == Pandora.Command.ENABLE_SECURE) {
                playSound(mLockSoundId);
            }
            else if (commandId == Pandora.Command.ENGINE_START) {
                playSound(mEngineStartSoundId);
            }
            else if (commandId == Pandora.Command.ENGINE_STOP) {
                playSound(mEngineStopSoundId);
            }
        }
    }
    
    private void unlockButtonAction() {
        mSystem.executeCommand(Pandora.Command.DISABLE_SECURE);
    }
    
    /**
     * When the car is already locked and active security is enabled, the lock button toggles
     * active security from its current condition instead of locking again. Otherwise it sends the
     * plain lock command.
     */
    private void lockButtonAction() {
        
        boolean locked;
        
        try {
            locked = mSystem.getCurrentState().getInt("b_locked") == 1;
        }
        catch (Exception e) {
            locked = false;
        }
        
        if (locked && SettingsStorage.enableActiveSecurityCommand) {
            if (mSystem.getActiveSecurityCondition()) {
                mSystem.executeCommand(Pandora.Command.ACTIVE_SECURE_DISABLE);
            }
            else {
                mSystem.executeCommand(Pandora.Command.ACTIVE_SECURE_ENABLE);
            }
        }
        else {
            mSystem.executeCommand(Pandora.Command.ENABLE_SECURE);
        }
    }
    
    /**
     * Coordinates are passed only when the car view is not outdated and the autoSmartParking
     * setting is on: lat from "x", lon from "y", interval from "date". Extras are put one by one,
     * so if "date" is missing, lat and lon are already set when the JSONException stops the rest.
     * The activity opens in every case.
     */
    private void parkingButtonAction() {

        Intent intent = new Intent(getActivity(), ParkingActivity.class);

        if (!mCarView.isOutdated() && SettingsStorage.getBoolean(getActivity(), "autoSmartParking")) {

            try {
                JSONObject status = mCarView.getStatus();

                if (status != null) {
                    intent.putExtra("lat", status.getDouble("x"));
                    intent.putExtra("lon", status.getDouble("y"));
                    intent.putExtra("interval", status.getDouble("date"));
                }
            } catch (JSONException exception) {
            }
        }

        startActivity(intent);
    }
    
    /**
     * Uses the same mainButtonMode setting as updateOptionButton. Tracking and heat toggle based
     * on their current condition, the other modes send one fixed command each, and NONE or an
     * unknown value sends nothing.
     */
    private void optionButtonAction() {

        int mainButtonMode = SettingsStorage.getInt(getActivity(), "mainButtonMode");

        switch (mainButtonMode) {
            case Pandora.MainButtonMode.NONE: {

                break;
            }
            case Pandora.MainButtonMode.TRACKING: {
                if (mSystem.getTrackingCondition()) {
                    mSystem.executeCommand(Pandora.Command.TRACKING_DISABLE);
                } else {
                    mSystem.executeCommand(Pandora.Command.TRACKING_ENABLE);
                }
                break;
            }
            case Pandora.MainButtonMode.HEAT: {
                if (mSystem.getHeaterCondition()) {
                    mSystem.executeCommand(Pandora.Command.HEAT_DISABLE);
                } else {
                    mSystem.executeCommand(Pandora.Command.HEAT_ENABLE);
                }
                break;
            }
            case Pandora.MainButtonMode.TIMER_CHANNEL: {
                mSystem.executeCommand(Pandora.Command.TIMER_CHANNEL_ENABLE);
                break;
            }
            case Pandora.MainButtonMode.TRUNK: {
                mSystem.executeCommand(Pandora.Command.OPEN_TRUNK);
                break;
            }
            case Pandora.MainButtonMode.PANIC: {
                mSystem.executeCommand(Pandora.Command.HORN);
                break;
            }
            case Pandora.MainButtonMode.LIGHT_ROAD: {
                mSystem.executeCommand(Pandora.Command.LIGHT_ROAD);
                break;
            }
            default: {

            }

        }
    }

    /**
     * Scales playback to the current music volume: a stream volume of 5 out of 15 gives 0.33 for
     * both channels. It plays at priority 1, with no loop (0) and normal rate (1.0).
     */
    private void playSound(int soundId) {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
    }

    /**
     * Guarded by isAdded so callbacks arriving after the fragment detaches do not touch its views.
     */
    public void hideProgressBar() {
        if (isAdded()) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
