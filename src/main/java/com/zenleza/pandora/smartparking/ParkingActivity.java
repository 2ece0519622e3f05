/*
 * Records where the user parked, shows the latest parking on a Google map and counts the time
 * since then. Parkings live in the JSONArray mParkings, stored by SettingsStorage under
 * "parkings". Each entry holds lat, lon, a formatted date and an optional address, and the last
 * entry is the current parking. A parking comes from the menu's current-location item or from
 * intent extras lat, lon and interval; addParking saves it, redraws the marker, restarts the
 * chronometer, attaches a reverse-geocoded address and offers a photo. The photo file is named
 * from the last parking's date, and onActivityResult downscales it into a matching "-thumb" file.
 */
package com.zenleza.pandora.smartparking;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleza.pandora.R;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.zenleza.pandora.common.SettingsStorage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private final static int TAKE_PHOTO_CODE = 1;
    /**
     * Request code that onRequestPermissionsResult matches for the location permission dialog.
     */
    private final static int PERMISSION_LOCATION_REQUEST_CODE = 2;

    /**
     * Shows elapsed time as HH:MM:SS. onMapReady also reads it as a sign that onCreate has already
     * passed its findViewById call.
     */
    private TextView mChronometer;
    /**
     * Set asynchronously in onMapReady and null before then; showLastParking and
     * setUserLocationEnabled check for null.
     */
    private GoogleMap mMap;
    /**
     * Marker for the current parking. It is removed before a new one is added, so at most one is
     * drawn by showLastParking.
     */
    private Marker mCurrentParkingMarker;
    private Geocoder mGeocoder;
    /**
     * Non-null exactly while the chronometer ticks; startTimer schedules a new Timer only when
     * this is null, and stopTimer clears it.
     */
    private Timer mTimer;
    /**
     * Whole seconds since the last parking's date, recomputed by startTimer and incremented once
     * per tick.
     */
    private long mTick;
    /**
     * Set on the first permission request and never reset here, so each activity instance asks at
     * most once.
     */
    private boolean mLocationAsked;
    /**
     * In-memory copy of the stored list; new entries are appended, so the last element is always
     * the current parking.
     */
    private JSONArray mParkings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation lock is applied before the content view is set.
        if (RuntimeStorage.portraitOnly) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_parking);
        setTitle(R.string.parking);

        // Any exception while updating or reading storage leaves mParkings null, and the next line
        // falls back to an empty array so later length checks cannot fail.
        try {
            SettingsStorage.updateParkings(this);
            mParkings = SettingsStorage.getArray(this, "parkings");
        } catch (Exception e) {}
        if (mParkings == null) mParkings = new JSONArray();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                // With a null source the my-location layer uses the Maps library's default
                // location provider.
                mMap.setLocationSource(null);
                setUserLocationEnabled(true);
                // A map handed over later than onCreate shows the last parking now; one handed
                // over inside onCreate is drawn by onCreate itself.
                if (mChronometer != null) showLastParking();
            }
        });

        // Must be looked up before the branch below, because setLastParking and showLastParking
        // both write to the chronometer.
        mChronometer = (TextView) findViewById(R.id.chronometer);

        mGeocoder = new Geocoder(this);

        // Bundle.getDouble returns 0.0 for missing keys, so partial extras still create a parking.
        // interval is seconds since the epoch, converted in setLastParking.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            double lat = extras.getDouble("lat");
            double lon = extras.getDouble("lon");
            double interval = extras.getDouble("interval");
            // An incoming parking is appended and shown instead of the stored last one.
            setLastParking(new LatLng(lat, lon), interval);
        } else {
            showLastParking();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The my-location layer is switched off while the activity is not visible. If permission
        // is missing and was not asked for yet, the same call triggers a permission request.
        setUserLocationEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUserLocationEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer thread stops further ticks from being posted to the UI of a
        // destroyed activity.
        setUserLocationEnabled(false);
        stopTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_parking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            // Uses the current fix from the map's my-location layer. With no map, no enabled layer
            // or no fix yet, the call or getLatitude throws, and the catch shows the no-fix toast
            // instead.
            case R.id.newParkingItem:
                try {
                    Location myLocation = mMap.getMyLocation();
                    LatLng position = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    addParking(position, new Date());
                } catch (Exception e) {
                    Toast.makeText(this, R.string.toast_no_fix, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.whereIsItem:
                showLastParking();
                break;

            case R.id.historyItem:
                // On return from this screen the activity passes through onRestart, which reloads
                // the stored list.
                Intent intent = new Intent(this, ParkingsListActivity.class);
                startActivity(intent);
                break;

            case R.id.mapItem:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case R.id.hybridItem:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reads storage each time the activity comes back from being stopped, such as after the
        // history screen.
        reloadParkings();
    }

    /**
     * Replaces mParkings from storage. With an empty list it hides the chronometer, stops the
     * timer and removes the marker. Otherwise it only makes the chronometer visible; the marker
     * and timer are left as they were.
     */
    private void reloadParkings() {
        try {
            mParkings = SettingsStorage.getArray(this, "parkings");
        } catch (Exception e) {}
        if (mParkings == null) mParkings = new JSONArray();

        if (mParkings.length() == 0) {
            mChronometer.setVisibility(View.INVISIBLE);
            stopTimer();
            try {
                // The marker may be null here; the resulting exception is swallowed.
                mCurrentParkingMarker.remove();
            } catch (Exception e2) {}
            Toast.makeText(this, R.string.toast_parking_no_parkings, Toast.LENGTH_SHORT).show();
        } else {
            mChronometer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the last entry, zooms to it at level 14 and restarts counting from its date. An empty
     * list stops the timer, hides the chronometer and shows a toast.
     */
    private void showLastParking() {
        if (mParkings.length() > 0) {

            if (mCurrentParkingMarker != null) {
                try {
                    mCurrentParkingMarker.remove();
                } catch (Exception e) { };
            }

            try {
                JSONObject parking = mParkings.getJSONObject(mParkings.length()-1);

                LatLng geoPoint = new LatLng(parking.getDouble("lat"), parking.getDouble("lon"));

                // Before the map is ready only the timer starts; onMapReady shows the marker.
                if (mMap != null) {
                    mCurrentParkingMarker = mMap.addMarker(new MarkerOptions().position(geoPoint)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.robo2)));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, 14));
                }

                // startTimer recomputes elapsed seconds from the stored date, so calling it while
                // the timer runs only refreshes the text.
                startTimer();
                mChronometer.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                if (mParkings.length() == 0) {
                    stopTimer();
                    mChronometer.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            stopTimer();
            Toast.makeText(this, R.string.toast_parking_no_parkings, Toast.LENGTH_SHORT).show();
            mChronometer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverse geocoding runs first and synchronously, so its result is ready once the new entry
     * exists. A null location does nothing.
     */
    private void addParking(LatLng location, Date date) {
        if (location != null) {

            List<Address> addresses = null;

            try {
                // Asks for at most one address for the point.
                addresses = mGeocoder.getFromLocation(location.latitude, location.longitude, 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.

            }

            try {
                // __addParking appends and saves, then showLastParking draws the new entry and
                // restarts the timer. If saving throws, the outer catch swallows it and neither an
                // address nor a photo prompt follows.
                __addParking(location, date);
                showLastParking();
                // Reads back the entry just appended, which is the one the address and photo
                // belong to.
                JSONObject lastParking = mParkings.getJSONObject(mParkings.length() - 1);
                if (lastParking != null) {
                    // If geocoding threw, addresses is still null; if it found nothing, the list
                    // is empty. Either way no address is saved, but the photo prompt still appears.
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Largest address line index in use, -1 when there are no lines
                        int addrCount = address.getMaxAddressLineIndex();
                        // Lines are joined with ", ". For example, two lines "Main St 1" and
                        // "Town" give a max index of 1 and "Main St 1, Town".
                        String fullAddress = "";

                        if (addrCount >= 0) fullAddress += address.getAddressLine(0);

                        for (int i = 1; i <= addrCount; i++) {
                            fullAddress += ", " + address.getAddressLine(i);
                        }

                        setAddressForLastParking(fullAddress);
                    }

                    // The photo prompt is offered only on devices reporting a camera feature.
                    PackageManager pm = getPackageManager();
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.alert_title_take_parking).setCancelable(true)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                // The photo is tied to the last parking, because
                                                // takePhoto names its file from that entry's date.
                                                takePhoto();
                                            }
                                        })
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void takePhoto() {
        // Photos are written to external storage, so nothing is started unless it is mounted.
        boolean sdCardWriteable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardWriteable) {
            try {
                File file = getTempFile(this);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the full-size image directly into this file;
                // onActivityResult later builds the thumbnail from it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file.getAbsoluteFile()));
                startActivityForResult(intent, TAKE_PHOTO_CODE);
            } catch (JSONException e) {
                Toast.makeText(this, R.string.toast_no_parking_date, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.toast_unable_to_read_lastparking, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.toast_no_external_storage, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds external-storage/<package name>/yyyy-MM-dd-HH-mm from the last parking's stored date.
     * The date text is parsed back with the same default date-time format __addParking used, and a
     * parse failure propagates to the caller. Two parkings in the same minute map to the same
     * file.
     */
    private File getTempFile(Context context) throws Exception {
        File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!path.exists()) path.mkdir();
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
        String dateString =  mParkings.getJSONObject(mParkings.length() - 1).getString("date");
        Date date = formatter.parse(dateString);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
        return new File(path, sdf.format(date));
    }

    /**
     * Derives its name exactly as getTempFile does, plus "-thumb", so each thumbnail pairs with
     * its photo.
     */
    private File getThumbFile(Context context) throws Exception {
        File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!path.exists()) path.mkdir();
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
        String dateString =  mParkings.getJSONObject(mParkings.length() - 1).getString("date");
        Date date = formatter.parse(dateString);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US);
        return new File(path, sdf.format(date) + "-thumb");
    }

    /**
     * Two-pass decode. The first pass reads only the image bounds, and the second decodes with a
     * power-of-two sample size. Any IOException yields null.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;

        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            // The target size is 50 dp by 36 dp, converted to pixels for this screen.
            int size = (int)Pandora.convertDpToPixel(50, this);
            int height = (int)Pandora.convertDpToPixel(36, this);

            int scale = 1;
            if (o.outHeight > height || o.outWidth > size) {
                // scale equals 2 raised to round(log2(largest side / size)). For example, size 100
                // px and a largest side of 1600 give a ratio of 16, log2 of 4 and scale 16. A side
                // of 3000 gives a ratio of 30, log2 of about 4.91, rounded to 5, so scale is 32.
                scale=(int)Math.pow(2, (int) Math.round(Math.log(size /
                        (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream fis2 = new FileInputStream(f);
            // decodeStream returns null if the file is not a decodable image.
            b = BitmapFactory.decodeStream(fis2, null, o2);
            fis2.close();
        } catch (IOException e) {}

        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled camera, shows the unable-to-save toast whatever
        // the request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_CODE:
                    try {
                        // Recomputes the photo file from the current last parking, so it finds the
                        // file only while that entry is the one takePhoto used.
                        File file = getTempFile(this);
                        Bitmap bmp = decodeFile(file);
                        try {
                            FileOutputStream fos = new FileOutputStream(getThumbFile(this));
                            // Writes the thumbnail as JPEG at quality 85. If decoding returned
                            // null, compress throws and the inner catch ends the step without a
                            // toast.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            fos.close();
                        } catch (Exception e) { }
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, R.string.toast_unable_to_save_photo, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(this, R.string.toast_no_external_storage, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.toast_unable_to_read_lastparking, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else {
            Toast.makeText(this, R.string.toast_unable_to_save_photo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Computes elapsed time from the last parking's stored date, then either starts a one-second
     * ticking Timer or, if one is already running, only resets the displayed text.
     */
    private void startTimer() {
        try {
            JSONObject lastParking = mParkings.getJSONObject(mParkings.length() - 1);
            if (lastParking != null) {
                DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
                String dateString =  lastParking.getString("date");
                Date lastParkingDate = formatter.parse(dateString);
                Date now = new Date();

                // Example: a parking 5405 seconds ago gives 01:30:05. Hours are not capped at 24,
                // so 100000 seconds shows 27:46:40.
                mTick = (now.getTime() - lastParkingDate.getTime()) / 1000;
                // A stored date in the future is clamped to zero.
                if (mTick < 0) mTick = 0;
                int seconds = (int) (mTick % 60);
                int minutes = (int) (mTick / 60) % 60;
                int hours = (int) (mTick / 3600);
                String str = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);

                if (mTimer == null) {
                    mChronometer.setVisibility(View.VISIBLE);
                    mChronometer.setText(str);
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // mTick is incremented and formatted on the UI thread, where
                            // startTimer sets it too. Only runOnUiThread may touch mChronometer.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mTick++;
                                    int seconds = (int) (mTick % 60);
                                    int minutes = (int) (mTick / 60) % 60;
                                    int hours = (int) (mTick / 3600);
                                    String str = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
                                    mChronometer.setText(str);
                                }
                            });
                        }
                    }, new Date(), 1000);
                } else {
                    mChronometer.setText(str);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Acts only while a timer exists, and hides the chronometer when it stops one.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mChronometer.setVisibility(View.INVISIBLE);
        }
    }

    private void setLastParking(LatLng location, double timeInterval) {
        // Converts seconds to milliseconds and keeps fractions down to a millisecond; for example,
        // 1.5e9 seconds becomes 1500000000000 ms.
        Date date = new Date((long)(timeInterval * 1e3));
        addParking(location, date);
    }

    /**
     * The date is stored as text in the default locale's date-time format. startTimer, getTempFile
     * and getThumbFile parse it back with the same format, so all of them rely on that format
     * between writing and reading.
     */
    private void __addParking(LatLng location, Date date) throws JSONException {
        JSONObject parking = new JSONObject();
        parking.put("lon", location.longitude);
        parking.put("lat", location.latitude);
        parking.put("date", SimpleDateFormat.getDateTimeInstance().format(date));
        mParkings.put(parking);
        // The whole array is rewritten on each save.
        SettingsStorage.saveArray(this, "parkings", mParkings);
    }

    /**
     * Applies to the last entry and overwrites any address it already has; a null address is
     * ignored.
     */
    public void setAddressForLastParking(String address) throws JSONException {
        if (address != null) {
            // With an empty list the index is -1, and getJSONObject throws JSONException to the
            // caller.
            int index = mParkings.length() - 1;
            JSONObject parking = mParkings.getJSONObject(index);
            parking.put("address",  address);
            mParkings.put(index, parking);
            SettingsStorage.saveArray(this, "parkings", mParkings);
        }
    }

    private void setUserLocationEnabled(boolean state) {
        // Check Permissions Now
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Both permissions are requested together, once per screen: the dialog pauses and
            // resumes the screen, so asking there again would bring a refused dialog straight
            // back. A grant re-enters this method through onRequestPermissionsResult.
            if (mLocationAsked) return;
            mLocationAsked = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
                    PERMISSION_LOCATION_REQUEST_CODE
            );
        } else {

            if (mMap != null) {
                // Before the map is ready mMap is null and this is skipped. onMapReady enables
                // the layer itself.
                mMap.setMyLocationEnabled(state);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request code is handled. After a denial the layer stays off, and
        // mLocationAsked keeps the request from being repeated.
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result, coarse location in the request order, is checked;
                    // setUserLocationEnabled then re-checks both permissions.
                    setUserLocationEnabled(true);
                }
            }

        }
    }

}
