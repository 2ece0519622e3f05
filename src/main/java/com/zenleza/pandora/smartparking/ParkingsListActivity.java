/*
 * Shows the parkings saved in the "parkings" settings array as a list with the newest entry on
 * top, each row giving a reformatted date, an optional address and an optional thumbnail. Tapping
 * a row opens CarMapActivity with that parking's lon and lat, and a long press offers viewing its
 * photo or deleting it. Every handler turns a list position into an array index with length - 1 -
 * position. Photo and thumbnail files sit in a folder named after the package on external storage
 * and are named from the parking's stored date. Deleting rewrites the settings array and refreshes
 * the adapter, which reads mParkings directly.
 */
package com.zenleza.pandora.smartparking;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.CarMapActivity;
import com.zenleza.pandora.R;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingsListActivity extends AppCompatActivity {
	private ListView mListView;
	private ArrayAdapter<JSONObject> mAdapter;
	/**
	 * Kept in stored order, with the last element shown as row 0. A delete replaces this field
	 * with a new array rather than editing it.
	 */
	private JSONArray mParkings;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RuntimeStorage.portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_parkings_list);
		
		// A failed read or a missing key leaves an empty array, so the adapter reports 0 rows
		// instead of touching null.
		try {
			mParkings = SettingsStorage.getArray(this, "parkings");
		} catch (Exception e) {
			mParkings = null;
		}
		if (mParkings == null) {
			mParkings = new JSONArray();
		}
		
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					// the list shows parkings newest first
					JSONObject parking = mParkings.getJSONObject(mParkings.length() - 1 - position);
					// getDouble throws if lon or lat is missing, and the catch below then ignores
					// the tap.
					double lon = parking.getDouble("lon");
					double lat = parking.getDouble("lat");
					Intent intent = new Intent(ParkingsListActivity.this, CarMapActivity.class);
	    	    	intent.putExtra("lon", lon);
	    	    	intent.putExtra("lat", lat);
	    	    	startActivity(intent);
				} catch (Exception e) {
				}
				
			}
		});
		registerForContextMenu(mListView);
		
		mAdapter = new ParkingsArrayAdapter();
		mListView.setAdapter(mAdapter);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 0 and 1 are the values onContextItemSelected dispatches on.
		if (v == mListView) {
			menu.setHeaderTitle(R.string.parking_context_menu_title);
			menu.add(0, 0, 0, R.string.parking_context_menu_photo);
			menu.add(0, 1, 1, R.string.parking_context_menu_delete);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                result = true;
            }
            break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	
	/**
	 * The stored "date" string is parsed with the default-locale date-time format and rewritten as
	 * yyyy-MM-dd-HH-mm. Parsing throws if the string was not written in that same format. Two
	 * parkings in the same minute resolve to the same file name.
	 */
	private File getPhotoFile(int index) throws Exception {
		File path = new File(Environment.getExternalStorageDirectory(), getPackageName());
		DateFormat df = SimpleDateFormat.getDateTimeInstance();
		String dateString = mParkings.getJSONObject(index).getString("date");
		Date date = df.parse(dateString);
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
		return new File(path, s.format(date));
	}
	
	/**
	 * Same name as the photo file with "-thumb" appended.
	 */
	private File getThumbFile(int index) throws Exception {
		File path = new File(Environment.getExternalStorageDirectory(), getPackageName());
		DateFormat df = SimpleDateFormat.getDateTimeInstance();
		String dateString = mParkings.getJSONObject(index).getString("date");
		Date date = df.parse(dateString);
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
		return new File(path, s.format(date) + "-thumb");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position will give us the index of the selected item
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// find out which menu item was pressed
		int menuItemIndex = item.getItemId();
	    if (menuItemIndex == 0) {
	    	try {
	    		// Same position reversal as the row tap: with 5 parkings, row 0 is index 4.
	    		File file = getPhotoFile(mParkings.length() - 1 - info.position);
	    		if (!file.exists()) throw new FileNotFoundException(file.getPath());
	    		Intent intent = new Intent();
	    		intent.setAction(android.content.Intent.ACTION_VIEW);
	    		intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "image/*");
	    		startActivity(intent);
	    	} catch (Exception e) {
	    		// The toast shows when the parking has no photo or the photo file name cannot be
	    		// built from the parking's date.
	    		Toast.makeText(this, R.string.toast_parking_no_photo, Toast.LENGTH_SHORT).show();
	    	}
	    } else if (menuItemIndex == 1) {
	    	// Passes the list position, and the reversal happens inside the callee.
	    	removeParkingWithIndex(info.position);
	    }
	    return true;
	}
	
	private void removeParkingWithIndex(int index) {
		// With 5 parkings, row 1 gives 5 - 1 - 1 = 3.
		int trueIndex = mParkings.length() - index - 1;
		// Entries are copied into a list so the chosen one can be removed and the rest written
		// back as a new array.
		ArrayList<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < mParkings.length() ; i++) {
			try {
				list.add(mParkings.getJSONObject(i));
			}
			catch (Exception e)	{
			}
		}
		// Deleting files is best effort. If the date cannot be parsed, the files stay and the
		// record is still removed below.
		try {
			JSONObject parking = list.get(trueIndex);
			DateFormat df = SimpleDateFormat.getDateTimeInstance();
			String dateString = parking.getString("date");
			Date date = df.parse(dateString);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
			File path = new File(Environment.getExternalStorageDirectory(), getPackageName());
			File file = new File(path, dateFormat.format(date));
			File thumbFile = new File(path, dateFormat.format(date) + "-thumb");
			file.delete();
			thumbFile.delete();
		} catch (Exception e) {
		}
		
		// The record is removed and the change saved whether or not the files were deleted.
		list.remove(trueIndex);
		mParkings = new JSONArray(list);
		SettingsStorage.saveArray(this, "parkings", mParkings);
		
		// Makes getCount and getView read the replaced mParkings.
		mAdapter.notifyDataSetChanged();
	}
	
	private class ParkingsArrayAdapter extends ArrayAdapter<JSONObject> {
		/**
		 * The adapter stores no items of its own, because getCount and getView are overridden to
		 * read mParkings.
		 */
		public ParkingsArrayAdapter() {
			super(ParkingsListActivity.this, R.layout.cell_parking_item);
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Recycled rows already carry a ViewHolder tag, so inflating and findViewById happen
	    	// only for new rows.
	    	View rowView = convertView;
	        if (rowView == null) {
	            LayoutInflater inflater = getLayoutInflater();
	            rowView = inflater.inflate(R.layout.cell_parking_item, null);
	            
	            ViewHolder viewHolder = new ViewHolder();
	            viewHolder.dateTextView = (TextView) rowView.findViewById(R.id.dateView);
	            viewHolder.addressTextView = (TextView) rowView.findViewById(R.id.addressView);
	            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
	            rowView.setTag(viewHolder);
	        }

	        ViewHolder holder = (ViewHolder) rowView.getTag();
	        try {
	        	// Same reversal as the tap and context handlers, so row 0 shows the last stored
	        	// parking.
	        	JSONObject parking = mParkings.getJSONObject(mParkings.length() - 1 - position);
	        	DateFormat df = SimpleDateFormat.getDateTimeInstance();
				Date date = df.parse(parking.getString("date"));
	            // Display format, for example a stored date becomes text such as 03.03.2021 14:05.
	            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
	        	holder.dateTextView.setText(dateFormat.format(date));

				try {
					String address = parking.getString("address");
					holder.addressTextView.setText(address);
					holder.addressTextView.setVisibility(View.VISIBLE);
				} 
				catch (Exception e) {
					// INVISIBLE hides a missing address but keeps its space in the row layout.
					holder.addressTextView.setVisibility(View.INVISIBLE);
				}

				try {
					// The thumbnail is decoded on each bind. A missing file or a failed date parse
					// hides the image.
					FileInputStream fis = new FileInputStream(getThumbFile(mParkings.length() - 1 - position));
					Bitmap bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
					holder.imageView.setImageBitmap(bitmap);
					holder.imageView.setVisibility(View.VISIBLE);
				} 
				catch (Exception e) {
				    holder.imageView.setVisibility(View.INVISIBLE);
				}
	        } catch (Exception e) {
	        	// Blanks the row, because a recycled view would otherwise still show another
	        	// parking's text.
	        	holder.dateTextView.setText("");
	        	holder.addressTextView.setText("");
	        	holder.imageView.setVisibility(View.INVISIBLE);
	        }
	        return rowView;
	    }

	    @Override 
	    public int getCount() { 		
	    	// Row positions run from 0 to length - 1 and map onto the array in reverse.
	    	return mParkings.length(); 
	    }

	    private class ViewHolder {
	    	public TextView dateTextView, addressTextView;
	    	public ImageView imageView;
	    }
	}
	
}
