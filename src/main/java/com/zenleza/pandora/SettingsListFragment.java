/*
 * Shows the list of car settings sections, opens the chosen one and loads the car's settings.
 * onCreate builds three parallel lists (mode, title, icon) from the SettingsStorage flags, and the
 * adapter draws one row per entry. onStart attaches the row click handler and starts the first
 * load once. A row click maps its position to a mode in openSettings, which starts an activity in
 * single-pane layout or swaps a child fragment into the content pane in two-pane layout.
 * updateFinished hides the progress bar and, in two-pane layout, opens the first row when nothing
 * is selected yet.
 */
package com.zenleza.pandora;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.carsettings.DataSettingsActivity;
import com.zenleza.pandora.carsettings.DataSettingsFragment;
import com.zenleza.pandora.carsettings.EngineSettingsActivity;
import com.zenleza.pandora.carsettings.EngineSettingsFragment;
import com.zenleza.pandora.carsettings.HeaterSettingsActivity;
import com.zenleza.pandora.carsettings.HeaterSettingsFragment;
import com.zenleza.pandora.carsettings.NotificationsSettingsActivity;
import com.zenleza.pandora.carsettings.NotificationsSettingsFragment;
import com.zenleza.pandora.carsettings.ProfileActivity;
import com.zenleza.pandora.carsettings.ProfileFragment;
import com.zenleza.pandora.carsettings.SensorsSettingsActivity;
import com.zenleza.pandora.carsettings.SensorsSettingsFragment;
import com.zenleza.pandora.common.CarSettingsDelegate;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.zenleza.pandora.data.CarSettings;

import java.util.ArrayList;
import java.util.List;

public class SettingsListFragment extends ListFragment implements CarSettingsDelegate {
	/**
	 * Section ids used by openSettings. They are not row positions: disabled sections are skipped,
	 * so if connection settings are off, row 0 holds SETTINGS_NOTIFICATIONS (1).
	 */
	private static final int SETTINGS_DATA = 0;
	private static final int SETTINGS_NOTIFICATIONS = 1;
	private static final int SETTINGS_SENSORS = 2;
	private static final int SETTINGS_HEATER = 3;
	private static final int SETTINGS_ENGINE = 4;
	private static final int SETTINGS_PROFILE = 5;
	private static final int SETTINGS_HELP = 6;
	private static final String CONTENT_FRAGMENT_TAG = "SettingsContent";
	
