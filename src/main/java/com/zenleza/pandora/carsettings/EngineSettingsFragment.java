/*
 * Shows and edits engine start settings as a sectioned list: a global autostart switch, a start
 * timetable and, when SettingsStorage enables them, start and stop conditions. onCreate copies the
 * relevant keys from the CarSettings singleton into a local JSON object. onCreateView then lays
 * out the sections and records the first list position of each, and the adapter binds each
 * position to one or two of those keys. Tapping a row toggles its checkbox or opens a time picker
 * or seek bar dialog that writes straight into the local copy. Nothing is pushed until Save sends
 * the whole local object, and updateFinished reports the result.
 */
package com.zenleza.pandora.carsettings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenleza.pandora.R;
import com.zenleza.pandora.common.CarSettingsDelegate;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.SettingsStorage;
import com.zenleza.pandora.data.CarSettings;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to pushSettings as the CarSettingsDelegate, so the save result arrives in
 * updateFinished.
 */
public class EngineSettingsFragment extends Fragment implements CarSettingsDelegate {
	private SettingsAdapter mAdapter;
	private CarSettings mDataSource;
	private AmazingListView mListView;
	/**
	 * The mXxxIndex fields hold the list position of the first row of a block, or -1 when that
	 * block is not built.
	 */
	private int mGlobalAutorunIndex;
	private int mTimetableIndex;
	private int mStartConditionsIndex;
	private int mStopConditionIndex;
	/**
	 * List position of the "every day" row: 8 when the weekday rows precede it, otherwise 1.
	 */
	private int mEverydayIndex;
	/**
	 * Maps section number (0, 1, 2, 3 in order) to its row count; getCount and the section lookups
	 * walk it in key order.
	 */
	private SparseIntArray mSections;
	/**
	 * Indexed by section number, so titles must be added in the same order the sections are put.
	 */
	private List<String> mSectionTitles;
	/**
	 * Editable copy of the settings that every row reads and every dialog and checkbox writes;
	 * only sent on Save.
	 */
	private JSONObject mLocalSettings;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_subsettings, container, false);
		
		mSections = new SparseIntArray();
		
		// Read once per view creation, so toggling these flags changes the layout only when the
		// view is rebuilt.
		boolean enableScheduleSettings = SettingsStorage.enableScheduleSettings;
		boolean enableAutostartSettings = SettingsStorage.enableAutostartSettings;
		
		mGlobalAutorunIndex = -1;
		mTimetableIndex = -1;
		mStartConditionsIndex = -1;
		mStopConditionIndex = -1;

		int groupIndex = 0;
		int totalIndex = 0;
		
		mSectionTitles = new ArrayList<String>();
		
		// Global
		mSections.put(groupIndex, 1); // Global autostart
		
		// Always 0, since the global row is the first position.
		mGlobalAutorunIndex = totalIndex;
		groupIndex++;
		mSectionTitles.add(getString(R.string.settings_header_engine_all_timetables));
		
		//Schedule
		mSectionTitles.add(getString(R.string.settings_header_engine_timetable));
		
		if (enableScheduleSettings) {
			mSections.put(groupIndex, 9); // 7 weekdays, every day and periodic
			// Weekdays take positions 1 to 7, so every day lands on 8 and the periodic row on 9.
			mEverydayIndex = 8;
		} else {
			// Only everyday
			mSections.put(groupIndex, 1); // Every day
			mEverydayIndex = 1;
		}
		
		// Adds the one global row, so the timetable starts at position 1.
		totalIndex += mSections.get(groupIndex-1); //timetable index
		
		mTimetableIndex = totalIndex; // Scheduledautostart
		groupIndex++;
		
		//Autostart
		if (enableAutostartSettings) {
			mSections.put(groupIndex, 3);// Autostart conditions (3 items)
			
			// Position after the timetable: 1 + 9 = 10 with the schedule on, 1 + 1 = 2 with it
			// off.
			totalIndex += mSections.get(groupIndex-1);
			mStartConditionsIndex = totalIndex; // Autostart conditions
			
			mSectionTitles.add(getString(R.string.settings_header_engine_autostarts));
			groupIndex++;
			mSections.put(groupIndex, 2);// Stop engine (2 items)
			
			// Skips the three start condition rows, giving 13 or 5.
			totalIndex += mSections.get(groupIndex-1); //stop condition index
			
			mStopConditionIndex = totalIndex; // Stop autostart condition
			
			mSectionTitles.add(getString(R.string.settings_header_engine_stops));
			groupIndex++;
		}
		
		mListView = (AmazingListView) contentView.findViewById(R.id.listView);
		mListView.setPinnedHeaderView(inflater.inflate(
                R.layout.view_history_section_header, mListView, false));
		// Kept in a field so dialog callbacks can refresh the list after editing a value.
		mListView.setAdapter(mAdapter = new SettingsAdapter());
		mListView.setScrollbarFadingEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View itemView, final int position,
					long id) {
				CheckBox toggleCheckbox = (CheckBox) itemView.findViewById(R.id.toggleCheckbox);
				TextView optionValueView = (TextView) itemView.findViewById(R.id.optionValue);
				// The row kind is inferred from which views getAmazingView made visible for this
				// position.
				boolean checkboxVisible = toggleCheckbox.getVisibility() == View.VISIBLE;
				boolean valueVisible = optionValueView.getVisibility() == View.VISIBLE;
				boolean showDialog = false;
				if (checkboxVisible && valueVisible) {
					//Item enabled?
					if (toggleCheckbox.isChecked() && toggleCheckbox.isEnabled()) {
						showDialog = true;
					} else {
						Toast.makeText(getActivity(), R.string.toast_settings_option_disabled, Toast.LENGTH_SHORT).show();
					}
				} else if (checkboxVisible && !valueVisible) {
					// Simple toggle
					toggleCheckbox.setChecked(!toggleCheckbox.isChecked());
				} else if (!checkboxVisible && valueVisible) {
					// Among the rows bound here, only the heating time row shows a value without a
					// checkbox.
					showDialog = true;
				}
				
				if (showDialog) { // Edit the value in a time picker or a seek bar dialog
					try {
						// The value key that getAmazingView stored as the row's tag.
						final String option = (String) itemView.getTag();
						
						boolean didTimePickerHandleIt = false;
						// mTimetableIndex is 1, which is also the timetable's section key, so
						// mSections.get(mTimetableIndex) gives that section's row count.
						if (mTimetableIndex != -1) {
							// If scheduled time
							if (position >= mTimetableIndex
									&& position < (mTimetableIndex
											+ mSections.get(mTimetableIndex))) {
								// The periodic row holds hours, not a time of day, so it falls
								// through to the seek bar dialog.
								if (!option.equals("engine_start_period")) {
									didTimePickerHandleIt = true;
									
									final int srcTime = mLocalSettings.getInt(option);
									
									// Times are stored as seconds after Pandora.REFERENCE_TIME; an
									// offset of 27000 gives 450 minutes, that is 7 hours 30
									// minutes.
									int time = Math.abs(Pandora.REFERENCE_TIME - srcTime) / 60;
									int hours = time / 60;
									int minutes = time % 60;
									
									TimePickerDialog.OnTimeSetListener mTimeSetListener =
									    new TimePickerDialog.OnTimeSetListener() {
										
										@Override
										public void onTimeSet(TimePicker view, int hourOfDay,
												int minute) {
											// Inverse of the read conversion: 7:30 becomes 27000
											// seconds before the reference is added back.
											int time = hourOfDay*3600 + minute*60;
											int totalTime = time + Pandora.REFERENCE_TIME;
											try {
												mLocalSettings.put(option, totalTime);
											} catch (JSONException e) {
												
											}
											// Redraws the row so its label shows the new time.
											mAdapter.notifyDataSetChanged();
										}
									};
									
									TimePickerDialog myTPDialog = new TimePickerDialog(getActivity(), 
								            mTimeSetListener, hours, minutes, true);
									myTPDialog.show();
								}
							}
						}
						if (!didTimePickerHandleIt) {
							// A missing limits entry throws here, and the outer catch then shows
							// no dialog.
							JSONObject limits = mDataSource.limits.getJSONObject(option);
							final int min = limits.getInt("min");
							final int max = limits.getInt("max");
							final int total = max-min;

							// Double copies of the limits keep fractional bounds for the voltage
							// option.
							final double mmin = limits.getDouble("min");
							final double mmax = limits.getDouble("max");
							final double mtotal = mmax-mmin;

							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle(((TextView)itemView.findViewById(R.id.optionName)).getText());
							
							View view = inflater.inflate(R.layout.dialog_with_seekbar, null, false);
							alert.setView(view);

							final SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar);

							final TextView valueView = (TextView)view.findViewById(R.id.valueView);
													
							final double currentValue = mLocalSettings.getDouble(option);
							
							// Only the voltage value is treated as fractional; all other seek bar
							// options are whole numbers.
							final boolean isFloat = option.equalsIgnoreCase("engine_start_voltage_value");
							
							seekBar.setMax(100);
							// The bar maps 0 to 100 onto min to max. For example, a value of 15
							// with limits 5 and 30 gives 1000 / 25 = 40.
							// The voltage bar uses the fractional limits it stores values with.
							seekBar.setProgress(isFloat ? (int)(100.0*(currentValue - mmin)/mtotal) : ((int)(100.0*(currentValue - min)))/total);
							
							TextView minView = (TextView) view.findViewById(R.id.minView);
							TextView maxView = (TextView) view.findViewById(R.id.maxView);
							if (!isFloat) {
								minView.setText(Integer.toString(min));
								maxView.setText(Integer.toString(max));
								
								valueView.setText(String.format("%.0f", currentValue));
							} else {
								minView.setText(String.format("%.1f", mmin));
								maxView.setText(String.format("%.1f", mmax));
								
								valueView.setText(String.format("%.1f", currentValue));
							}

							// The listener is attached after setProgress, so placing the initial
							// position does not write a rounded value back.
							seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}
								
								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}
								
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress,
										boolean fromUser) {
									
									try {
										if (!isFloat) {
											// Inverse of the initial mapping: limits 5 and 30 at
											// progress 40 give 5 + (int)(25 * 0.4) = 15.
											int newValue = min + (int)(total*(float)progress/100.0f);
											mLocalSettings.put(option, newValue);
											
											valueView.setText(Integer.toString(newValue));
										} else {
											// For example, limits 10.0 and 15.0 at progress 50
											// give 12.5.
											double newValue = mmin + (mtotal*progress/100.0);
											mLocalSettings.put(option, newValue);
											
											valueView.setText(String.format("%.1f", newValue));
										}
									} catch (JSONException e) {
									}
								}
							});
							
							// Each move of the bar has already stored its value, so closing only
							// refreshes the list.
							alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									mAdapter.notifyDataSetChanged();
								}
						    });

						    alert.show();
						}
						
					} catch (JSONException e) {
					}
				}
			}
		});
		
		return contentView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu adds the save item.
		setHasOptionsMenu(true);

		mLocalSettings = new JSONObject();
		mDataSource = CarSettings.getInstance();
		// The keys this screen reads or writes. Toggle keys follow enstart_dayN1 and time keys
		// follow enstart_dayN_time1 for days 1 to 7, with day 0 as every day.
		final String[] names = new String[]{
				"autostart_all",
				"engine_start_temp", "engine_start_voltage", "engine_consider_fuel",
					"enstart_day0", "enstart_day0_time1",
					"enstart_day11", "enstart_day1_time1",
					"enstart_day21", "enstart_day2_time1",
					"enstart_day31", "enstart_day3_time1",
					"enstart_day41", "enstart_day4_time1",
					"enstart_day51", "enstart_day5_time1",
					"enstart_day61", "enstart_day6_time1",
					"enstart_day71", "enstart_day7_time1",
					"engine_start_temp_value",
					"engine_start_voltage_value",
					"engine_stop_temp_value",
					"engine_stop_temp",
					"engine_stop_time_value",
					"engine_stop_time",
					"engine_start_by_period", "engine_start_period"
				};
		
		// Runs before onCreateView, so the copy exists when rows are first bound. A key whose
		// lookup or put throws is left out, and later getInt calls on it throw inside the
		// adapter's catch.
		for (String n: names) {
			try{
				mLocalSettings.put(n, mDataSource.settings.get(n));
			} catch(Exception e){}
		}
	}
		
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.subsettings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	getActivity().finish();
        	break;
        case R.id.saveItem:
    		// The spinner stays visible until updateFinished hides it.
    		getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        	mDataSource.pushSettings(mLocalSettings, this);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    
	@Override
	public void updateFinished(boolean isSuccessful) {
		// The callback can arrive after the fragment is detached, when getView and getActivity are
		// unavailable.
		if (isAdded()) {
			getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			if (!isSuccessful) {
				Toast.makeText(getActivity(), R.string.toast_settings_unable_to_save, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Paged loading is unused; every row is built from mLocalSettings and the index fields, not
	 * from items.
	 */
	private class SettingsAdapter extends AmazingAdapter {

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if (displaySectionHeader) {
	            TextView headerView = (TextView)view.findViewById(R.id.header);
	            headerView.setVisibility(View.VISIBLE);
	            headerView.setText((String)getSections()[getSectionForPosition(position)]);
	        } else {
	            view.findViewById(R.id.header).setVisibility(View.GONE);
	        }			
		}

		@Override
		public int getCount() {
			// Total rows across all sections: 1 + 9 + 3 + 2 = 15 with both flags on.
			int total = 0;
			
			for (int i=0; i<mSections.size(); i++) {
				int key = mSections.keyAt(i);
				int size = mSections.get(key);
				total+=size;
			}
			
			return total;
		}

		@Override
		public JSONObject getItem(int position) {
			// Rows read mLocalSettings directly, so no item object backs a position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			if (res == null)
				res = getActivity().getLayoutInflater().inflate(R.layout.cell_subsettings_item,
	                    null);
			
			TextView optionNameView = (TextView) res.findViewById(R.id.optionName);
			TextView optionValueView = (TextView) res.findViewById(R.id.optionValue);
			CheckBox toggleCheckbox = (CheckBox) res.findViewById(R.id.toggleCheckbox);
			// Replaced on every bind, so the key comes from the checkbox tag set below for this
			// row. setChecked runs after this, so binding can fire it and write back the value it
			// just read.
			toggleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String key = (String) buttonView.getTag();
					try {
						mLocalSettings.put(key,isChecked ? 1:0);
						// Refreshes the list so the schedule checkboxes follow the new global
						// state.
						if (key.equalsIgnoreCase("autostart_all")) {
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
					}
				}
			});
			
			try {
				if (mGlobalAutorunIndex != -1 && position == mGlobalAutorunIndex) {
					// Global autostart
					String optionKey = "autostart_all";
					res.setTag(null);
					toggleCheckbox.setTag(optionKey);
					optionNameView.setText(getString(R.string.settings_option_autostarts));
					optionValueView.setVisibility(View.INVISIBLE);
					toggleCheckbox.setVisibility(View.VISIBLE);
					toggleCheckbox.setEnabled(true);
					toggleCheckbox.setChecked(mLocalSettings.getInt(optionKey) == 1);
				} else if (mTimetableIndex != -1 && 
						(position >= mTimetableIndex
						&& position < (mTimetableIndex
								+ mSections.get(mTimetableIndex)))) {
					// Checked before the weekday branch because, with the schedule off, the every
					// day row is the only timetable row, at position 1.
					if (position == mEverydayIndex) {
						String toggleOptionKey = "enstart_day0";
						String valueOptionKey = "enstart_day0_time1";
						boolean autostartEnabled = mLocalSettings.getInt("autostart_all") == 1;
						res.setTag(valueOptionKey); // Time option
						toggleCheckbox.setTag(toggleOptionKey); // Toggle option
						optionNameView.setText(getString(R.string.settings_option_everyday));
						optionValueView.setVisibility(View.VISIBLE);
						final int srcTime = mLocalSettings.getInt(valueOptionKey);
						
						int time = Math.abs(Pandora.REFERENCE_TIME - srcTime) / 60;
						int hour = time / 60;
						int minute = time % 60;
												 
						String timeStr = String.format(Locale.US, "%1$02d:%2$02d", hour, minute);
						optionValueView.setText(timeStr);
						toggleCheckbox.setVisibility(View.VISIBLE);
						toggleCheckbox.setEnabled(autostartEnabled);
						toggleCheckbox.setChecked(mLocalSettings.getInt(toggleOptionKey) == 1);
					} else if (position < mEverydayIndex){
						// Position 3 yields enstart_day31, enstart_day3_time1 and dateStrings[2],
						// Wednesday.
						String toggleOptionKey = "enstart_day"+Integer.toString(position)+"1";
						String valueOptionKey = "enstart_day"+Integer.toString(position)+"_time1";
						boolean autostartEnabled = mLocalSettings.getInt("autostart_all") == 1;
						res.setTag(valueOptionKey); // Time option
						toggleCheckbox.setTag(toggleOptionKey); // Toggle option
						int[] dateStrings = new int[] {
							R.string.settings_option_monday,	
							R.string.settings_option_tuesday,	
							R.string.settings_option_wednesday,	
							R.string.settings_option_thursday,	
							R.string.settings_option_friday,	
							R.string.settings_option_saturday,	
							R.string.settings_option_sunday,	
						};
						optionNameView.setText(getString(dateStrings[position-1]));
						optionValueView.setVisibility(View.VISIBLE);
						final int srcTime = mLocalSettings.getInt(valueOptionKey);
						
						int time = Math.abs(Pandora.REFERENCE_TIME - srcTime) / 60;
						int hour = time / 60;
						int minute = time % 60;
												 
						String timeStr = String.format(Locale.US, "%1$02d:%2$02d", hour, minute);
						optionValueView.setText(timeStr);
						toggleCheckbox.setVisibility(View.VISIBLE);
						toggleCheckbox.setEnabled(autostartEnabled);
						toggleCheckbox.setChecked(mLocalSettings.getInt(toggleOptionKey) == 1);
					} else {
						// Only reached at position 9, after the seven weekday rows and the every
						// day row.
						String toggleOptionKey = "engine_start_by_period";
						String valueOptionKey = "engine_start_period";
						boolean autostartEnabled = mLocalSettings.getInt("autostart_all") == 1;
						res.setTag(valueOptionKey); // Period option
						toggleCheckbox.setTag(toggleOptionKey); // Toggle option
						optionNameView.setText(getString(R.string.settings_option_periodic));
						optionValueView.setVisibility(View.VISIBLE);
						// The unit_hours string is a format that receives the stored hour count.
						String value = String.format(getString(R.string.unit_hours),mLocalSettings.getInt(valueOptionKey));
						optionValueView.setText(value);
						toggleCheckbox.setVisibility(View.VISIBLE);
						toggleCheckbox.setEnabled(autostartEnabled);
						toggleCheckbox.setChecked(mLocalSettings.getInt(toggleOptionKey) == 1);
					}
				} else if (mStartConditionsIndex != -1 && 
						(position >= mStartConditionsIndex 
						&& position < mStopConditionIndex)) {
					// Start conditions fill positions mStartConditionsIndex to mStopConditionIndex
					// - 1, three rows in the order temperature, voltage, fuel.
					if (position == mStartConditionsIndex) {
						String toggleOptionKey = "engine_start_temp";
						String valueOptionKey = "engine_start_temp_value";
						res.setTag(valueOptionKey); // Value option
						toggleCheckbox.setTag(toggleOptionKey); // Toggle option
						optionNameView.setText(getString(R.string.settings_option_engine_temp));
						optionValueView.setVisibility(View.VISIBLE);
						
						String unit;
						try {
							JSONObject limits = mDataSource.limits.getJSONObject(valueOptionKey);
							unit = limits.getString("unit");
							// A unit reading "null" in any letter case is shown as no unit.
							if ("null".equalsIgnoreCase(unit)) {
								unit = "";
							}
						} catch (JSONException e) {
							unit = "";
						}						
						
						optionValueView.setText(Integer.toString(mLocalSettings.getInt(valueOptionKey))+unit);
						toggleCheckbox.setVisibility(View.VISIBLE);
						toggleCheckbox.setEnabled(true);
						toggleCheckbox.setChecked(mLocalSettings.getInt(toggleOptionKey) == 1);
					} else if (position == mStartConditionsIndex + 1){
						String toggleOptionKey = "engine_start_voltage";
						String valueOptionKey = "engine_start_voltage_value";
						res.setTag(valueOptionKey); // Value option
						toggleCheckbox.setTag(toggleOptionKey); // Toggle option
						optionNameView.setText(getString(R.string.settings_option_accum_voltage));
						
						String unit;
						try {
							JSONObject limits = mDataSource.limits.getJSONObject(valueOptionKey);
							unit = limits.getString("unit");
							if ("null".equalsIgnoreCase(unit)) {
								unit = "";
							}
						} catch (JSONException e) {
							unit = "";
						}	
						
						optionValueView.setVisibility(View.VISIBLE);
						// Locale.US keeps a dot as the decimal separator whatever the device
						// locale.
						String value = String.format(Locale.US, "%.1f", mLocalSettings.getDouble(valueOptionKey));
						optionValueView.setText(value+unit);
						toggleCheckbox.setVisibility(View.VISIBLE);
						toggleCheckbox.setEnabled(true);
						toggleCheckbox.setChecked(mLocalSettings.getInt(toggleOptionKey) == 1);
					} else if (position == mStartConditionsIndex + 2){
						String toggleOptionKey = "engine_consider_fuel";
						res.setTag(null);
						toggleCheckbox.setTag(toggleOptionKey);
						optionNameView.setText(getString(R.string.settings_option_fuel_level));
						optionValueView.setVisibility(View.INVISIBLE);
						toggleCheckbox.setVisibility(View.VISIBLE);
						toggleCheckbox.setEnabled(true);
						toggleCheckbox.setChecked(mLocalSettings.getInt(toggleOptionKey) == 1);
					}
				} else if (mStopConditionIndex != -1 && 
						(position >= mStopConditionIndex)) {
					// Stop conditions start at mStopConditionIndex: temperature, then heating
					// time.
					if (position == mStopConditionIndex) {
						String toggleOptionKey = "engine_stop_temp";
						String valueOptionKey = "engine_stop_temp_value";
						
						res.setTag(valueOptionKey);
						toggleCheckbox.setTag(toggleOptionKey);
						optionNameView.setText(getString(R.string.settings_option_engine_temp));
						optionValueView.setVisibility(View.VISIBLE);
						
						String unit;
						try {
							JSONObject limits = mDataSource.limits.getJSONObject(valueOptionKey);
							unit = limits.getString("unit");
							if ("null".equalsIgnoreCase(unit)) {
								unit = "";
							}
						} catch (JSONException e) {
							unit = "";
						}	
						
						optionValueView.setText(Integer.toString(mLocalSettings.getInt(valueOptionKey))+unit);
						toggleCheckbox.setVisibility(View.VISIBLE);
						toggleCheckbox.setEnabled(true);
						toggleCheckbox.setChecked(mLocalSettings.getInt(toggleOptionKey) == 1);
					} else if (position == mStopConditionIndex + 1){
						String valueOptionKey = "engine_stop_time_value";
						res.setTag(valueOptionKey); // Value option
						// With no visible toggle, a tap goes straight to the seek bar dialog for
						// this value.
						toggleCheckbox.setTag(null); // No toggle option
						optionNameView.setText(getString(R.string.settings_option_heating_time));
						
						String unit;
						try {
							JSONObject limits = mDataSource.limits.getJSONObject(valueOptionKey);
							unit = limits.getString("unit");
							if ("null".equalsIgnoreCase(unit)) {
								unit = "";
							}
						} catch (JSONException e) {
							unit = "";
						}	
						
						optionValueView.setVisibility(View.VISIBLE);
						optionValueView.setText(Integer.toString(mLocalSettings.getInt(valueOptionKey))+unit);
						toggleCheckbox.setVisibility(View.INVISIBLE);
						toggleCheckbox.setEnabled(false);
					}
				}
				
			} catch (Exception e) {
			}
				
			// Any exception during binding leaves the row with whatever state it already had.
			return res;
		}
		
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			  TextView lSectionHeader = (TextView)header;
              // Shows the title of the section that contains the top visible position.
              lSectionHeader.setText((String)getSections()[getSectionForPosition(position)]);
		}

		@Override
		public int getPositionForSection(int section) {
			int total = 0;
			
			for (int i=0; i<mSections.size(); i++) {
				int key = mSections.keyAt(i);
				int size = mSections.get(key);
				// Returns the first position of the section: section 2 gives 1 + 9 = 10 with the
				// schedule on.
				if (section == key) return total;
				total+=size;
			}

			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int total = 0;
			
			for (int i=0; i<mSections.size(); i++) {
				int key = mSections.keyAt(i);
				int size = mSections.get(key);
				// Position 11 with the schedule on lies in 10 to 12 and maps to section 2; out of
				// range positions fall back to section 0.
				if ( position >= total && position < (total + size) ) {
					return key;
				}
				total+=size;
			}
			
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Titles are indexed by section key, as both header binders assume.
			return mSectionTitles.toArray();
		}
		
	}
}
