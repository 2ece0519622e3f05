/*
 * Shows the car's notification settings as a fixed list of 18 rows in three sections: five phone
 * numbers, six voice-alert toggles and seven SMS-alert toggles. onCreate creates the empty working
 * copy mLocalSettings and takes the shared CarSettings instance, which onCreateView must follow to
 * fill that copy with the 18 keys. From then on every row reads and writes only the working copy:
 * toggles store 1 or 0, and phone rows open an edit dialog. The save menu item passes the copy to
 * pushSettings with this fragment as delegate, and updateFinished hides the progress bar and shows
 * a toast on failure.
 */
package com.zenleza.pandora.carsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.R;
import com.zenleza.pandora.common.CarSettingsDelegate;
import com.zenleza.pandora.data.CarSettings;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsSettingsFragment extends Fragment implements CarSettingsDelegate {
    
    private AmazingListView   mListView;
    private AmazingAdapter    mAdapter;
    /**
     * Shared CarSettings instance: it supplies the starting values in onCreateView and receives
     * the edited copy on save.
     */
    private CarSettings       mDataSource;
    /**
     * Working copy of the 18 settings, keyed by the same names as the data source, so edits stay
     * local until save pushes them.
     */
    private JSONObject        mLocalSettings;
    
    /**
     * Hard-wired layout: the row count and the section boundaries at positions 5 and 11 appear in
     * getCount, getPositionForSection, getSectionForPosition, configurePinnedHeader and the switch
     * in getAmazingView, so adding or moving a row means changing all of them together.
     */
    private class SettingsAdapter extends AmazingAdapter {
        @Override
        public int getCount()
        {
            // 5 phone rows + 6 voice rows + 7 SMS rows = 18; positions 0 to 17 match the cases in
            // getAmazingView.
            return 18;
        }
        
        @Override
        public Object[] getSections()
        {
            return new String[] { getString(R.string.settings_header_phone_numbers), getString(R.string.settings_header_voice_alerts_and_notifications), getString(R.string.settings_header_sms_alerts_and_notifications) };
        }
        
        @Override
        public int getPositionForSection(int section)
        {
            // Maps a section index to its first row: section 0 starts at 0, section 1 at 5, and
            // any other index falls to the SMS section at 11.
            switch(section){
                case 0:
                    return 0;
                case 1:
                    return 5;
                default:
                    return 11;
            }
        }
        
        @Override
        public int getSectionForPosition(int position)
        {
            // Inverse of getPositionForSection: for example, position 4 gives 0, position 7 gives
            // 1, and position 11 or higher gives 2.
            if (position < 5){
                return 0;
            } else if (position < 11){
                return 1;
            } else {
                return 2;
            }
        }
        
        @Override
        public JSONObject getItem(int position)
        {
            // No row object is exposed; getAmazingView reads each row's value straight from
            // mLocalSettings by position.
            return null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        protected void onNextPageRequested(int page)
        {
            
        }
        
        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
        {
            // The header text comes from the section of this position, so position 5 shows the
            // voice-alerts title because getSectionForPosition(5) is 1 and that is index 1 in
            // getSections.
            if (displaySectionHeader){
                TextView lSectionHeader = (TextView)view.findViewById(R.id.header);
                lSectionHeader.setVisibility(View.VISIBLE);
                lSectionHeader.setText((String)getSections()[getSectionForPosition(position)]);
            } else {
                view.findViewById(R.id.header).setVisibility(View.GONE);
            }
        }
        
        
        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view may have been either a phone row or a toggle row before, so every
            // case below resets both tags, the value visibility and the checkbox state.
            View res = convertView;
            if (res == null){ res = getActivity().getLayoutInflater().inflate(R.layout.cell_subsettings_item, null); }
            
            TextView optionNameView = (TextView)res.findViewById(R.id.optionName);
            TextView optionValueView = (TextView)res.findViewById(R.id.optionValue);
            final CheckBox toggleCheckbox = (CheckBox)res.findViewById(R.id.toggleCheckbox);
            
            // The listener is set again on every bind and reads its key from the checkbox tag when
            // a change happens, so a reused view always writes to the key of the row it now shows.
            toggleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    String key = (String)buttonView.getTag();
                    try {
                        // Stores 1 for checked and 0 for unchecked, the same encoding the bind
                        // code tests with == 1.
                        mLocalSettings.put(key, (isChecked == true ? 1 : 0));
                    } catch (JSONException e) {
                    }
                }
            });
            
            // A key that is missing or not numeric makes getString or getInt throw, and the catch
            // below returns the view partly bound, keeping whatever earlier steps or the previous
            // row left in it.
            try{
            switch(position){
                case 0:
                   // Phone rows (positions 0 to 4) put their key on the row view for onItemClick
                   // to read, clear the checkbox tag, and hide and disable the checkbox.
                   res.setTag("phone_my_1");
                   toggleCheckbox.setTag(null);
                   optionNameView.setText(getString(R.string.settings_option_my_phone_number_1));
                   optionValueView.setVisibility(View.VISIBLE);
                   optionValueView.setText(mLocalSettings.getString("phone_my_1"));
                   toggleCheckbox.setVisibility(View.INVISIBLE);
                   toggleCheckbox.setEnabled(false);
                   break;
                 case 1:
                    res.setTag("phone_my_2");
                    toggleCheckbox.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_my_phone_number_2));
                    optionValueView.setVisibility(View.VISIBLE);
                    optionValueView.setText(mLocalSettings.getString("phone_my_2"));
                    toggleCheckbox.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setEnabled(false);
                    break;
                case 2:
                    res.setTag("phone_my_3");
                    toggleCheckbox.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_my_phone_number_3));
                    optionValueView.setVisibility(View.VISIBLE);
                    optionValueView.setText(mLocalSettings.getString("phone_my_3"));
                    toggleCheckbox.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setEnabled(false);
                    break;
                case 3:
                    res.setTag("phone_rescue1");
                    toggleCheckbox.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_rescue_phone_number_1));
                    optionValueView.setVisibility(View.VISIBLE);
                    optionValueView.setText(mLocalSettings.getString("phone_rescue1"));
                    toggleCheckbox.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setEnabled(false);
                    break;
                case 4:
                    res.setTag("phone_rescue2");
                    toggleCheckbox.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_rescue_phone_number_2));
                    optionValueView.setVisibility(View.VISIBLE);
                    optionValueView.setText(mLocalSettings.getString("phone_rescue2"));
                    toggleCheckbox.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setEnabled(false);
                    break;
                case 5:
                    // Toggle rows (positions 5 to 17) put their key on the checkbox and clear the
                    // row tag; the tag is set before setChecked, so the listener fired by binding
                    // writes the row's own value back under the right key.
                    toggleCheckbox.setTag("voice_event1");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_on_alert));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("voice_event1") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 6:
                    toggleCheckbox.setTag("voice_event2");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_on_pre_zone_sensors));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("voice_event2") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 7:
                    toggleCheckbox.setTag("voice_event3");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_on_auto_engine_on));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("voice_event3") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 8:
                    toggleCheckbox.setTag("voice_event4");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_on_engine_stop));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("voice_event4") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 9:
                    toggleCheckbox.setTag("voice_event5");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_on_gsm_on));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("voice_event5") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 10:
                    toggleCheckbox.setTag("voice_event6");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_on_secure_off));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("voice_event6") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 11:
                    toggleCheckbox.setTag("sms_event1");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_on_alert));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("sms_event1") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 12:
                    toggleCheckbox.setTag("sms_event2");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_pre_zone_sensors));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("sms_event2") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 13:
                    toggleCheckbox.setTag("sms_event3");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_engine_start));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("sms_event3") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 14:
                    toggleCheckbox.setTag("sms_event4");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_engine_stop));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("sms_event4") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 15:
                    toggleCheckbox.setTag("sms_event5");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_gsm_restore));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("sms_event5") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 16:
                    toggleCheckbox.setTag("sms_event6");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_secure_off));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("sms_event6") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                case 17:
                    toggleCheckbox.setTag("sms_event7");
                    res.setTag(null);
                    optionNameView.setText(getString(R.string.settings_option_programming_mode_on));
                    optionValueView.setVisibility(View.INVISIBLE);
                    toggleCheckbox.setChecked(( mLocalSettings.getInt("sms_event7") == 1 ? true : false ));
                    toggleCheckbox.setVisibility(View.VISIBLE);
                    toggleCheckbox.setEnabled(true);
                    break;
                default:
            }
            } catch (Exception e){} // No values
            
            // The view is returned even when binding stopped early in the catch above.
            return res;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha)
        {
            // Uses the same boundaries as getSectionForPosition: position 4 shows the phone title,
            // 10 the voice title and 11 the SMS title.
            TextView lSectionHeader = (TextView)header;
            if (position < 5){
                lSectionHeader.setText(R.string.settings_header_phone_numbers);
            } else if (position < 11){
                lSectionHeader.setText(R.string.settings_header_voice_alerts_and_notifications);
            } else {
                lSectionHeader.setText(R.string.settings_header_sms_alerts_and_notifications);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_subsettings, container, false);
        
        try {
            // The key order matches row positions 0 to 17. Each view creation copies these again
            // from the data source, replacing any unsaved local edits. A JSONException stops the
            // loop, leaving the later keys absent, and their rows then fall into the catch in
            // getAmazingView.
            String[] names = {"phone_my_1", "phone_my_2", "phone_my_3", "phone_rescue1", "phone_rescue2", "voice_event1", "voice_event2", "voice_event3", "voice_event4", "voice_event5", "voice_event6", "sms_event1", "sms_event2", "sms_event3", "sms_event4", "sms_event5", "sms_event6", "sms_event7"};
            for (String n : names){
                mLocalSettings.put(n, mDataSource.settings.get(n));
            }
        } catch (JSONException e){}
        mAdapter = new SettingsAdapter();
        
        mListView = (AmazingListView)contentView.findViewById(R.id.listView);
        // configurePinnedHeader casts this header view to TextView, so the root of this layout has
        // to be a TextView.
        mListView.setPinnedHeaderView(inflater.inflate(R.layout.view_history_section_header, mListView, false));
        mListView.setAdapter(mAdapter);
        mListView.setScrollbarFadingEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                final CheckBox toggleCheckbox = (CheckBox)v.findViewById(R.id.toggleCheckbox);
                // A visible checkbox marks a toggle row; flipping it here fires the change
                // listener, which records the new value.
                if (toggleCheckbox.getVisibility() == View.VISIBLE){
                    toggleCheckbox.setChecked(!toggleCheckbox.isChecked());
                } else {
                	if (position == 0) { return; } // the first phone number can't be edited here
                    try {
                    	// The key comes from the row tag that getAmazingView sets for phone rows.
                    	// If the key is absent, getString throws and the catch below skips the
                    	// dialog.
                    	final String option = (String)v.getTag();
                        final String optionValue = mLocalSettings.getString(option);
                        TextView optionNameView = (TextView)v.findViewById(R.id.optionName);
                        
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle( optionNameView.getText() );
                        
                        final EditText input = new EditText(getActivity());
                        // Brings up the phone-number keyboard for the edit field.
                        input.setInputType(InputType.TYPE_CLASS_PHONE);
                        if (optionValue != null){
                        	input.setText(optionValue);
                        }
                        alert.setView(input);
                        
                        // The positive button stores the typed text under the row's key and
                        // refreshes the list so the new number shows; closing the dialog any other
                        // way keeps the old value, and nothing is sent until save.
                        alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                Editable value = input.getText();
                                
                                try {
                                    mLocalSettings.put(option, value);
                                    mAdapter.notifyDataSetChanged();
                                } catch (JSONException e){}
                            }
                        });
                        alert.show();
                    } catch (JSONException e){}
                }
            }
        });
        
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so this fragment receives onCreateOptionsMenu and onOptionsItemSelected for the
        // save and home items.
        setHasOptionsMenu(true);
        // The working copy is created here because onCreateView fills it and adapter binding reads
        // it.
        mLocalSettings = new JSONObject();
        
        mDataSource = CarSettings.getInstance();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.subsettings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        
        switch(id){
            case R.id.saveItem:
                // The progress bar stays visible until updateFinished is called through the
                // CarSettingsDelegate passed below.
                getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                mDataSource.pushSettings(mLocalSettings, this);
                
                return true;
                
            case android.R.id.home:
                // Up navigation closes the host activity rather than returning to an earlier
                // fragment.
                getActivity().finish();
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void updateFinished(boolean isSuccessful)
    {
        // If the view has been destroyed before the result arrives, getView() returns null, and
        // the exception this causes is swallowed here.
        try{
            getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            if (isSuccessful == false){
                Toast.makeText(getActivity(), R.string.toast_settings_unable_to_save, Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e){}
    }
}