	private SettingsArrayAdapter mAdapter;
	/**
	 * Parallel lists indexed by row position, so entries must always be appended to all three
	 * together.
	 */
	private List<Integer> mEnabledModes;
	private List<Integer> mNames;
	private List<Integer> mIcons;
	private ListView mListView;
	private CarSettings mDataSource;
	/**
	 * Makes sure the automatic load runs only on the first onStart; later loads come from the
	 * refresh menu item.
	 */
	private boolean mLoaded;
	/**
	 * Highlighted row for two-pane layout; -1 means no row has been chosen yet.
	 */
	private int mCurrentPosition = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);		
			// Append order sets row order. Profile and help are added unconditionally, so the list
			// always has at least two rows.
			mEnabledModes = new ArrayList<Integer>();
			mNames = new ArrayList<Integer>();
			mIcons = new ArrayList<Integer>();
			if (SettingsStorage.enableConnectionSettings) {
				mEnabledModes.add(SETTINGS_DATA);
				mNames.add(R.string.settings_data);
				mIcons.add(R.drawable.ico_settings_data);
			}
			if (SettingsStorage.enableNotificationSettings) {
				mEnabledModes.add(SETTINGS_NOTIFICATIONS);
				mNames.add(R.string.settings_notifications);
				mIcons.add(R.drawable.ico_settings_alerts);						
			}
			if (SettingsStorage.enableSensorsSettings) {
				mEnabledModes.add(SETTINGS_SENSORS);
				mNames.add(R.string.settings_sensors);
				mIcons.add(R.drawable.ico_settings_sensors);						
			}
			if (SettingsStorage.enableHeaterSettings) {
				mEnabledModes.add(SETTINGS_HEATER);
				mNames.add(R.string.settings_heat);
				mIcons.add(R.drawable.ico_settings_heat);
			}
			if (SettingsStorage.enableAutostartSettings) {
				mEnabledModes.add(SETTINGS_ENGINE);
				mNames.add(R.string.settings_engine);
				mIcons.add(R.drawable.ico_settings_engine);						
			}
			mEnabledModes.add(SETTINGS_PROFILE);
			mNames.add(R.string.settings_profile);
			mIcons.add(R.drawable.ico_settings_profile);
			mEnabledModes.add(SETTINGS_HELP);
			mNames.add(R.string.settings_help);
			mIcons.add(R.drawable.ico_settings_help);						
			
			mDataSource = CarSettings.getInstance();												
	        // The adapter is created empty; its rows come from the getCount and getView overrides,
	        // which read the lists above.
	        mAdapter = new SettingsArrayAdapter(getActivity(), R.layout.cell_settings_item);
	        setListAdapter(mAdapter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The list view only exists once the layout has been inflated, which is why the listener
		// is attached here rather than in onCreate.
		mListView = getListView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The position is translated through mEnabledModes. mCurrentPosition is set even
				// when openSettings opened nothing, and notifyDataSetChanged redraws the rows so
				// the highlight moves.
				openSettings(mEnabledModes.get(position));
				if (RuntimeStorage.showTwoPanes) mCurrentPosition = position;
				mAdapter.notifyDataSetChanged();
			}	
		});		
		if (!mLoaded) {
			mLoaded = true;
			update();
		}
	}
	
	private void update() {
		// The bar stays visible until updateFinished runs. This fragment is passed to the update
		// as its CarSettingsDelegate.
		this.getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);		
		mDataSource.update(this);				
	}
	
	private void openSettings(int mode) {
		// Clicks are ignored while a load is running. If no settings have been loaded, only a
		// toast is shown.
		if (mDataSource.updating == false) {
			final FragmentActivity _activity = this.getActivity();
			if (mDataSource.settings == null) Toast.makeText(_activity, R.string.toast_settings_not_loaded, Toast.LENGTH_SHORT).show();
			else {
				Intent intent = null;
				Fragment fragment = null;
				// Single-pane layout launches a separate activity for each section. Two-pane
				// layout places the section fragment in this fragment's own child container.
				boolean startActivity = !RuntimeStorage.showTwoPanes;
				switch (mode) {
					case SETTINGS_DATA:
						if (startActivity) intent = new Intent(_activity, DataSettingsActivity.class);
						else fragment = new DataSettingsFragment();
						break;
					case SETTINGS_NOTIFICATIONS:
						if (startActivity) intent = new Intent(_activity, NotificationsSettingsActivity.class);
						else fragment = new NotificationsSettingsFragment();
						break;
					case SETTINGS_SENSORS:
						if (startActivity) intent = new Intent(_activity, SensorsSettingsActivity.class);
						else fragment = new SensorsSettingsFragment();
						break;
					case SETTINGS_HEATER:
						if (startActivity) intent = new Intent(_activity, HeaterSettingsActivity.class);
						else fragment = new HeaterSettingsFragment();
						break;
					case SETTINGS_ENGINE:
						if (startActivity) intent = new Intent(_activity, EngineSettingsActivity.class);
						else fragment = new EngineSettingsFragment();
						break;
					case SETTINGS_PROFILE:
						if (startActivity) intent = new Intent(_activity, ProfileActivity.class);
						else fragment = new ProfileFragment();
						break;
				    // Help always opens as an activity showing a bundled asset page, even in
				    // two-pane layout.
				    case SETTINGS_HELP:
				    	intent = new Intent(getActivity(), WebViewActivity.class);
				    	intent.putExtra("url", "file:///android_asset/help.html");
				    	intent.putExtra("title", getString(R.string.settings_help));
				    	break;
				}
				if (fragment != null) {
					// replace keeps only one section fragment in the pane. The tag lets
					// onOptionsItemSelected find it for Save.
					getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, CONTENT_FRAGMENT_TAG).commit();
				}  else if (intent != null) startActivity(intent);
			}
		}
	}

	@Override
	public void updateFinished(boolean isSuccessful) {
		// The callback can arrive after the view is gone. Any exception thrown in this block is
		// dropped.
		try {
			this.getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			if (!isSuccessful) Toast.makeText(this.getActivity(), R.string.toast_settings_unable_to_load, Toast.LENGTH_SHORT).show();
			// Simulates a click on row 0 so that the first section is shown. The click goes
			// through the listener, which sets mCurrentPosition to 0, so later refreshes do not
			// select it again.
			if (RuntimeStorage.showTwoPanes && mCurrentPosition == -1) mListView.performItemClick(null, 0, 0);
		} catch (Exception e) {
			// Exceptions are ignored.
		}
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();        
        if (itemId == R.id.refreshItem) {
        	update();
        	return true;
        }
        // Save is forwarded to the section fragment currently in the pane. If there is none, the
        // item falls through to the default handling.
        if (itemId == R.id.saveItem) {
			Fragment contentFragment = getChildFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
			if (contentFragment != null) {
				contentFragment.onOptionsItemSelected(item);
				return true;
			}
        }
        return super.onOptionsItemSelected(item);
    }
    
	private final class SettingsArrayAdapter extends ArrayAdapter<String> {
		
		public SettingsArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
        	TextView textView;
        	View rowView = convertView;
            if (rowView == null) {
                // Reuses convertView when it is given; otherwise it inflates a new row without a
                // parent.
                rowView = getActivity().getLayoutInflater().inflate(R.layout.cell_settings_item, null);
                textView = (TextView) rowView.findViewById(R.id.titleView);
            } else {
            	textView = (TextView) rowView.findViewById(R.id.titleView);
            }
            textView.setText(mNames.get(position));
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(mIcons.get(position)), null, null, null);
            // The background must be reset on every call, because a recycled row may still carry
            // the highlight of another position.
            if (position == mCurrentPosition) rowView.setBackgroundResource(R.drawable.list_selected_holo_dark);
            else rowView.setBackgroundColor(Color.TRANSPARENT);
            return rowView;
        }
        
        @Override
        public int getCount() {
        	// The row count comes from the enabled section list, not from the adapter's own item
        	// storage.
        	return mEnabledModes.size();
        }
	}	
	
}
