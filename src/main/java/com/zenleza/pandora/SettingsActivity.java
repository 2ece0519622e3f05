/*
 * Shows a fixed list of six settings screens with icons and loads the shared car settings in the
 * background. update shows a progress bar and calls update(this) on the CarSettings instance,
 * which reports back through updateFinished from the CarSettingsDelegate interface; that hides the
 * bar and shows a toast on failure. A tap opens a screen only when no load is running and settings
 * have been loaded. The options menu can rerun the load or send the settings and logout
 * broadcasts.
 */
package com.zenleza.pandora;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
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
import com.zenleza.pandora.carsettings.EngineSettingsActivity;
import com.zenleza.pandora.carsettings.HelpActivity;
import com.zenleza.pandora.carsettings.NotificationsSettingsActivity;
import com.zenleza.pandora.carsettings.ProfileActivity;
import com.zenleza.pandora.carsettings.SensorsSettingsActivity;
import com.zenleza.pandora.common.CarSettingsDelegate;

public class SettingsActivity extends ListActivity implements CarSettingsDelegate {

	/**
	 * The shared CarSettings instance; its updating and settings fields decide whether a tap opens
	 * a screen.
	 */
	CarSettings dataSource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		final String[] items = new String[] { 
				getString(R.string.settings_data), 
				getString(R.string.settings_notifications), 
				getString(R.string.settings_sensors),
				getString(R.string.settings_engine),
				getString(R.string.settings_profile),
				getString(R.string.settings_help) 
		};

		ListView listView = getListView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Taps during a load are ignored without notice; after a load, null settings, as
				// after a failed load, give a toast instead.
				if (!dataSource.updating) {
					if (dataSource.settings == null) {
						Toast.makeText(SettingsActivity.this, R.string.toast_settings_not_loaded, Toast.LENGTH_SHORT).show();
					} else {
						// Positions follow the order of items and of icons below. All three
						// must be changed together.
						if (position == 0) {
							Intent intent = new Intent(SettingsActivity.this, DataSettingsActivity.class);
							startActivity(intent);
						} else if (position == 1) {
							Intent intent = new Intent(SettingsActivity.this, NotificationsSettingsActivity.class);
							startActivity(intent);
						} else if (position == 2) {
							Intent intent = new Intent(SettingsActivity.this, SensorsSettingsActivity.class);
							startActivity(intent);
						} else if (position == 3) {
							Intent intent = new Intent(SettingsActivity.this, EngineSettingsActivity.class);
							startActivity(intent);
						} else if (position == 4) {
							Intent intent = new Intent(SettingsActivity.this, ProfileActivity.class);
							startActivity(intent);
						} else if (position == 5) {
							Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
							startActivity(intent);
						}
					}
				}
			}
		});

		// The icon array runs parallel to items: the icon at index i is drawn beside item i.
		SettingsArrayAdapter adapter = new SettingsArrayAdapter(
				items, 
				new int[] { 
						R.drawable.ico_settings_data, 
						R.drawable.ico_settings_alerts, 
						R.drawable.ico_settings_sensors,
						R.drawable.ico_settings_engine,
						R.drawable.ico_settings_profile,
						R.drawable.ico_settings_help
				} 
				);
		setListAdapter(adapter);

		// Assigned after the click listener is set, which is fine because the listener reads it
		// only on a tap, after onCreate returns.
		this.dataSource = CarSettings.getInstance();
		this.update();
	}

	private class SettingsArrayAdapter extends ArrayAdapter<String> {

		/**
		 * Stored in each row's tag so recycled rows reach their title view without findViewById.
		 */
		private class ViewHolder {
			public TextView text;
		}

		private final String[] names;
		private final int[] icons;

		/**
		 * The names go to the base class too, so the row count equals names.length; getView
		 * indexes icons with the same position, so icons must be at least as long.
		 */
		public SettingsArrayAdapter(String[] names, int[] icons) {
			super(SettingsActivity.this, R.layout.settings_item_cell, names);
			this.names = names;
			this.icons = icons;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			if (rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.settings_item_cell, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.text = (TextView) rowView.findViewById(R.id.titleView);
				rowView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) rowView.getTag();
			String s = names[position];
			holder.text.setText(s);
			holder.text.setCompoundDrawablePadding(5);

			// The icon is drawn left of the title, 5 pixels from the text.
			holder.text.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(icons[position]), null, null, null);

			return rowView;
		}
	}

	/**
	 * The progress bar stays visible until updateFinished hides it.
	 */
	private void update() {
		this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		this.dataSource.update(this);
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
		case R.id.refreshItem:
			this.update();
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

	@Override
	public void updateFinished(boolean isSuccessful) {
		// INVISIBLE hides the bar but keeps its space in the layout.
		this.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		if (!isSuccessful) {
			Toast.makeText(SettingsActivity.this, R.string.toast_settings_unable_to_load, Toast.LENGTH_SHORT).show();
		}
	}

}
