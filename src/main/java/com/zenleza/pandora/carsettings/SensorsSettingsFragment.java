/*
 * Edits a car's sensor settings in a nine-row sectioned list and saves them as one batch. On
 * creation the fragment takes the shared CarSettings instance and an empty JSON object. When the
 * view is built, ten sensor keys are copied from the source's settings into that object, and every
 * later edit writes only there. Rows alternate between an on/off toggle and a numeric level for
 * four sensor levels, then end with one level row for movement. Tapping a level row opens a seek
 * bar dialog bounded by the source's limits for that key. The save menu item pushes the local copy
 * to the source, which reports back through updateFinished.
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

public class SensorsSettingsFragment extends Fragment implements CarSettingsDelegate
{
	/**
	 * Built in onCreateView. The click handler reads section titles from it, and the dialog's
	 * Close button asks it to redraw.
	 */
	private SettingsAdapter mAdapter;
	private AmazingListView mListView;
	/**
	 * Shared CarSettings instance. Its settings object seeds the local copy, its limits object
	 * supplies min, max and unit per key, and it performs the save.
	 */
	private CarSettings mDataSource;
	/**
	 * Working copy of the sensor keys, created empty in onCreate and filled in onCreateView.
	 * Toggles and seek bars write here, and the whole object is what the save item pushes.
	 */
	private JSONObject mLocalSettings;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View contentView = inflater.inflate(R.layout.fragment_subsettings, container, false);
		
		// Four levels each have a value and an _enable flag, and movement has a value and a flag.
		// The list shows nine of these, while sensor_move_enable is carried along and pushed as
		// copied.
		String keysToCopy[] = { "sensor_hit_level1", "sensor_hit_level2", "sensor_ext_level1", "sensor_ext_level2", "sensor_move",
								"sensor_hit_level1_enable", "sensor_hit_level2_enable", "sensor_ext_level1_enable", "sensor_ext_level2_enable", "sensor_move_enable" };		
		
		// A key the source lacks, or a put that fails, is skipped silently, so the copy may hold
		// fewer keys. A row bound to such a key then fails at its getInt inside the adapter's
		// catch.
		for ( String n : keysToCopy )
			try { mLocalSettings.put(n, mDataSource.settings.get(n)); } catch (Exception ex) {}
    	
		mListView = (AmazingListView) contentView.findViewById(R.id.listView);
		// configurePinnedHeader casts this header view to TextView, so the layout's root has to be
		// a TextView.
		mListView.setPinnedHeaderView(inflater.inflate(R.layout.view_history_section_header, mListView, false));
		mListView.setAdapter(mAdapter=new SettingsAdapter());
		mListView.setScrollbarFadingEnabled(true);
		// Even positions up to 6 are toggle rows and the rest are value rows. The handler tells
		// them apart by whether the row's checkbox is visible, not by position.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        
		    	CheckBox toggleCheckbox = (CheckBox) view.findViewById(R.id.toggleCheckbox);
		    	
		    	if ( toggleCheckbox.getVisibility() == View.VISIBLE )
		    	{
		    		// Flipping the checkbox fires the listener installed in getAmazingView, which
		    		// stores 1 or 0 under the checkbox's tag. No redraw is needed because the
		    		// checkbox itself shows the state.
		    		toggleCheckbox.setChecked(!toggleCheckbox.isChecked());
		    		return;
		    	}
				
		    	try
		        {
					// Value rows carry their setting key as the row view's tag, set in
					// getAmazingView.
					final String option 		= (String)view.getTag();	        			
					// Positions 1, 3, 5 and 7 are gated by the matching _enable flag in the local
					// copy, so unticking a toggle blocks its level at once, before any save.
					// Position 8, movement, skips the check.
					boolean enabled 			= (position < 8 ? (mLocalSettings.getInt(option+"_enable")==1) : true);
					
					if ( !enabled )
					{
						Toast.makeText(getActivity(), R.string.toast_settings_option_disabled, Toast.LENGTH_SHORT).show();
						return;
					}										
					
					// If a key has no limits entry, or the entry lacks min or max, this throws,
					// and the outer catch drops the tap without a dialog.
					final JSONObject limits 	= mDataSource.limits.getJSONObject(option);
					final int min 				= limits.getInt("min");
					final int max 				= limits.getInt("max");
					final int total				= max - min;
					
					AlertDialog.Builder alert 	= new AlertDialog.Builder(getActivity());
					// Example: position 5 maps to section 2, so the dialog takes the third header
					// title.
					alert.setTitle((String)mAdapter.getSections()[mAdapter.getSectionForPosition(position)]);
					
					View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_seekbar, null,false);
					
					alert.setView(dialogView);
					
					final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);
					final TextView valueView = (TextView) dialogView.findViewById(R.id.valueView);
					
					int currentValue = mLocalSettings.getInt(option);
					
					valueView.setText(Integer.toString(currentValue));
			        seekBar.setMax(100);
			        // Maps the stored value onto a 0 to 100 bar with integer division: with min 1,
			        // max 10 and value 5, the progress is (4*100)/9 = 44. This runs before the
			        // listener below is attached, so setting the initial position does not write
			        // back.
			        seekBar.setProgress((currentValue-min)*100/total);
			        
			        TextView minView = (TextView) dialogView.findViewById(R.id.minView);
			        minView.setText(Integer.toString(min));
			        TextView maxView = (TextView) dialogView.findViewById(R.id.maxView);
			        maxView.setText(Integer.toString(max));
			        
			        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
						{
							// Inverse of the mapping above, truncated toward zero: with min 1, max
							// 10 and progress 45, 9*45/100 = 4.05 gives 5. Progress 0 yields min
							// and progress 100 yields max.
							int newValue = min + (int)((float)total*progress/100.0f);
							
							try 
							{
								// Each move writes straight into the local copy, so the new value
								// stands however the dialog is closed. Nothing is reverted.
								mLocalSettings.put(option, newValue);
								valueView.setText(Integer.toString(newValue));
							} 
							catch (JSONException e) {}
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});			        
			        
					alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							// Only redraws the list so the value row shows the number chosen.
							mAdapter.notifyDataSetChanged();
						}
					});
					alert.show();	        	
		        }
		        catch (JSONException e) { }
		    }			
		});
		
		return contentView;
	}	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Lets onCreateOptionsMenu run so the save item appears.
		setHasOptionsMenu(true);
		// onCreate runs before onCreateView in the fragment lifecycle, so the working copy exists
		// by the time keys are copied into it.
		mLocalSettings 	= new JSONObject();		
		mDataSource 	= CarSettings.getInstance();
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	inflater.inflate(R.menu.subsettings_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;
		
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        	// The up button closes the hosting activity without pushing, so edits not yet
	        	// saved are dropped.
	        	getActivity().finish();
	        	break;
	        case R.id.saveItem:
	        	// The progress bar stays visible until updateFinished hides it.
	        	getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	        	// Sends the whole working copy and passes this fragment as the delegate that
	        	// receives updateFinished.
	        	mDataSource.pushSettings(mLocalSettings, this);
	        	break;
	        default:
				result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}	
	
	/**
	 * Callback from pushSettings. The catch also covers the case where the fragment has no view,
	 * since getView then returns null. The local copy is kept whether or not the save succeeded.
	 */
	@Override
	public void updateFinished(boolean isSuccessful) 
	{	
		try
		{
			getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			
			if ( !isSuccessful )
				Toast.makeText(getActivity(), R.string.toast_settings_unable_to_save, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) { }
		
	}	
	
	/**
	 * Serves a fixed nine-row list whose content comes from a switch on position and from the
	 * local copy, not from item objects.
	 */
	private class SettingsAdapter extends AmazingAdapter
	{
		@Override
		public int getCount() 
		{
			// Rows 0 to 7 are toggle and value pairs for the four levels, and row 8 is movement's
			// value.
			return 9;
		}

		@Override
		public JSONObject getItem(int position)
		{
			// Rows are built from the position in getAmazingView, which does not call this.
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * The list is fixed, so there are no pages to load.
		 */
		@Override
		protected void onNextPageRequested(int page) 
		{
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) 
		{
			// Hides the inline header on rows that do not start a section, so titles are not
			// repeated.
			if ( displaySectionHeader ) 
			{
				TextView header = (TextView) view.findViewById(R.id.header);
				header.setVisibility(View.VISIBLE);
				header.setText((String)getSections()[getSectionForPosition(position)]);
			}
			else
				view.findViewById(R.id.header).setVisibility(View.GONE);
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) 
		{	
			TextView optionNameView;
			TextView optionValueView;
			CheckBox toggleCheckbox;
			
	        View res = convertView;
	        
	        // Reuses a recycled row when one is given. The switch below then resets the tags,
	        // texts and visibility.
	        if (res == null) 
	        	res = getActivity().getLayoutInflater().inflate(R.layout.cell_subsettings_item, null);
	        
	        optionNameView = (TextView) res.findViewById(R.id.optionName);
	        optionValueView = (TextView) res.findViewById(R.id.optionValue);
	        toggleCheckbox = (CheckBox) res.findViewById(R.id.toggleCheckbox);
	        
	        // A fresh listener is attached on each bind, before setChecked runs. It reads the key
	        // from the checkbox's tag at callback time, so a recycled checkbox writes to the key
	        // of its current row.
	        toggleCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	        {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					String key = (String)buttonView.getTag();
					
					try 
					{
						// Stores the flag as 1 or 0, the form that the click handler and the bind
						// compare with.
						mLocalSettings.put(key, isChecked ? 1 : 0);
					} 
					catch (JSONException e) { }					
				}	        	
	        	
	        });
	        
	        try
	        {
		        switch ( position )
		        {
		        	// Toggle row: the row view's tag is cleared, and the checkbox carries the
		        	// _enable key. The setChecked below may fire the listener, which writes back
		        	// the same value it just read.
		        	case 0: 
		        	{
		        		String optionKey = "sensor_hit_level1_enable";
		        	
		        		res.setTag(null);
		        		toggleCheckbox.setTag(optionKey);
		        		optionNameView.setText(getString(R.string.settings_option_control));
		    			optionValueView.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setVisibility(View.VISIBLE);
		        		toggleCheckbox.setEnabled(true);
		        		toggleCheckbox.setChecked(mLocalSettings.getInt(optionKey) == 1);
		        		
		        		break;
		        	}
		        	// Value row: the row view carries the key for the dialog, and the hidden,
		        	// disabled checkbox has no tag. The unit comes from the key's limits entry, or
		        	// is empty if there is none, and is appended to the number with no space.
		        	case 1: 
		        	{
		        		String optionKey = "sensor_hit_level1";
		        	
		        		res.setTag(optionKey);
		        		toggleCheckbox.setTag(null);
		    			optionNameView.setText(getString(R.string.settings_option_sensivity));
		    			optionValueView.setVisibility(View.VISIBLE);		    			
		    			String unit;
		    			
		    			try { unit = mDataSource.limits.getJSONObject(optionKey).getString("unit"); }
		    			catch ( JSONException e ) { unit = ""; }
		    			
		    			optionValueView.setText(Integer.toString(mLocalSettings.getInt(optionKey)) + unit);
		        		toggleCheckbox.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setEnabled(false);
		        		break;
		        	}
		        	case 2:
		        	{
		        		String optionKey = "sensor_hit_level2_enable";
		        	
		        		res.setTag(null);
		        		toggleCheckbox.setTag(optionKey);
		        		optionNameView.setText(getString(R.string.settings_option_control));
		    			optionValueView.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setVisibility(View.VISIBLE);
		        		toggleCheckbox.setEnabled(true);
		        		toggleCheckbox.setChecked(mLocalSettings.getInt(optionKey) == 1);		        		
		        		break;
		        	}
		        	case 3: 
		        	{
		        		String optionKey = "sensor_hit_level2";
		        	
		        		res.setTag(optionKey);
		        		toggleCheckbox.setTag(null);
		    			optionNameView.setText(getString(R.string.settings_option_sensivity));
		    			optionValueView.setVisibility(View.VISIBLE);
		    			String unit;
		    			
		    			try { unit = mDataSource.limits.getJSONObject(optionKey).getString("unit"); }
		    			catch ( JSONException e ) { unit = ""; }
		    			
		    			optionValueView.setText(Integer.toString(mLocalSettings.getInt(optionKey)) + unit);
		        		toggleCheckbox.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setEnabled(false);
		        		break;
		        	}    
		        	case 4: 
		        	{
		        		String optionKey = "sensor_ext_level1_enable";
		        	
		        		res.setTag(null);
		        		toggleCheckbox.setTag(optionKey);
		        		optionNameView.setText(getString(R.string.settings_option_control));
		    			optionValueView.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setVisibility(View.VISIBLE);
		        		toggleCheckbox.setEnabled(true);
		        		toggleCheckbox.setChecked(mLocalSettings.getInt(optionKey) == 1);		        		
		        		break;
		        	}	            
		        	case 5: 
		        	{
		        		String optionKey = "sensor_ext_level1";
		        	
		        		res.setTag(optionKey);
		        		toggleCheckbox.setTag(null);
		    			optionNameView.setText(getString(R.string.settings_option_sensivity));
		    			optionValueView.setVisibility(View.VISIBLE);
		    			String unit;
		    			
		    			try { unit = mDataSource.limits.getJSONObject(optionKey).getString("unit"); }
		    			catch ( JSONException e ) { unit = ""; }
		    			
		    			optionValueView.setText(Integer.toString(mLocalSettings.getInt(optionKey)) + unit);
		        		toggleCheckbox.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setEnabled(false);
		        		break;
		        	}
		        	case 6:
		        	{
		        		String optionKey = "sensor_ext_level2_enable";
		        	
		        		res.setTag(null);
		        		toggleCheckbox.setTag(optionKey);
		        		optionNameView.setText(getString(R.string.settings_option_control));
		    			optionValueView.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setVisibility(View.VISIBLE);
		        		toggleCheckbox.setEnabled(true);
		        		toggleCheckbox.setChecked(mLocalSettings.getInt(optionKey) == 1);		        		
		        		break;
		        	}	            
		        	case 7: 
		        	{
		        		String optionKey = "sensor_ext_level2";
		        	
		        		res.setTag(optionKey);
		        		toggleCheckbox.setTag(null);
		    			optionNameView.setText(getString(R.string.settings_option_sensivity));
		    			optionValueView.setVisibility(View.VISIBLE);
		    			String unit;
		    			
		    			try { unit = mDataSource.limits.getJSONObject(optionKey).getString("unit"); }
		    			catch ( JSONException e ) { unit = ""; }
		    			
		    			optionValueView.setText(Integer.toString(mLocalSettings.getInt(optionKey)) + unit);
		        		toggleCheckbox.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setEnabled(false);
		        		break;
		        	}
		        	// Movement has no toggle row, which is why the click handler exempts position
		        	// 8 from the enable check.
		        	case 8: 
		        	{
		        		String optionKey = "sensor_move";
		        	
		        		res.setTag(optionKey);
		        		toggleCheckbox.setTag(null);
		    			optionNameView.setText(getString(R.string.settings_option_sensivity));
		    			optionValueView.setVisibility(View.VISIBLE);
		    			String unit;
		    			
		    			try { unit = mDataSource.limits.getJSONObject(optionKey).getString("unit"); }
		    			catch ( JSONException e ) { unit = ""; }
		    			
		    			optionValueView.setText(Integer.toString(mLocalSettings.getInt(optionKey)) + unit);
		        		toggleCheckbox.setVisibility(View.INVISIBLE);
		        		toggleCheckbox.setEnabled(false);
		        		break;
		        	}	            
		        }
	        }
	        catch (Exception ex)
	        {
	        	
	        }
	    
	        // If a read failed above, such as a key missing from the local copy, the row is
	        // returned only partly bound.
	        return (res);
		}		
				
		@Override
		public void configurePinnedHeader(View header, int position, int alpha) 
		{
			TextView lSectionHeader = (TextView) header;
			// Shows the title of the section that holds the given position.
			lSectionHeader.setText((String)getSections()[getSectionForPosition(position)]);
		}

		// The first four sections hold a toggle row and a value row each, the move section a single row
		@Override
		public int getPositionForSection(int section) 
		{
			return (section < 4 ? section*2 : (section==4 ? 8 : 9));
		}

		@Override
		public int getSectionForPosition(int position) 
		{
			// Inverse of getPositionForSection: position 5 gives 5/2 = 2, and position 8 gives
			// section 4.
			return (position < 8 ? position/2 : (position==8 ? 4 : 5));
		}

		@Override
		public Object[] getSections() 
		{
			// Five titles, one per section, in row order, built anew on each call.
			return new Object[]{
					getString(R.string.settings_header_hit_level1),
					getString(R.string.settings_header_hit_level2),
					getString(R.string.settings_header_ext_level1),
					getString(R.string.settings_header_ext_level2),
					getString(R.string.settings_header_move),
			};
		}
	};	
	
}
