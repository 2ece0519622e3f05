/*
 * Edits five car data-transfer settings on a working copy taken from the CarSettings singleton,
 * and pushes that copy when Save is pressed. onCreate copies the five keys into mLocalSettings.
 * SettingsAdapter shows positions 0–2 as checkboxes and 3–4 as values, and every edit writes only
 * into mLocalSettings. Tapping a value row opens a seek-bar dialog bounded by the min and max in
 * mDataSource.limits, and closing the dialog refreshes the list. Save shows the progress bar and
 * calls pushSettings, which reports back through updateFinished.
 */
package com.zenleza.pandora.carsettings;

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

public class DataSettingsFragment extends Fragment implements CarSettingsDelegate {
    private SettingsAdapter mAdapter;
    private CarSettings mDataSource;
    private AmazingListView mListView;
    /**
     * Working copy of the five edited keys. This class writes edits only here and never into
     * mDataSource.settings directly.
     */
    private JSONObject mLocalSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subsettings, container, false);
        mListView = (AmazingListView)view.findViewById(R.id.listView);

        // The pinned header reuses the history section header layout, and configurePinnedHeader
        // sets its text as the list scrolls.
        mListView.setPinnedHeaderView(getActivity().getLayoutInflater().inflate(
                R.layout.view_history_section_header, mListView, false));
        mAdapter = new SettingsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setScrollbarFadingEnabled(true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {

                // A visible checkbox marks a toggle row (positions 0–2). Flipping it fires the
                // adapter's change listener, which stores 1 or 0 under the checkbox's tag.
                CheckBox toggleCheckbox = (CheckBox)v.findViewById(R.id.toggleCheckbox);
                if(toggleCheckbox.getVisibility() == View.VISIBLE) {
                    toggleCheckbox.setChecked(!toggleCheckbox.isChecked());
                }
                else {
                    try {
                        // Value rows carry their settings key as the row view's tag, set in
                        // getAmazingView. If the key has no min/max entry in limits, a
                        // JSONException is thrown and no dialog opens.
                        final String option = (String)v.getTag();
                        JSONObject limits = mDataSource.limits.getJSONObject(option);
                        final int min = limits.getInt("min");
                        final int max = limits.getInt("max");
                        final int total = max - min;

                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());


                        TextView optionNameView = (TextView)v.findViewById(R.id.optionName);
                        alert.setTitle(optionNameView.getText());

                        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_seekbar, null, false);
                        alert.setView(view);

                        final SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBar);

                        final TextView valueView = (TextView)view.findViewById(R.id.valueView);

                        int currentValue = mLocalSettings.getInt(option);
                        valueView.setText(Integer.toString(currentValue));
                        final int maxSteps = 100;
                        seekBar.setMax(maxSteps);
                        // Maps the current value onto steps 0–100 with integer division. For
                        // example, min 0, max 24 and value 5 give (5*100)/24 = 20.
                        seekBar.setProgress(((currentValue - min) * maxSteps) / total);

                        TextView minView = (TextView)view.findViewById(R.id.minView);
                        minView.setText(Integer.toString(min));
                        TextView maxView = (TextView)view.findViewById(R.id.maxView);
                        maxView.setText(Integer.toString(max));

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                // Maps a step back to a value. With min 0, max 24 and progress 50
                                // this gives 0 + (int)(2400/100f) = 12. Each move writes straight
                                // into mLocalSettings, so the value is kept even before Close.
                                int newValue = min + (int) (((float) total * progress) / maxSteps);
                                try {
                                    mLocalSettings.put(option, newValue);
                                    valueView.setText(Integer.toString(newValue));
                                } catch (JSONException e) {
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        // Close only refreshes the list so the row shows the value the seek bar
                        // already stored. There is no cancel that restores the earlier value.
                        alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAdapter.notifyDataSetChanged();
                                return;
                            }
                        });
                        alert.show();
                    }
                    catch(JSONException e) {
                        
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mLocalSettings = new JSONObject();
        mDataSource = CarSettings.getInstance();

        try {
            // Only these five keys are copied, matching the five rows. A JSONException stops the
            // loop and leaves later keys absent; the adapter's getInt for such a key then throws,
            // and its catch skips binding that row.
            String[] neededKeys = {"trans_auto_time", "utc_offset", "trans_alarm_event",
                    "trans_rouming", "trans_auto_gsm"};
            for(String k : neededKeys)
                mLocalSettings.put(k, mDataSource.settings.get(k));
        }
        catch(JSONException e) {
            
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.subsettings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            getActivity().finish();
            break;

        case R.id.saveItem:
            getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            // Hands the working copy, and this fragment as the delegate, to pushSettings.
            // updateFinished later hides the progress bar again.
            mDataSource.pushSettings(mLocalSettings, this);
            break;

        default:
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    /**
     * Checks isAdded and a non-null view so that a result arriving after the fragment is detached,
     * or after its view is destroyed, touches no UI. Only a failure shows a toast.
     */
    public void updateFinished(boolean isSuccessful) {
        if(isAdded()) {
            View view = getView();
            if(view != null)
                view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

            if(!isSuccessful) {
                Toast.makeText(getActivity(), R.string.toast_settings_unable_to_save,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A fixed five-row list in two sections. getItem returns null because each row reads
     * mLocalSettings directly by position.
     */
    private class SettingsAdapter extends AmazingAdapter {
        public int getCount() {
            return 5;
        }

        @Override
        public JSONObject getItem(int position) {
            return null;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // Shows the inline header with its section title from getSections when
            // displaySectionHeader is set, and otherwise hides it with GONE so it takes no space.
            if(displaySectionHeader) {
                TextView lSectionHeader = (TextView)view.findViewById(R.id.header);
                lSectionHeader.setVisibility(View.VISIBLE);
                lSectionHeader.setText((String)getSections()[getSectionForPosition(position)]);
            }
            else {
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }

        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            View res = convertView;
            // The checkbox listener is attached once per inflated cell and reads its key from the
            // checkbox tag when it fires. A recycled cell therefore writes to whichever key it was
            // bound to last.
            if (res == null) {
                res = getActivity().getLayoutInflater().inflate(R.layout.cell_subsettings_item, null);

                CheckBox toggleCheckbox = (CheckBox)res.findViewById(R.id.toggleCheckbox);
                toggleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        String key = (String) buttonView.getTag();
                        try {
                            mLocalSettings.put(key, isChecked ? 1 : 0);
                        } catch (JSONException e) {
                        }
                    }
                });
            }

            TextView optionNameView = (TextView)res.findViewById(R.id.optionName);
            TextView optionValueView = (TextView)res.findViewById(R.id.optionValue);
            CheckBox toggleCheckbox = (CheckBox)res.findViewById(R.id.toggleCheckbox);

            try {

                // Each branch resets both tags because cells are recycled. Toggle rows tag the
                // checkbox and clear the row tag, value rows do the opposite, and the click
                // handler relies on this.
                if(position == 0) {
                    toggleCheckbox.setTag("trans_alarm_event");
                    res.setTag(null);
    
                    optionNameView.setText(getString(R.string.settings_option_alert_event));
    
                    optionValueView.setVisibility(View.INVISIBLE);
    
                    // The tag is set before setChecked because setChecked fires the change
                    // listener. That listener writes the same 1 or 0 back under the checkbox's
                    // current tag.
                    toggleCheckbox.setChecked(mLocalSettings.getInt("trans_alarm_event") == 1);
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                }
                else if(position == 1) {
                    toggleCheckbox.setTag("trans_rouming");
                    res.setTag(null);
    
                    optionNameView.setText(getString(R.string.settings_option_roaming));
    
                    optionValueView.setVisibility(View.INVISIBLE);
    
                    toggleCheckbox.setChecked(mLocalSettings.getInt("trans_rouming") == 1);
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);

                }
                else if(position == 2) {
                    toggleCheckbox.setTag("trans_auto_gsm");
                    res.setTag(null);
    
                    optionNameView.setText(getString(R.string.settings_option_gsm_restore));
    
                    optionValueView.setVisibility(View.INVISIBLE);
    
                    toggleCheckbox.setChecked(mLocalSettings.getInt("trans_auto_gsm") == 1);
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);

                }
                else if(position == 3) {
                    toggleCheckbox.setTag(null);
                    res.setTag("trans_auto_time");
    
                    optionNameView.setText(getString(R.string.settings_option_autosubmit));
                    optionValueView.setVisibility(View.VISIBLE);
                    int hours = mLocalSettings.getInt("trans_auto_time");
                    String hoursAsString = Integer.toString(hours);
                    String unit;

                    // Chooses one of three hour word forms from the last digits. For example, 1
                    // and 21 give one; 3 and 24 give two; 5, 11 and 112 give many.
                    if(hours == 1)
                        unit = getString(R.string.hours_one);
                    else if(hours > 10 && (hours % 100) < 20)
                        unit = getString(R.string.hours_many);
                    else if((hours % 100) > 10 && (hours % 100) < 20)
                        unit = getString(R.string.hours_many);
                    else if((hours % 10) == 1)
                        unit = getString(R.string.hours_one);
                    else if((hours % 10) >= 2 && (hours % 10) <= 4)
                        unit = getString(R.string.hours_two);
                    else
                        unit = getString(R.string.hours_many);

                    optionValueView.setText(hoursAsString + " " + unit);
                    toggleCheckbox.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setEnabled(false);

                }
                else if(position == 4) {
                    toggleCheckbox.setTag(null);
                    res.setTag("utc_offset");

                    optionNameView.setText(getString(R.string.settings_option_timezone));

                    optionValueView.setVisibility(View.VISIBLE);

                    int utcOffset = mLocalSettings.getInt("utc_offset");
                    // Negative offsets carry their own minus sign, so -3 shows as UTC-3 and 0
                    // shows as UTC0.
                    optionValueView.setText((utcOffset > 0 ? "UTC+" : "UTC")+
                            Integer.toString(utcOffset));

                    toggleCheckbox.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setEnabled(false);
                }
            }
            catch (Exception e){ }

            return res;
        }

        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView lSectionHeader = (TextView)header;
            // Position 0 gets the server-data title and any other position gets the timezone
            // title.
            if(position == 0) {
                lSectionHeader.setText(R.string.settings_header_server_data);
            }
            else
                lSectionHeader.setText(R.string.settings_header_timezone);
        }

        /**
         * This must agree with getSectionForPosition and getSections: section 1 starts at position
         * 4, and positions 0–3 belong to section 0. Reordering rows requires updating all three.
         */
        public int getPositionForSection(int section) {
            if (section == 0)
                return 0;

            return 4;
        }

        public int getSectionForPosition(int position) {
            if (position < 4)
                return 0;
            return 1;
        }

        public Object[] getSections() {
            return new Object[] {
                                    getString(R.string.settings_header_server_data),
                                    getString(R.string.settings_header_timezone)
                                };
        }

        public long getItemId(int position) {
            return position;
        }
    }
}
