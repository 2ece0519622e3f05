/*
 * Hosts the signed-in screens: a navigation drawer whose entries depend on feature flags loaded
 * during login, and a content frame that shows one fragment per entry. onCreate loads events and
 * status images into RuntimeStorage, builds parallel title and fragment-class lists and wires the
 * drawer; onPostCreate then selects the first entry. While the activity is resumed, a broadcast
 * receiver listens for the logout action and returns the user to LoginActivity. onDestroy clears
 * RuntimeStorage.
 */
package com.zenleza.pandora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.google.android.gms.maps.MapsInitializer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Drawer titles, index-aligned with mFragmentClasses; each title also serves as its fragment's
	 * tag.
	 */
	private String[] mSectionTitles;
	private List<Class> mFragmentClasses;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Title of the current section, restored when the drawer closes; mDrawerTitle is shown while
	 * the drawer is open.
	 */
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private MenuListener mMenuListener;
	/**
	 * Ensures the receiver is registered only once per resume and unregistered only if it was
	 * registered.
	 */
	private boolean mMenuListenerIsRegistered;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RuntimeStorage.portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The maps library is initialised only when Play Services is available.
		if (GcmHelper.checkPlayServices(MainActivity.this)) {
			MapsInitializer.initialize(this);
		}

		// hardware volume buttons adjust the music stream while this activity is shown
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If the key is missing or does not hold a JSON array, the exception is swallowed and
		// RuntimeStorage.events keeps its old value.
		SharedPreferences prefs = getSharedPreferences("com.zenleza.pandora.prefs", MODE_PRIVATE);
		String eventsString = prefs.getString("events", null);
		try {
			RuntimeStorage.events = new JSONArray(eventsString);
		} catch (Exception e) {
		}

		getSupportActionBar().setDisplayShowTitleEnabled(true);

		String[] sectionTitles = getResources().getStringArray(R.array.navigation_actions_list);
		mFragmentClasses = new ArrayList<Class>();

		List<String> st = new ArrayList<String>();

		// Car and both settings entries are always present; events and tracking appear only when
		// their flags are set, so positions shift. With events off and tracking on: 0 car, 1
		// tracking, 2 settings list, 3 app settings. The resource array must hold at least five
		// titles.
		st.add(sectionTitles[0]);
		mFragmentClasses.add(CarFragment.class);

		if (SettingsStorage.enableEvents) {
			st.add(sectionTitles[1]);
			mFragmentClasses.add(HistoryListFragment.class);
		}

		if (SettingsStorage.enableTracking) {
			st.add(sectionTitles[2]);
			mFragmentClasses.add(TrackingListFragment.class);
		}

		st.add(sectionTitles[3]);
		mFragmentClasses.add(SettingsListFragment.class);

		st.add(sectionTitles[4]);
		mFragmentClasses.add(AppSettingsFragment.class);

		mSectionTitles = st.toArray(new String[st.size()]);

		try {
			// The buffer is sized by available() and read until end of stream, then parsed as one
			// JSON object; any failure leaves statusImages unchanged.
			InputStream is = getResources().openRawResource(R.raw.car_status);
			byte[] buffer = new byte[is.available()];
			while (is.read(buffer) != -1) {
			}
			is.close();
			RuntimeStorage.statusImages = new JSONObject(new String(buffer));
		} catch (Exception e) {
		}

		setContentView(R.layout.activity_main);

		mMenuListener = new MenuListener();

		mTitle = mDrawerTitle = getTitle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// crate a ActionBarDrawerToggle and set it as drawer listener
		mDrawerToggle = new ActionBarDrawerToggle(
			this, mDrawerLayout, null, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(mTitle);
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(mDrawerTitle);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// set up the drawer's list view with items and click listener
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
			R.layout.drawer_list_item, mSectionTitles));

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
		// Opens the first entry, the car screen, each time the activity is created, after the
		// toggle is synced.
		selectItem(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mMenuListenerIsRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.zenleza.pandora.Logout");

			// Only senders holding the C2D_MESSAGE permission can deliver the logout broadcast,
			// and only while this activity is resumed.
			registerReceiver(mMenuListener, intentFilter, Manifest.permission.C2D_MESSAGE, null);

			mMenuListenerIsRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMenuListenerIsRegistered) {
			unregisterReceiver(mMenuListener);
			mMenuListenerIsRegistered = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Runtime state is cleared whenever this activity is destroyed, including after logout's
		// finish().
		RuntimeStorage.clean();
		super.onDestroy();
	}

	/**
	 * With reset set, the stored password and autologin are cleared; autologin is read first so
	 * the toast can say which case applied. The logout request is sent with no result handling
	 * before returning to LoginActivity.
	 */
	private void logout(boolean reset) {
		boolean hadAutologin = SettingsStorage.getBoolean(this, "autologin");
		if (reset) {
			SettingsStorage.saveString(this, "password", null);
			SettingsStorage.saveBoolean(this, "autologin", false);
			if (hadAutologin) {
				Toast.makeText(this, getString(R.string.toast_logout_with_aulogin), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.toast_logout), Toast.LENGTH_LONG).show();
			}
		}
		PostRequest request = new PostRequest("online_user", "logout");
		request.execute();
		startActivity(new Intent(MainActivity.this, LoginActivity.class));
		finish();
	}

	private void selectItem(int position) {
		// update the main content by replacing fragments
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(mSectionTitles[position]);
		if (fragment == null) {
			fragment = Fragment.instantiate(this, mFragmentClasses.get(position).getName(), null);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
			.replace(R.id.content_frame, fragment, mSectionTitles[position])
			.commit();
		// Runs the replace right away rather than later on the main loop.
		getSupportFragmentManager().executePendingTransactions();
		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(position, true);
		setTitle(mSectionTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Kept in mTitle so the drawer-closed callback can restore it.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	protected class MenuListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.zenleza.pandora.Logout")) {
				boolean reset = false;
				try {
					Bundle bundle = intent.getExtras();
					// A missing extras bundle throws here and leaves reset false.
					reset = bundle.getBoolean("reset");
				} catch (Exception e) {
				}
				logout(reset);
			}
		}
	}

}
