/*
 * Fetches one recorded track by id and draws it on a map as speed-coloured segments, with start,
 * end and top-speed markers. The menu switches the map type, shows a summary dialog and offers
 * sharing. onCreate (single-pane) parses the "entry" argument and calls setEntry, which calls
 * update. update's request callback replaces mEntry with the full track record and calls
 * drawTrack. The map arrives asynchronously, and drawTrack returns early while mMap is null. The
 * map callback in onResume calls drawTrack again, so the track is drawn whichever of map and data
 * arrives last.
 */
package com.zenleza.pandora;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneTrackFragment extends Fragment {
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Starts as the summary passed in, which needs "id", and is then replaced by the response
     * record with points, length, start, end, gps_error and hash, read by drawing, the info dialog
     * and sharing.
     */
    private JSONObject mEntry;

    /**
     * Pairs a position with the speed recorded there, so segment colouring and the top-speed
     * search read both.
     */
    private static final class TrackPoint {
        public LatLng coordinate;
        public double speed;

        public TrackPoint(LatLng coordinate, double speed) {
            this.coordinate = coordinate;
            this.speed = speed;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!RuntimeStorage.showTwoPanes) {
            getActivity().setTitle(getString(R.string.one_track_title));
        }

        return inflater.inflate(R.layout.fragment_track, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Missing arguments or bad JSON show a toast and send no request.
        if (!RuntimeStorage.showTwoPanes) {
            Bundle args = getArguments();
            if (args != null) {
                String entry = args.getString("entry");
                try {
                    JSONObject object = new JSONObject(entry);
                    // The request starts during onCreate, before any view exists; the callback
                    // checks the view before touching it.
                    setEntry(object);
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), getString(R.string.toast_unable_get_track),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_unable_get_track),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // The map lives in the R.id.map container; a new map fragment is created if the layout
        // does not already hold one.
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mMapFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on mMapFragment set in onActivityCreated; repeats on each resume until the map is
        // delivered.
        if (mMap == null) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // A track loaded before the map arrived is drawn once the map has its size.
                    mMapFragment.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            // If mEntry is still the summary without "points", the JSONException
                            // is swallowed; the request callback draws later.
                            try {
                                drawTrack();
                            } catch (JSONException ignored) {
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A missing "id" makes update throw before sending, and that exception is swallowed here.
     */
    public void setEntry(JSONObject entry) {
        mEntry = entry;

        try {
            update();
        } catch (JSONException ignored) {
        }
    }

    private void update() throws JSONException {
        PostRequest request = new PostRequest("tracking", "gettracks") {
            @Override
            protected void onPostExecute(JSONObject result) {
                boolean success = false;

                try {
                    if (result != null) {
                        if (statusCode == 200) {
                            // An empty "data" array makes get(0) throw JSONException, which counts
                            // as failure.
                            JSONObject data = (JSONObject) result.getJSONArray("data").get(0);
                            if (data != null) {
                                OneTrackFragment.this.mEntry = data;
                                success = true;
                            }
                        }
                    }

                    // Drawing runs inside the try, so a point missing a field also ends in the
                    // failure toast.
                    if (success) {
                        drawTrack();
                    }
                } catch (JSONException ignored) {
                    success = false;
                }

                // isAdded is checked because getActivity and getString need an attached fragment.
                if (!success && isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.toast_unable_get_track),
                            Toast.LENGTH_SHORT).show();
                }

                // Reveals the map and hides the progress bar after both success and failure, but
                // only while the fragment still has a view.
                if((getActivity() != null) && (getView() != null)) {
                    mMapFragment.getView().setVisibility(View.VISIBLE);
                    ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progressBar);
                    if (pb != null) {
                        pb.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // Reads the id from the current entry; a missing id throws to setEntry.
        params.put("ids", Integer.toString(mEntry.getInt("id")));

        request.execute(params);
    }

    private void drawTrack() throws JSONException {
        // Returns without drawing if the map has not been delivered yet; the map callback draws
        // the track once it arrives.
        if (!isAdded() || mMap == null || mEntry == null) {
            return;
        }

        // The bounds start inverted, so the first point sets all four limits.
        double maxLatitude = -90;
        double minLatitude = 90;
        double maxLongitude = -180;
        double minLongitude = 180;

        JSONArray pointsList = mEntry.getJSONArray("points");
        if (pointsList.length() > 0) {
            ArrayList<TrackPoint> waypoints = new ArrayList<>();

            // Placeholder that the i == 0 check always replaces.
            TrackPoint max = new TrackPoint(new LatLng(0, 0), 0);
            long maxSpeedDate = 0;
            double fuel = 0;

            for (int i = 0; i < pointsList.length(); i++) {
                JSONObject point = pointsList.getJSONObject(i);

                LatLng pos = new LatLng(point.getDouble("lat"), point.getDouble("lng"));
                double speed = point.getDouble("speed");

                TrackPoint trackPoint = new TrackPoint(pos, speed);
                waypoints.add(trackPoint);

                // Strict > keeps the earliest of equal top speeds; speeds 40, 60, 60 pick the
                // second point. Its date and fuel are read for the marker snippet.
                if (i == 0 || trackPoint.speed > max.speed) {
                    max = trackPoint;
                    maxSpeedDate = point.getLong("date");
                    fuel = point.getDouble("fuel");
                }

                if (pos.latitude > maxLatitude) {
                    maxLatitude = pos.latitude;
                }
                if (pos.latitude < minLatitude) {
                    minLatitude = pos.latitude;
                }
                if (pos.longitude > maxLongitude) {
                    maxLongitude = pos.longitude;
                }
                if (pos.longitude < minLongitude) {
                    minLongitude = pos.longitude;
                }
            }

            int red = Color.rgb(238, 82, 42);
            int green = Color.rgb(121, 187, 58);
            int yellow = Color.YELLOW;

            // Draws one polyline per consecutive pair, coloured by the later point's speed: below
            // Low is green, below Medium yellow, otherwise red. A single point gives no segments,
            // but all three markers are still added.
            TrackPoint previousPoint = waypoints.get(0);
            for (int i = 1; i < waypoints.size(); i++) {
                TrackPoint trackPoint = waypoints.get(i);

                PolylineOptions polyOptions = new PolylineOptions();
                polyOptions.add(previousPoint.coordinate);
                polyOptions.add(trackPoint.coordinate);
                polyOptions.width(8);

                if (trackPoint.speed < Pandora.SpeedLimits.Low) {
                    polyOptions.color(green);
                } else if (trackPoint.speed < Pandora.SpeedLimits.Medium) {
                    polyOptions.color(yellow);
                } else {
                    polyOptions.color(red);
                }

                mMap.addPolyline(polyOptions);
                previousPoint = trackPoint;
            }

            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.track_start));

            mMap.addMarker(new MarkerOptions().position(waypoints.get(0).coordinate)
                    .icon(markerIcon));

            markerIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                    getResources(), R.drawable.track_end));
            mMap.addMarker(new MarkerOptions().position(waypoints.get(waypoints.size() - 1).coordinate)
                    .icon(markerIcon));

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // "date" is treated as seconds, multiplied by 1000 and shown as HH:mm in UTC; 3600
            // gives 01:00.
            String date = sdf.format(new Date(maxSpeedDate * 1000));

            markerIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                    getResources(), R.drawable.track_max));
            // The snippet format receives the time, the top speed and the fuel value, in that
            // order.
            String snippet = String.format(Locale.US, getString(R.string.track_maxspeed_snippet), date, max.speed, fuel);
            mMap.addMarker(new MarkerOptions().position(max.coordinate)
                    .icon(markerIcon)
                    .title(getString(R.string.track_maxspeed_title))
                    .snippet(snippet));

            LatLngBounds mapBounds = new LatLngBounds(new LatLng(minLatitude, minLongitude),
                    new LatLng(maxLatitude, maxLongitude));

            // Fits every point with 15 pixels of padding; a single point gives zero-size bounds.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 15));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.track_map_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch assigns result; only unknown items go to the superclass.
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            case R.id.mapItem:
                if (mMap != null) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                result = true;
                break;
            case R.id.satelliteItem:
                if (mMap != null) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                result = true;
                break;
            case R.id.hybridItem:
                if (mMap != null) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                result = true;
                break;
            case R.id.infoItem:
                String message;

                try {
                    double length = mEntry.getDouble("length");
                    // The divided length is what appears in the dialog and feeds the average.
                    length = (length / 1000);

                    // The start/end difference is divided by 60 to get whole minutes, so seconds
                    // are dropped. For example, 5400 gives 90 minutes, shown as 1 h 30 min with
                    // divisor 1.5; a length of 45000 becomes 45, so the average is 30.
                    double timeSpan = Math.abs(mEntry.getDouble("start") - mEntry.getDouble("end"));
                    int totalMinutes = (int) Math.abs((timeSpan / 60));
                    int hours = totalMinutes / 60;
                    int minutes = totalMinutes % 60;

                    double avgDivisor = hours;
                    avgDivisor += minutes / 60.;

                    double avgSpeed = 0;
                    // For spans under a minute the divisor is 0 and the average stays 0 instead of
                    // dividing by zero.
                    if (avgDivisor > 0) {
                        avgSpeed = length / avgDivisor;
                    }

                    int maxSpeed = 0;

                    JSONArray pointsList = mEntry.getJSONArray("points");
                    int pointsCount = pointsList.length();

                    for (int i = 0; i < pointsCount; i++) {
                        JSONObject point = pointsList.getJSONObject(i);
                        // Speeds are read as whole numbers, so this maximum can differ from the
                        // fractional one in drawTrack's marker.
                        int speed = point.getInt("speed");
                        maxSpeed = Math.max(maxSpeed, speed);
                    }

                    boolean gpsError;
                    // A missing or non-numeric gps_error counts as no error.
                    try {
                        int error = mEntry.getInt("gps_error");
                        gpsError = (error == 1);
                    } catch (Exception ignored) {
                        gpsError = false;
                    }

                    if (gpsError) {
                        message = getString(R.string.track_error_label);
                    } else {
                        message = String.format(getString(R.string.track_info_label), length, hours,
                                minutes, Math.round(avgSpeed), maxSpeed);
                    }
                } catch (Exception ignored) {
                    // Any missing field, including "points", shows the error text instead of
                    // figures.
                    message = getString(R.string.track_error_label);
                }

                // The dialog is built from whatever mEntry holds at that moment, the summary or
                // the loaded record.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.track_info_title);
                builder.setMessage(message);
                builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.create().show();
                result = true;
                break;
            case R.id.shareItem:
                shareTrack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void shareTrack() {
        // Does nothing until an entry exists. Index 0 of the action list opens the address in a
        // viewer; index 1 sends it as plain text through a chooser. Both build the same address
        // from the entry's id and hash.
        if (mEntry != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.menu_title_track_share)
                    .setItems(R.array.track_share_actions_list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indices other than 0 and 1 do nothing.
                    String address;
                    try {
                        switch (which) {
                            case 0: // open browser
                                address = String.format(Locale.US,
                                        "https://p-on.ru/map/?export=tracking&id=%1$s&hash=%2$s",
                                        mEntry.getString("id"),
                                        mEntry.getString("hash"));

                                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                                startActivity(openIntent);
                                break;
                            case 1: // send email
                                address = String.format(Locale.US,
                                        "https://p-on.ru/map/?export=tracking&id=%1$s&hash=%2$s",
                                        mEntry.getString("id"),
                                        mEntry.getString("hash"));

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.track_send_email_subject));
                                emailIntent.putExtra(Intent.EXTRA_TEXT, address);
                                startActivity(Intent.createChooser(emailIntent,
                                        getString(R.string.send_track_intent_title)));
                                break;
                        }
                    } catch (JSONException ignored) {
                        // A missing id or hash shows an export error instead of launching
                        // anything.
                        Toast.makeText(getActivity(), R.string.toast_track_export_parse_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.create().show();
        }
    }
}
