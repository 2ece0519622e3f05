/*
 * Shows a fixed seven-row settings list, split into a security section and an application section
 * under a pinned header, and keeps each option in SettingsStorage. Rows 0 to 4 carry a checkbox,
 * while rows 5 and 6 open the legal and about screens instead. Tapping a row flips its visible
 * checkbox. The checkbox's change listener finds the row by the position kept in its tag and saves
 * the matching setting. The click handler itself runs the PIN prompt and the screen launches. Each
 * time a row is bound, its checked state is read back from storage.
 */
package com.zenleza.pandora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.google.android.c2dm.C2DMessaging;

public class AppSettingsActivity extends Activity {
	
	SettingsAdapter adapter;
	AmazingListView listView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appsettings);
			
		listView = (AmazingListView)findViewById(R.id.listView);

		// configurePinnedHeader casts this view straight to a TextView, so the inflated layout's
		// root has to be one.
		View pinnedHeaderView = LayoutInflater.from(this).inflate(R.layout.history_section_header, listView,false);
		listView.setPinnedHeaderView(pinnedHeaderView);
        adapter = new SettingsAdapter();
		listView.setAdapter(adapter);
		
		listView.setScrollbarFadingEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				CheckBox ch = (CheckBox)v.findViewById(R.id.toggleCheckbox);
				// Rows 5 and 6 hide their checkbox, so only rows 0 to 4 are flipped here; the flip
				// then reaches the checkbox listener set in getAmazingView.
				if (ch.getVisibility()==View.VISIBLE) {
					ch.setChecked(!ch.isChecked());
				}
				// checkbox listener handles another events
				if (position==0) { // Pin
					// The checkbox was already flipped above, so checked here means the user just
					// turned the PIN on and is asked for it; unchecked clears the stored value.
					if (ch.isChecked()) {
            			// The stored PIN, if any, prefills the field so reopening the prompt shows
            			// the current one.
            			final String value = SettingsStorage.getInstance().getString(AppSettingsActivity.this,"pin");              	
            			final AlertDialog.Builder alert = new AlertDialog.Builder(AppSettingsActivity.this);
            			alert.setTitle(R.string.settings_option_pin);
            			          			
            			final EditText input = new EditText(AppSettingsActivity.this);
            			if (position==2)  {
            				input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);	
            			} else {
            				input.setInputType(InputType.TYPE_CLASS_PHONE);	
            			}
            			if (value!=null) {
            				input.setText(value);
            			}
            			alert.setView(input);
            			alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int whichButton) {
            					final Editable text = input.getText();
            					// Whatever is typed is saved on close; an empty entry is stored as
            					// an empty string, which the row shows as unchecked the next time
            					// it is bound.
            					SettingsStorage.getInstance().saveString(AppSettingsActivity.this, "pin", text.toString());		          					      					
            				}
            			});	          			
            			alert.show();

					} else {
						// Saving null removes the PIN; when the row is bound again, the missing
						// value makes it show unchecked.
						SettingsStorage.getInstance().saveString(AppSettingsActivity.this, "pin",null);
					}
				} else if (position==5) { // Legal
					Intent myIntent = new Intent(AppSettingsActivity.this, LegalActivity.class);
					AppSettingsActivity.this.startActivity(myIntent);
				} else if (position==6) { // About app
					Intent myIntent = new Intent(AppSettingsActivity.this, AboutAppActivity.class);
					AppSettingsActivity.this.startActivity(myIntent);					
				}				
			}
		});
	}

	/**
	 * Adapter with seven rows and no backing items: getItem returns null and each id equals its
	 * position, so a row's content is chosen purely by position in getAmazingView.
	 */
	private class SettingsAdapter extends AmazingAdapter {

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			// When the list asks for a header on this row, the section title is shown; otherwise
			// the header view is hidden, so a reused view does not keep an old title.
			if (displaySectionHeader) {
				TextView lSectionHeader = (TextView) view.findViewById(R.id.header);
				lSectionHeader.setVisibility(View.VISIBLE);
				lSectionHeader.setText((CharSequence)getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(final int position, final View convertView,
				final ViewGroup parent) {
			View res = convertView;
	 
			// A recycled row view is reused as is; only a missing one is inflated.
			if (res == null)
				res = getLayoutInflater().inflate(R.layout.appsettings_item_cell, null);

			final TextView optionName = (TextView) res.findViewById(R.id.optionName);
			final CheckBox toggleCheckbox = (CheckBox) res.findViewById(R.id.toggleCheckbox);
			
			// A new listener replaces the one from the view's previous row. Because it is attached
			// before setChecked below, a change of state while binding also reaches it, and the
			// tag is set first so the listener sees this row's position.
			toggleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {		
					SettingsStorage store = SettingsStorage.getInstance();
					// The tag is the row position set during binding; only rows 0 to 4 get one.
					int pos = (Integer)buttonView.getTag();
					if (pos==1) { // Auto login
							// Turning auto login on copies the current session's login and
							// password into storage; turning it off clears only the password and
							// leaves the login.
							store.saveBoolean(AppSettingsActivity.this, "autologin", isChecked);
							if (isChecked) {
								SettingsStorage.getInstance().saveString(AppSettingsActivity.this, "login",
										RuntimeStorage.login);
								SettingsStorage.getInstance().saveString(AppSettingsActivity.this, "password",
										RuntimeStorage.password);
							} else {
								SettingsStorage.getInstance().saveString(AppSettingsActivity.this, "password",null);
							}
					} else if (pos==2) { // Sounds
						store.saveBoolean(AppSettingsActivity.this, "sounds",isChecked);
					} else if (pos==3) { // Auto smart parking
						store.saveBoolean(AppSettingsActivity.this, "autoSmartParking",isChecked);
					} else if (pos==4) { // Notifications
						store.saveBoolean(AppSettingsActivity.this, "notifications",isChecked);			        			
						// Turning notifications on registers with C2DM using the sender account
						// from resources; turning them off unregisters, and the receiver then
						// ignores registration errors.
						if (isChecked) {
							C2DMessaging.register(AppSettingsActivity.this, getString(R.string.c2dm_reg_email));
						} else {
							C2DMessaging.unregister(AppSettingsActivity.this);
						}
					} 
				}
			});
	       		
			SettingsStorage store = SettingsStorage.getInstance();
			
			if (position==5) { // Legal
				optionName.setText(R.string.settings_option_legal);	        		
				// Rows 5 and 6 hide and disable the checkbox so the click handler skips flipping
				// it.
				toggleCheckbox.setVisibility(View.INVISIBLE);			
				toggleCheckbox.setEnabled(false);	        					
			} else if (position==6) {
				optionName.setText(R.string.settings_option_aboutapp);
				toggleCheckbox.setVisibility(View.INVISIBLE);			
				toggleCheckbox.setEnabled(false);
			} else {
				toggleCheckbox.setVisibility(View.VISIBLE);			
				toggleCheckbox.setEnabled(true);
				toggleCheckbox.setTag(position);
				if (position==0) { // Pin
					// The PIN checkbox ignores direct taps, so it changes only through the row
					// click that also opens the PIN prompt.
					toggleCheckbox.setClickable(false);
					optionName.setText(R.string.settings_option_pin_enable);
					// If getString returns null, length() throws and the catch shows the row
					// unchecked; an empty PIN also shows unchecked.
					try {
						toggleCheckbox.setChecked((store.getString(AppSettingsActivity.this, "pin").length()>0)?true:false);
					} catch (Exception e) {
						toggleCheckbox.setChecked(false);
					}
				} else if (position==1) {
					optionName.setText(R.string.settings_option_autologin);
					toggleCheckbox.setChecked(store.getBoolean(AppSettingsActivity.this, "autologin"));
				} else if (position==2) {
					optionName.setText(R.string.settings_option_sounds);
					toggleCheckbox.setChecked(store.getBoolean(AppSettingsActivity.this, "sounds"));
				} else if (position==3) {
					optionName.setText(R.string.settings_option_autosmartparking);
					toggleCheckbox.setChecked(store.getBoolean(AppSettingsActivity.this, "autoSmartParking"));
				} else if (position==4) {
					optionName.setText(R.string.settings_option_notifications);
					toggleCheckbox.setChecked(store.getBoolean(AppSettingsActivity.this, "notifications"));
				} 
			}
	        
			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView)header;
			lSectionHeader.setText((CharSequence)getSections()[getSectionForPosition(position)]);
			 
		}

		@Override
		public int getPositionForSection(int section) {
			// Section 0 starts at row 0 and section 1 at row 2, matching getSectionForPosition
			// below: rows 0 and 1 are security, rows 2 to 6 application, e.g. row 4 maps to
			// section 1, which starts at row 2.
			return (section==0)?0:2;
		}

		@Override
		public int getSectionForPosition(int position) {
			return (position<2)?0:1;
		}

		@Override
		public Object[] getSections() {
			// The titles are read from string resources on each call, in section-index order.
			Object[] sections = new Object[2];
			sections[0] = AppSettingsActivity.this.getString(R.string.settings_header_security);
			sections[1] = AppSettingsActivity.this.getString(R.string.settings_header_application);
			return sections;		
		}
	}		
}
