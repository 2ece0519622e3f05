/*
 * Shows five heater settings for the car in a list with two sections, and edits a local JSON copy
 * that is sent to the car only when the user saves. onCreate copies the five keys from the shared
 * CarSettings into mLocalSettings. The adapter draws each row from that copy: toggle rows write 1
 * or 0, and value rows open a seek-bar dialog bounded by the min and max stored for that key in
 * CarSettings.limits. Each row carries its setting key in a view tag, which the click handler and
 * the checkbox listener read. Save shows the progress bar and calls pushSettings with this
 * fragment as delegate; updateFinished hides the bar and shows a toast on failure.
 */
package com.zenleza.pandora.carsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.R;
import com.zenleza.pandora.common.CarSettingsDelegate;
import com.zenleza.pandora.data.CarSettings;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaterSettingsFragment extends Fragment implements CarSettingsDelegate {

	private AmazingListView mListView;

	private CarSettings mDataSource;
	/**
	 * Working copy of the five heater keys; edits stay here and leave mDataSource.settings
	 * untouched until pushSettings is called.
	 */
	private JSONObject mLocalSettings;
	private SettingsAdapter mAdapter;

	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View contentView = inflater.inflate(R.layout.fragment_subsettings, container, false);

		mListView = (AmazingListView) contentView.findViewById(R.id.listView);

		View pinnedHeaderView = inflater.inflate(R.layout.view_history_section_header, mListView, false);
		mListView.setPinnedHeaderView(pinnedHeaderView);
		mAdapter = new SettingsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setScrollbarFadingEnabled(true);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				CheckBox toggleCheckbox = (CheckBox) itemView.findViewById(R.id.toggleCheckbox);
				TextView optionValueView = (TextView) itemView.findViewById(R.id.optionValue);

				// The row type is worked out from which widgets getAmazingView left visible, not
				// from the position.
				boolean checkboxVisible = toggleCheckbox.getVisibility() == CheckBox.VISIBLE ? true : false;
				boolean valueVisible = optionValueView.getVisibility() == TextView.VISIBLE ? true : false;

				boolean showDialog = false;
				// A row showing both a checkbox and a value opens the dialog only while its
				// checkbox is checked and enabled.
				if(checkboxVisible && valueVisible) {
					if(toggleCheckbox.isChecked() && toggleCheckbox.isEnabled()) {
						showDialog = true;
					} else {
						// notifying user that setting option is disabled
						Toast.makeText(getActivity(), R.string.toast_settings_option_disabled, Toast.LENGTH_SHORT).show();
					}
				} else if(checkboxVisible && !valueVisible) {

					// Toggling here fires the checkbox's onCheckedChanged listener, which stores 1
					// or 0 under the checkbox's tag.
					toggleCheckbox.setChecked(!toggleCheckbox.isChecked());

				} else if(!checkboxVisible && valueVisible) {
					showDialog = true;
				}

				if(showDialog) {

					try {

						// Only value rows get a key as their row tag; toggle rows set it to null,
						// so this lookup depends on the value-only branch above.
						final String option = (String) itemView.getTag();
						JSONObject limits = mDataSource.limits.getJSONObject(option);

						final int min = limits.getInt("min");
						final int max = limits.getInt("max");
						final int total = max-min;

						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

						TextView optionNameView = (TextView) itemView.findViewById(R.id.optionName);
						alert.setTitle(optionNameView.getText());

						View view = inflater.inflate(R.layout.dialog_with_seekbar, null, false);
						alert.setView(view);

						final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
						final TextView valueView = (TextView) view.findViewById(R.id.valueView);

						double currentValue = mLocalSettings.getDouble(option);
						seekBar.setMax(100);
						// Maps the stored value onto 0..100. For example, min 0, max 60 and value
						// 30 give 100*30 = 3000, then 3000/60 = 50.
						seekBar.setProgress((int)(100.0*(currentValue-min))/(total));

						TextView minView = (TextView) view.findViewById(R.id.minView);
						TextView maxView = (TextView) view.findViewById(R.id.maxView);
						minView.setText(Integer.toString(min));
						maxView.setText(Integer.toString(max));
						valueView.setText(String.format("%.0f", currentValue));

						// The listener is attached after the initial setProgress, so opening the
						// dialog does not write a rescaled value back into mLocalSettings.
						seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							public void onStopTrackingTouch(SeekBar seekBar) {}
							public void onStartTrackingTouch(SeekBar seekBar) {}

							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								try {

									// Inverse of the mapping above, truncated toward zero. For
									// example, progress 50 with min 0 and total 60 gives 0 +
									// (int)(60*0.5) = 30.
									int newValue = min+(int)(total*(float)progress/100.0f);

									// Each drag step is stored immediately, so the new value is
									// kept even though the dialog has no cancel button.
									mLocalSettings.put(option, newValue);
									valueView.setText(Integer.toString(newValue));

								} catch (JSONException e) {}
							}
						});

						alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Rebinds the rows so the value cell shows the number picked in
								// the dialog.
								mAdapter.notifyDataSetChanged();
							}
						});

						alert.show();

					} catch (JSONException e) {}
					
				}

			}
		});

		return contentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mLocalSettings = new JSONObject();

		// getting reference to  both car settings and limits
		mDataSource = CarSettings.getInstance();

		// These keys must match those used in getAmazingView. A key missing from the shared
		// settings is skipped, and its row later fails in getInt and is left partly bound.
		String[] names = new String[] {
				"engine_heating_start",
				"engine_consider_fuel",
				"engine_heating_time_value",
				"engine_heating_temp_value",
				"engine_ignore_heating_plus_value"
		};

		for(String n : names) {
			try { mLocalSettings.put(n, mDataSource.settings.get(n)); } catch(Exception e) {}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.subsettings_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch (item.getItemId()) {

		case android.R.id.home:
			getActivity().finish();
			result = true;
			break;

		case R.id.saveItem:

			// Stays visible until the delegate callback updateFinished hides it.
			getView().findViewById(R.id.progressBar).setVisibility(ProgressBar.VISIBLE);

			// Sends the whole local copy, including unchanged keys; the result comes back
			// asynchronously through updateFinished.
			mDataSource.pushSettings(mLocalSettings, this);

			result = true;
			break;	


		default:
			result = super.onOptionsItemSelected(item);
			break;

		}

		return result;

	}

	private class SettingsAdapter extends AmazingAdapter {

		@Override
		public int getCount() {
			// Fixed rows: 0 heating start (toggle), 1 enable temperature (value), 2 consider fuel
			// (toggle), 3 disable time (value), 4 disable temperature (value).
			return 5;
		}

		@Override
		public JSONObject getItem(int position) {
			return null;	
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

			if (displaySectionHeader) {
				TextView headerView = (TextView) view.findViewById(R.id.header);
				headerView.setVisibility(TextView.VISIBLE);
				headerView.setText((CharSequence) this.getSections()[this.getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.header).setVisibility(TextView.GONE);
			}		
		}

		@Override
		public View getAmazingView(final int position, View convertView, ViewGroup parent) {

			View res = convertView;
			if (res == null)
				res = getActivity().getLayoutInflater().inflate(R.layout.cell_subsettings_item, null);

			TextView optionNameView = (TextView) res.findViewById(R.id.optionName);
			TextView optionValueView = (TextView) res.findViewById(R.id.optionValue);
			CheckBox toggleCheckbox = (CheckBox) res.findViewById(R.id.toggleCheckbox);

			// A new listener is set on every bind before setChecked below. Calling setChecked then
			// fires it with the stored value, which writes that same value back.
			toggleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String key = (String) buttonView.getTag();
					try {
						mLocalSettings.put(key, isChecked?1:0);

						if(key.equalsIgnoreCase("autostart_all"))
							mAdapter.notifyDataSetChanged();

					} catch (JSONException e) {}
				}
			});

			try {

				switch (position) {

				case 0:

					String CheckboxOptionCode = "engine_heating_start";

					// Toggle rows clear the row tag so a stale key from a recycled value row
					// cannot open the dialog; the key goes on the checkbox instead.
					res.setTag(null);
					toggleCheckbox.setTag(CheckboxOptionCode);

					optionNameView.setText(getString(R.string.settings_heater_before_engine_start));

					optionValueView.setVisibility(TextView.INVISIBLE);

					toggleCheckbox.setVisibility(CheckBox.VISIBLE);
					toggleCheckbox.setEnabled(true);

					toggleCheckbox.setChecked(mLocalSettings.getInt(CheckboxOptionCode)==1);

					break;

				case 2:

					CheckboxOptionCode = "engine_consider_fuel";

					res.setTag(null);
					toggleCheckbox.setTag(CheckboxOptionCode);

					optionNameView.setText(getString(R.string.settings_heater_consider_fuel));

					optionValueView.setVisibility(TextView.INVISIBLE);

					toggleCheckbox.setVisibility(CheckBox.VISIBLE);
					toggleCheckbox.setEnabled(true);

					toggleCheckbox.setChecked(mLocalSettings.getInt(CheckboxOptionCode)==1);

					break;

				case 3:

					String OptionCode = "engine_heating_time_value";
					String unit = "";

					// Value rows put the key on the row for the click handler, and hide and
					// disable the checkbox so the click handler takes the value-only branch.
					res.setTag(OptionCode);
					toggleCheckbox.setTag(null);

					optionNameView.setText(getString(R.string.settings_heater_disable_time));

					optionValueView.setVisibility(TextView.VISIBLE);

					// The unit comes from limits. The literal string "null" and a missing limits
					// entry both leave the unit empty.
					try { unit = mDataSource.limits.getJSONObject(OptionCode).getString("unit"); if("null".equalsIgnoreCase(unit)) unit = ""; } catch(JSONException e) {}
					optionValueView.setText(Integer.toString(mLocalSettings.getInt(OptionCode)) + unit);

					toggleCheckbox.setVisibility(CheckBox.INVISIBLE);
					toggleCheckbox.setEnabled(false);

					break;

				case 4:

					OptionCode = "engine_heating_temp_value";
					unit = "";

					res.setTag(OptionCode);
					toggleCheckbox.setTag(null);

					optionNameView.setText(getString(R.string.settings_heater_disable_temp));

					optionValueView.setVisibility(TextView.VISIBLE);

					try { unit = mDataSource.limits.getJSONObject(OptionCode).getString("unit"); if("null".equalsIgnoreCase(unit)) unit = ""; } catch(JSONException e) {}
					optionValueView.setText(Integer.toString(mLocalSettings.getInt(OptionCode)) + unit);

					toggleCheckbox.setVisibility(CheckBox.INVISIBLE);
					toggleCheckbox.setEnabled(false);

					break;

				case 1:

					OptionCode = "engine_ignore_heating_plus_value";
					unit = "";

					res.setTag(OptionCode);
					toggleCheckbox.setTag(null);

					optionNameView.setText(getString(R.string.settings_heater_enable_temp));

					optionValueView.setVisibility(TextView.VISIBLE);

					try { unit = mDataSource.limits.getJSONObject(OptionCode).getString("unit"); if("null".equalsIgnoreCase(unit)) unit = ""; } catch(JSONException e) {}
					optionValueView.setText(Integer.toString(mLocalSettings.getInt(OptionCode)) + unit);

					toggleCheckbox.setVisibility(CheckBox.INVISIBLE);
					toggleCheckbox.setEnabled(false);

					break;

				}

			} catch (Exception e) {}

			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView)header;
			lSectionHeader.setText((CharSequence) getSections()[getSectionForPosition(position)]);
		}

		@Override
		public int getPositionForSection(int section) {
			// Section 1 (disabling) starts at position 3, matching getSectionForPosition.
			return section==0?0:3;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Positions 0 to 2 fall in section 0 (enabling) and positions 3 and 4 in section 1
			// (disabling).
			return position>2?1:0;
		}

		@Override
		public Object[] getSections() {
			return new Object[] {
					HeaterSettingsFragment.this.getString(R.string.settings_header_heater_enabling),
					HeaterSettingsFragment.this.getString(R.string.settings_header_heater_disabling)
			};
		}
	}

	@Override
	public void updateFinished(boolean isSuccessful) {
		// getView() can return null once the fragment's view is destroyed; that exception is
		// swallowed so the failure toast can still run.
		try { getView().findViewById(R.id.progressBar).setVisibility(ProgressBar.INVISIBLE); } catch(Exception e) { }
		if(!isSuccessful) {
			Activity a;
			// The toast is skipped when the fragment is no longer attached to an activity.
			if((a = getActivity()) != null) Toast.makeText(a, R.string.toast_settings_unable_to_save, Toast.LENGTH_SHORT).show();
		}
	}

}
