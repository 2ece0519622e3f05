/*
 * Shows account and system settings as a sectioned list. On first start it fetches the profile,
 * and then the system data, in two chained POST requests, and the list only becomes visible once
 * both have arrived. The adapter reports no rows until both JSON objects are set, and then ten
 * fixed rows in three sections. Row taps either toggle auto-wakeup, edit email or phone in memory,
 * open password change or open an update link. The save menu item sends those values back. The
 * auto-wakeup flag lives in RuntimeStorage and is shared by the fetch, the checkbox and the save.
 */
package com.zenleza.pandora.carsettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
	private SettingsAdapter mAdapter;

	private AmazingListView mListView;
	/**
	 * Set on the first onStart so the fetch runs once per fragment instance. After a failed fetch
	 * it stays true, so returning to the screen does not retry.
	 */
	private boolean mLoaded;

	/**
	 * Each holds the "data" object of its response. Both stay null until fetched, which keeps the
	 * adapter's count at zero.
	 */
	private JSONObject mProfile, mSystemData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_subsettings, container, false);

		mAdapter = new SettingsAdapter();

		mListView = (AmazingListView) contentView.findViewById(R.id.listView);
		// configurePinnedHeader casts the header view it receives straight to TextView.
		mListView.setPinnedHeaderView(inflater.inflate(R.layout.view_history_section_header, mListView, false));
		mListView.setAdapter(mAdapter);
		mListView.setScrollbarFadingEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Every row layout has this checkbox, but only row 0 shows it. Flipping it fires
				// the row's listener, which writes RuntimeStorage.autowakeup.
				CheckBox toggleCheckbox = (CheckBox) v.findViewById(R.id.toggleCheckbox);

				if (toggleCheckbox.getVisibility() == View.VISIBLE) {
					toggleCheckbox.setChecked(!toggleCheckbox.isChecked());
				} else if (position == 2 || position == 3) {
					// getString throws when the key is absent, and then no dialog is shown at all.
					try {
						final String option = (String) v.getTag();
						String optionValue;

						if (position == 2) {
							optionValue = mProfile.getString("email");
						} else {
							optionValue = mProfile.getString("phone");
						}

						TextView optionNameView = (TextView) v.findViewById(R.id.optionName);

						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

						alert.setTitle(optionNameView.getText());

						final EditText input = new EditText(getActivity());

						if (position == 2) {
							input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						} else {
							input.setInputType(InputType.TYPE_CLASS_PHONE);
						}

						if (optionValue != null) {
							input.setText(optionValue);
						}

						alert.setView(input);

						// Confirming changes only mProfile in memory and redraws the list. Nothing
						// reaches the server until the save item is chosen.
						alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Editable value = input.getText();

								try {
									mProfile.put(option, value);

									mAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
								}
							}
						});

						alert.show();
					} catch (JSONException e) {
					}
				} else if (position == 4) {
					Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);

					startActivity(intent);
				} else if (position == 5) {
					try {
						// A missing key throws and is ignored, and an empty link does nothing, so
						// the row is inert until a link is supplied.
						String link = mSystemData.getString("new_po_link");

						if (link != null && link.length() > 0) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

							startActivity(browserIntent);
						}
					} catch (Exception e) {
					}
				} else if (position == 7) {
					try {
						// Same handling as row 5, but for the voice update link.
						String link = mSystemData.getString("new_voice_po_link");

						if (link != null && link.length() > 0) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

							startActivity(browserIntent);
						}
					} catch (Exception e) {
					}
				}
			}
		});

		return contentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called and the save item does not appear.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!mLoaded) {
			mLoaded = true;

			update();
		}
	}

	private void update() {
		// The list stays hidden and disabled while loading. Only a successful getSystemData makes
		// it visible again.
		mListView.setVisibility(AmazingListView.INVISIBLE);

		getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		mListView.setEnabled(false);

		// Success needs a non-null result, statusCode 200, a "data" object and an int
		// "autowakeup". Any JSONException counts as failure.
		PostRequest request = new PostRequest("online_user", "getprofile") {
			protected void onPostExecute(JSONObject result) {
				boolean ok = false;

				if (result != null) {
					try {
						if (statusCode == 200) {
							mProfile = result.getJSONObject("data");

							// 1 means on, and any other number means off. mProfile is already
							// assigned when a missing key throws here, but the list still stays
							// hidden.
							RuntimeStorage.autowakeup = (mProfile.getInt("autowakeup") == 1) ? true : false;

							ok = true;
						}
					} catch (JSONException e) {
					}
				}

				if (ok) {
					// Chains the second request. The spinner stays up until it completes.
					getSystemData();
				} else {
					try {
						getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					} catch (Exception e) {
					}

					String message = null;

					if (result != null) {
						try {
							// A server-supplied "msg" passed through Pandora.checkMessage wins
							// over the generic text below.
							message = Pandora.checkMessage(result.getString("msg"));
						} catch (JSONException e) {
						}
					}

					// A detached fragment has no resources; its toast is dropped below.
					if (message == null && isAdded()) {
						message = getString(R.string.toast_profile_unable_fetch);
					}

					try {
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
					}

					// The list is re-enabled but stays invisible, because only the system-data
					// success path shows it.
					mListView.setEnabled(true);
				}
			}
		};

		// getprofile is sent with no parameters.
		request.execute(new HashMap[] {});
	}

	private void getSystemData() {
		PostRequest request = new PostRequest("alarm", "getsystemdata") {
			protected void onPostExecute(JSONObject result) {
				boolean ok = false;

				if (result != null) {
					try {
						if (statusCode == 200) {
							// Success needs statusCode 200 and a "data" object.
							mSystemData = result.getJSONObject("data");

							ok = true;
						}
					} catch (JSONException e) {
					}
				}

				try {
					// The spinner is hidden whatever the outcome. The try covers a fragment whose
					// view is already gone.
					getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
				} catch (Exception e) {
				}

				if (ok) {
					mListView.setVisibility(AmazingListView.VISIBLE);

					// The adapter's count jumps from 0 to 10 here, since both objects are now set.
					mAdapter.notifyDataSetChanged();
				} else {
					String message = null;

					if (result != null) {
						try {
							message = Pandora.checkMessage(result.getString("msg"));
						} catch (JSONException e) {
						}
					}

					// A detached fragment has no resources; its toast is dropped below.
					if (message == null && isAdded()) {
						message = getString(R.string.toast_systemdata_unable_fetch);
					}

					try {
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
					}
				}

				// Re-enabled on both outcomes, so a failed system fetch leaves an enabled but
				// invisible list.
				mListView.setEnabled(true);
			}
		};

		request.execute(new HashMap[] {});
	}

	private void saveProfile() {
		PostRequest request = new PostRequest("online_user", "setprofile") {
			protected void onPostExecute(JSONObject result) {
				boolean ok = false;

				if (result != null) {
					try {
						if (statusCode == 200) {
							// A 200 response counts as saved only when "data" is boolean true. A
							// missing or non-boolean value throws and counts as failure.
							ok = result.getBoolean("data");
						}
					} catch (JSONException e) {
					}
				}

				try {
					// Hides the spinner that onOptionsItemSelected showed before calling
					// saveProfile.
					getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
				} catch (Exception e) {
				}

				if (!ok) {
					String message = null;

					if (result != null) {
						try {
							message = Pandora.checkMessage(result.getString("msg"));
						} catch (JSONException e) {
						}
					}

					// A detached fragment has no resources; its toast is dropped below.
					if (message == null && isAdded()) {
						message = getString(R.string.toast_profile_unable_save);
					}

					try {
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
					}
				}
			}
		};

		HashMap<String, String> params = new HashMap<String, String>();

		// Sends the current checkbox state, because the checkbox listener keeps RuntimeStorage in
		// step.
		int autowakeup = (RuntimeStorage.autowakeup) ? 1 : 0;

		params.put("autowakeup", Integer.toString(autowakeup));

		// A missing key ends this block early, so later keys are left out of the map, but the
		// request is still sent with whatever was put.
		try {
			params.put("phone", mProfile.getString("phone"));
			params.put("email", mProfile.getString("email"));
		} catch (JSONException e) {
		}

		request.execute(new HashMap[] { params });
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.subsettings_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();

			handled = true;
			break;
		case R.id.saveItem:
			// The spinner is shown here and hidden in saveProfile's callback.
			getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

			saveProfile();

			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Hides the spinner and toasts on failure. The try swallows the exception thrown when the view
	 * or activity is gone.
	 */
	public void updateFinished(boolean isSuccessful) {
		try {
			getView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

			if (!isSuccessful) {
				Toast.makeText(getActivity(), R.string.toast_settings_unable_to_save, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fixed layout: position 0 is auto-wakeup, 1–4 are profile rows and 5–9 are system rows.
	 * Values are read straight from the fragment's JSON fields.
	 */
	private class SettingsAdapter extends AmazingAdapter {
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are built by position, so no item objects are needed.
		 */
		public JSONObject getItem(int position) {
			return null;
		}

		public int getCount() {
			int count = 0;

			if (mSystemData != null && mProfile != null) {
				// Ten rows only when both fetches have succeeded, otherwise an empty list.
				count = 10;
			}

			return count;
		}

		@Override
		protected void onNextPageRequested(int page) {
			// no pages to request
		}

		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
			if (displaySectionHeader) {
				TextView headerView = (TextView) view.findViewById(R.id.header);

				headerView.setVisibility(View.VISIBLE);
				headerView.setText((CharSequence) getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			View res = convertView;

			if (res == null) {
				// Inflated without a parent, and reused when the list passes back a recycled view.
				res = getActivity().getLayoutInflater().inflate(R.layout.cell_subsettings_item, null);
			}

			TextView optionNameView = (TextView) res.findViewById(R.id.optionName);
			TextView optionValueView = (TextView) res.findViewById(R.id.optionValue);
			CheckBox toggleCheckbox = (CheckBox) res.findViewById(R.id.toggleCheckbox);

			// A fresh listener is set on every bind, before setChecked below. Binding row 0
			// therefore fires it and writes the same value back to RuntimeStorage.
			toggleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					RuntimeStorage.autowakeup = isChecked;
				}
			});

			// Any exception in binding is swallowed. A missing key leaves the value cell with
			// whatever text a recycled view already held.
			try {
				if (position == 0) {
					optionNameView.setText(getString(R.string.settings_option_autowakeup));
					optionValueView.setVisibility(View.INVISIBLE);

					toggleCheckbox.setChecked(RuntimeStorage.autowakeup);
					toggleCheckbox.setVisibility(View.VISIBLE);
					toggleCheckbox.setEnabled(true);
				} else {
					toggleCheckbox.setVisibility(View.INVISIBLE);
					toggleCheckbox.setEnabled(false);

					optionValueView.setVisibility(View.VISIBLE);
					// Rows 5 and 7 colour their value, so a recycled view takes the plain colour
					// of the name again.
					optionValueView.setTextColor(optionNameView.getTextColors());

					// Cleared so that only rows 2 and 3 carry a tag, whatever row this view showed
					// before.
					res.setTag(null);

					if (position == 1) {
						optionNameView.setText(getString(R.string.settings_option_limit));

						optionValueView.setText(Integer.toString(mProfile.getInt("wakeupleft")));
					} else if (position == 2) {
						optionNameView.setText(getString(R.string.settings_option_email));

						optionValueView.setText(mProfile.getString("email"));

						res.setTag("email");
					} else if (position == 3) {
						optionNameView.setText(getString(R.string.settings_option_phone));

						optionValueView.setText(mProfile.getString("phone"));

						res.setTag("phone");
					} else if (position == 4) {
						optionNameView.setText(getString(R.string.settings_option_changepass));

						optionValueView.setVisibility(View.INVISIBLE);
					} else if (position == 5) {
						optionNameView.setText(getString(R.string.settings_option_firmware_version));

						optionValueView.setText(mSystemData.getString("po_version").trim());

						try {
							// Green for Pandora.UpdateTypes.Update, red for CriticalUpdate, and
							// grey for any other value or a missing key.
							int newFirmware = mSystemData.getInt("new_po_version");

							if (newFirmware == Pandora.UpdateTypes.Update) {
								optionValueView.setTextColor(Color.rgb(121, 187, 58));
							} else if (newFirmware == Pandora.UpdateTypes.CriticalUpdate) {
								optionValueView.setTextColor(Color.rgb(255, 0, 0));
							} else {
								optionValueView.setTextColor(Color.rgb(170, 170, 170));
							}
						} catch (JSONException e) {
							optionValueView.setTextColor(Color.rgb(170, 170, 170));
						}
					} else if (position == 6) {
						optionNameView.setText(getString(R.string.settings_option_serial));

						optionValueView.setText(mSystemData.getString("serial").trim());
					} else if (position == 7) {
						optionNameView.setText(getString(R.string.settings_option_voice_version));

						optionValueView.setText(mSystemData.getString("voice_version"));

						try {
							int newFirmware = mSystemData.getInt("new_voice_po_version");

							if (newFirmware == Pandora.UpdateTypes.Update) {
								optionValueView.setTextColor(Color.rgb(121, 187, 58));
							} else if (newFirmware == Pandora.UpdateTypes.CriticalUpdate) {
								optionValueView.setTextColor(Color.rgb(255, 0, 0));
							} else {
								optionValueView.setTextColor(Color.rgb(170, 170, 170));
							}
						} catch (JSONException e) {
							optionValueView.setTextColor(Color.rgb(170, 170, 170));
						}
					} else if (position == 8) {
						optionNameView.setText(getString(R.string.settings_option_system_phone));

						optionValueView.setText(mSystemData.getString("phone_number"));
					} else if (position == 9) {
						optionNameView.setText(getString(R.string.settings_option_cash_amount));

						try {
							JSONObject balance = mSystemData.getJSONObject("balance") ;
							// Both parts are trimmed and shown as value then date in brackets, for
							// example "120" and "yesterday" give "120 (yesterday)". A missing
							// balance or field shows the unknown text instead.
							String value = balance.getString("value") .trim(), date = balance.getString("date") .trim();
							
							optionValueView.setText(String.format(Locale.US, "%1$s (%2$s)", value, date));
						} catch (JSONException e) {
							optionValueView.setText(R.string.settings_value_unknown);
						}
					}
				}
			} catch (Exception e) {
			}

			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText((CharSequence) getSections()[getSectionForPosition(position)]);
		}

		@Override
		public int getPositionForSection(int section) {
			// The inverse of getSectionForPosition: section 0 starts at row 0, section 1 at row 1,
			// and any other section at row 5.
			if (section == 0)
				return 0;
			if (section == 1)
				return 1;

			return 5;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Row 0 is section 0, rows 1–4 are section 1, and rows 5 onward are section 2. For
			// example, row 7 falls in section 2.
			if (position == 0)
				return 0;
			if (position < 5)
				return 1;

			return 2;
		}

		@Override
		public Object[] getSections() {
			// Built fresh on each call through getString, so it needs the fragment to be attached.
			return new Object[] { getString(R.string.settings_header_autowakeup), getString(R.string.settings_header_profile), getString(R.string.settings_header_system) };
		}
	}
}
