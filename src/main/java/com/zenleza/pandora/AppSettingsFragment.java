/*
 * Shows an eight-row settings list in two sections with pinned headers. Rows 0–4 are on/off
 * options, and rows 5–7 open a dialog or a local web page. The adapter binds each row from
 * SettingsStorage and gives each checkbox a listener that writes changes straight back, using the
 * row position stored in the checkbox tag. The row click listener flips the checkbox and handles
 * the PIN prompt and the rows that have no checkbox. The nested dialog fragment lists only the
 * main-button modes whose enable flags are set and stores the chosen one.
 */
package com.zenleza.pandora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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

import com.zenleza.pandora.common.Logger;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_appsettings, container, false);

		final AmazingListView listView = (AmazingListView)contentView.findViewById(R.id.listView);
		listView.setPinnedHeaderView(inflater.inflate(R.layout.view_history_section_header, listView, false));

		SettingsAdapter adapter = new SettingsAdapter();
		listView.setAdapter(adapter);
		listView.setScrollbarFadingEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox toggleCheckbox = (CheckBox)view.findViewById(R.id.toggleCheckbox);
				// Only rows with a visible checkbox are flipped here. For rows 1–4 the flip fires
				// the adapter's checked-change listener, which saves the value, so this listener
				// has nothing more to do for them.
				if (toggleCheckbox.getVisibility() == View.VISIBLE) {
					toggleCheckbox.setChecked(!toggleCheckbox.isChecked());
				}

				// The checkbox has already been flipped, so checked means the user just turned the
				// PIN on. That case prompts for a PIN prefilled with the stored one, and unchecked
				// clears the stored PIN. Dismissing the prompt without pressing the button saves
				// nothing.
				if (position == 0) {
					if (toggleCheckbox.isChecked()) {
						final String optionValue = SettingsStorage.getString(getActivity(), "pin");

						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.settings_option_pin);

						final EditText input = new EditText(getActivity());
						input.setInputType(InputType.TYPE_CLASS_PHONE);
						if (optionValue != null) {
							input.setText(optionValue);
						}
						alert.setView(input);

						alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Editable value = input.getText();
								SettingsStorage.saveString(getActivity(), "pin", value.toString());
							}
						});
						alert.show();
					}
					else {
						SettingsStorage.saveString(getActivity(), "pin", null);
					}
				}
				else
				if (position == 5) {
					// Hosted by the child fragment manager so the dialog belongs to this fragment.
					MainButtonConfigFragment mainButtonDialog = new MainButtonConfigFragment();
					mainButtonDialog.show(getChildFragmentManager(), "MainButtonConfigFragment");
				}
				else
				if (position == 6) {
					// Rows 6 and 7 open the same activity and differ only in the bundled asset
					// page and the title extras.
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("url", "file:///android_asset/legal.html");
					intent.putExtra("title", getString(R.string.settings_option_legal));
					startActivity(intent);
				}
				else
				if (position == 7) {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("url", "file:///android_asset/about.html");
					intent.putExtra("title", getString(R.string.settings_option_aboutapp));
					startActivity(intent);
				}
			}
		});

		return contentView;
	}

	private final class SettingsAdapter extends AmazingAdapter {

		@Override
		public int getCount() {
			// Positions are hard-coded here, in getAmazingView, in the click listener and in the
			// section mapping, so adding a row means changing all four.
			return 8;
		}

		@Override
		public Object getItem(int position) {
			// Rows have no backing objects, and the position alone picks the option.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if (displaySectionHeader) {
				TextView header = (TextView)view.findViewById(R.id.header);
				header.setVisibility(View.VISIBLE);
				// The header text comes from getSections, indexed by the section that
				// getSectionForPosition gives for this row.
				header.setText((String)getSections()[getSectionForPosition(position)]);
			}
			else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View cellView = convertView;
			if (cellView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				cellView = inflater.inflate(R.layout.cell_appsettings_item, null);
			}

			TextView optionNameView = (TextView)cellView.findViewById(R.id.optionName);
			final CheckBox toggleCheckbox = (CheckBox)cellView.findViewById(R.id.toggleCheckbox);

			// Recycled views keep their checkbox, so the listener is replaced on every bind. It
			// reads the row from the tag rather than from the bound position.
			toggleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int position = (Integer)buttonView.getTag();
					Context context = getActivity();
				    // Position 0 has no branch, because the PIN is stored only by the row click
				    // listener.
				    if (position == 1) {
				    	SettingsStorage.saveBoolean(context, "autologin", isChecked);
				    	// Turning auto-login on copies the current session's login and password
				    	// from RuntimeStorage. Turning it off clears only the password and keeps
				    	// the login.
				    	if (isChecked) {
				    		SettingsStorage.saveString(context, "login", RuntimeStorage.login);
							SettingsStorage.saveString(context, "password", RuntimeStorage.password);
				    	}
				    	else {
				    		SettingsStorage.saveString(context, "password", null);
				    	}
				    }
				    else if (position == 2) {
				    	SettingsStorage.saveBoolean(context, "sounds", isChecked);
				    }
				    else if (position == 3) {
				    	SettingsStorage.saveBoolean(context, "autoSmartParking", isChecked);
				    }
				    else if (position == 4) {
				    	SettingsStorage.saveBoolean(context, "notifications", isChecked);
				    	if (isChecked) {
				    		// Registration only starts when Play Services is available and no
				    		// registration id is stored yet, which is signalled by an empty id.
				    		if (GcmHelper.checkPlayServices(context)) {
				    			String regId = GcmHelper.getRegistrationId(context);
				    			if (regId.isEmpty()) {
				    				GcmHelper.registerInBackground(context);
				    			}
				    		}
				    		else {
				    			Logger.infoLog(this, "No valid Google Play Services APK found.");
				    		}
				    	}
				    	else {
				    		GcmHelper.unregisterInBackground(context);
				    	}
				    }
				}
			});

			Context context = getActivity();
			// INVISIBLE keeps the checkbox's space in the layout. It also makes the row click
			// listener skip toggling these rows.
			if (position == 5) {
				optionNameView.setText(R.string.settings_option_main_button_config);
				toggleCheckbox.setVisibility(View.INVISIBLE);
				toggleCheckbox.setEnabled(false);
			}
			else if (position == 6) {
				optionNameView.setText(R.string.settings_option_legal);
				toggleCheckbox.setVisibility(View.INVISIBLE);
				toggleCheckbox.setEnabled(false);
			}
			else if (position == 7) {
				optionNameView.setText(R.string.settings_option_aboutapp);
				toggleCheckbox.setVisibility(View.INVISIBLE);
				toggleCheckbox.setEnabled(false);
			}
			else {
				toggleCheckbox.setVisibility(View.VISIBLE);
				toggleCheckbox.setEnabled(true);
				// The tag must be set before the setChecked calls below. When a recycled checkbox
				// changes state there, the listener fires and saves to the key of the tagged row.
				// If the tag were set later, the value would be written under the previous row's
				// key.
				toggleCheckbox.setTag(position);

				if (position == 0) {
					toggleCheckbox.setClickable(false); // row click toggles the PIN option and opens the PIN dialog
					optionNameView.setText(R.string.settings_option_pin_enable);
					// When no PIN is stored, getString may return null and length() would throw.
					// The catch then shows the row unchecked, and an empty string also counts as
					// no PIN.
					try {
						boolean hasPin = SettingsStorage.getString(context, "pin").length() > 0;
						toggleCheckbox.setChecked(hasPin);
					}
					catch (Exception e) {
						toggleCheckbox.setChecked(false);
					}
				}
				else if (position == 1) {
					optionNameView.setText(R.string.settings_option_autologin);
					toggleCheckbox.setChecked(SettingsStorage.getBoolean(context, "autologin"));
				}
				else if (position == 2) {
					optionNameView.setText(R.string.settings_option_sounds);
					toggleCheckbox.setChecked(SettingsStorage.getBoolean(context, "sounds"));
				}
				else if (position == 3) {
					optionNameView.setText(R.string.settings_option_autosmartparking);
					toggleCheckbox.setChecked(SettingsStorage.getBoolean(context, "autoSmartParking"));
				}
				else if (position == 4) {
					optionNameView.setText(R.string.settings_option_notifications);
					toggleCheckbox.setChecked(SettingsStorage.getBoolean(context, "notifications"));
				}
			}

			return cellView;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView sectionHeader = (TextView)header;
	    	sectionHeader.setText((String)getSections()[getSectionForPosition(position)]);
		}

		@Override
		public int getPositionForSection(int section) {
			// Section 0 (security) covers positions 0–1, and section 1 (application) covers
			// positions 2–7. For example, position 5 gives section 1 and the application header.
			return (section == 0) ? 0 : 2;
		}

		@Override
		public int getSectionForPosition(int position) {
			return (position < 2) ? 0 : 1;
		}

		@Override
		public Object[] getSections() {
			// The array order must match the section indices used by the two methods above.
			return new Object[] { getString(R.string.settings_header_security), getString(R.string.settings_header_application) };
		}
	}

	/**
	 * Builds parallel lists of titles and mode values, so the index chosen in the list maps
	 * directly to the mode to store.
	 */
	public static final class MainButtonConfigFragment extends DialogFragment {

		private List<CharSequence> mTitles;
		private List<Integer> mModes;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mTitles = new ArrayList<>();
			mModes = new ArrayList<>();

			// i counts the entries added so far, so selectedIndex is a position in the filtered
			// list. For example, with tracking disabled, heater and beep enabled, and PANIC
			// stored, beep is at index 1.
			int i = 0;
			int selectedIndex = 0;
			// If the stored mode matches no listed entry, selectedIndex stays 0 and the first
			// entry is preselected.
			int currentMode = SettingsStorage.getInt(getActivity(), "mainButtonMode");
			if (SettingsStorage.enableTrackingCommand) {
				mTitles.add(getString(R.string.main_button_option_tracking));
				mModes.add(Pandora.MainButtonMode.TRACKING);
				if (currentMode == Pandora.MainButtonMode.TRACKING) {
					selectedIndex = i;
				}
				i++;
			}

			if (SettingsStorage.enableHeaterCommand) {
				mTitles.add(getString(R.string.main_button_option_heater));
				mModes.add(Pandora.MainButtonMode.HEAT);
				if (currentMode == Pandora.MainButtonMode.HEAT) {
					selectedIndex = i;
				}
				i++;
			}

			if (SettingsStorage.enableBeepCommand) {
				mTitles.add(getString(R.string.main_button_option_beep));
				mModes.add(Pandora.MainButtonMode.PANIC);
				if (currentMode == Pandora.MainButtonMode.PANIC) {
					selectedIndex = i;
				}
				i++;
			}

			if (SettingsStorage.enableTrunkCommand) {
				mTitles.add(getString(R.string.main_button_option_trunk));
				mModes.add(Pandora.MainButtonMode.TRUNK);
				if (currentMode == Pandora.MainButtonMode.TRUNK) {
					selectedIndex = i;
				}
				i++;
			}

			// This is the last entry, so i is not advanced afterwards.
			if (SettingsStorage.enableLightCommand) {
				mTitles.add(getString(R.string.main_button_option_light));
				mModes.add(Pandora.MainButtonMode.LIGHT_ROAD);
				if (currentMode == Pandora.MainButtonMode.LIGHT_ROAD) {
					selectedIndex = i;
				}
			}

			if (selectedIndex == -1) {
				selectedIndex = 0;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.settings_option_main_button_config)
				.setSingleChoiceItems(mTitles.toArray(new CharSequence[mTitles.size()]), selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsStorage.saveInt(getActivity(), "mainButtonMode", mModes.get(which));
						dialog.dismiss();
					}
				});
			return builder.create();
		}
	}
}
