/*
 * Shows one event: it fetches the event record by id, then shows a CarView status plus either a
 * map marker or a fallback image. In single-pane mode, onCreate parses the "entry" argument and
 * onStart calls update; otherwise only setEntry starts a load. update shows the progress bar,
 * hides the content and calls loadEventInfo, whose request callback stores the first "data" object
 * in values and calls updateFinished. updateFinished fills the CarView, chooses map or image, and
 * places a marker. The map itself arrives asynchronously through getMapAsync into mMap, and marker
 * placement is skipped while it is still null.
 */
package com.zenleza.pandora;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.RuntimeStorage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OneEventFragment extends Fragment {
    /**
     * Event summary whose "id" picks the event to load; while it is null, update requests nothing.
     */
    private JSONObject mEntry = null;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Marker from the previous successful load, kept so the next load removes it and the map holds
     * at most one event marker.
     */
    private Marker mMarker;
    private CarView mCarView;
    /**
     * First object of the response "data" array, written by the request callback just before
     * updateFinished reads its x, y, main_status, sub_status and image fields.
     */
    private JSONObject values;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_event, container, false);

        // showTwoPanes also gates argument parsing in onCreate and the automatic load in onStart.
        if (!RuntimeStorage.showTwoPanes) {
            getActivity().setTitle(getString(R.string.history_event_title));
        }

        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.event_map_fragment);
        // commit only schedules the transaction, so the new map fragment may have no view yet;
        // that is why its view is null-checked before hiding.
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.event_map_fragment, mMapFragment).commit();
            View mapView = mMapFragment.getView();
            if(mapView != null) {
                mapView.setVisibility(View.GONE);
            }
        }

        // Until this callback runs, mMap stays null, so the map-type menu items and the marker
        // step do nothing.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
            }
        });

        // The image and the car view stay hidden until updateFinished decides which views to show.
        ImageView eventImageView = (ImageView) view.findViewById(R.id.eventImageView);
        eventImageView.setVisibility(View.GONE);

        mCarView = (CarView) view.findViewById(R.id.carView);
        mCarView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (!RuntimeStorage.showTwoPanes) {
            Bundle args = getArguments();
            if (args != null) {
                // Malformed JSON leaves mEntry null, and update then loads nothing.
                String entry = args.getString("entry");
                try {
                    mEntry = new JSONObject(entry);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // In two-pane mode nothing loads here; setEntry has to supply the event.
        if (!RuntimeStorage.showTwoPanes) {
            update();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        // Runs after onCreateView, whose commit is run first so the lookup finds the fragment
        // added there; updateFinished looks the fragment up again too.
        fm.executePendingTransactions();
        mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.event_map_fragment);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.event_map_fragment, mMapFragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks again on each resume until the map has been delivered once.
        if (mMap == null) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home_map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Map-type items report handled even when the map is not ready and nothing changes.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.mapItem:
                if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.satelliteItem:
                if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.hybridItem:
                if (mMap != null) mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Loads at once; if the view does not exist yet, update's visibility step fails silently but
     * the request is still sent.
     */
    public void setEntry(JSONObject value) {
        mEntry = value;
        update();
    }

    public void update() {
        try {
            // Any failure here, such as no view yet or the map fragment having no view, is
            // swallowed so the load below still starts.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.eventProgressBar);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            mCarView.setVisibility(View.GONE);
            mMapFragment.getView().setVisibility(View.GONE);
        } catch (Exception ignored) {
        }

        if (mEntry != null) {
            try {
                // A missing or non-numeric "id" throws and is swallowed, so no request is made.
                loadEventInfo(mEntry.getInt("id"));
            } catch (Exception ignored) {
            }
        }
    }

    private void updateFinished(boolean success) {
        // The response can arrive after the fragment is detached; then the result is dropped,
        // because views and resources are unavailable.
        if (this.isAdded()) {
            if (success) {
                mCarView.setStatus(values);
                mCarView.invalidate();
                mCarView.setVisibility(View.VISIBLE);

                FragmentManager fm = getChildFragmentManager();
                // Looked up again because onActivityCreated may have put a different map fragment
                // in the container.
                mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.event_map_fragment);
                View mapView = mMapFragment.getView();

                LatLng geoPoint = null;
                try {
                    double latitude = values.getDouble("x");
                    double longitude = values.getDouble("y");
                    // x is used as latitude and y as longitude; a zero or missing value on either
                    // leaves geoPoint null. For example, x=55.7, y=0 gives the location_undefined
                    // image.
                    if ((latitude != 0) && (longitude != 0)) {
                        geoPoint = new LatLng(latitude, longitude);
                    }
                } catch (Exception ignored) {
                }

                try {
                    ImageView eventImageView = (ImageView) getView().findViewById(R.id.eventImageView);
                    int mainStatus = values.getInt("main_status");
                    int subStatus = values.getInt("sub_status");

                    // The status pair 11/3 shows the incoming_call image whatever the coordinates;
                    // if a status key is missing, the catch leaves the visibilities that update
                    // set.
                    if ((mainStatus == 11) && (subStatus == 3)) {
                        mapView.setVisibility(View.GONE);
                        eventImageView.setImageResource(R.drawable.incoming_call);
                        eventImageView.setVisibility(View.VISIBLE);
                    } else if (geoPoint == null) {
                        mapView.setVisibility(View.GONE);
                        eventImageView.setImageResource(R.drawable.location_undefined);
                        eventImageView.setVisibility(View.VISIBLE);
                    } else {
                        mapView.setVisibility(View.VISIBLE);
                        eventImageView.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {
                }

                // A marker is placed only when the branch above made the map visible.
                if (mapView.getVisibility() == View.VISIBLE) {
                    // Default icon, used when the lookup below fails. Otherwise the event's
                    // "image" value is mapped through RuntimeStorage.statusImages; a mapped value
                    // "b" gives the drawable map_status_b.
                    int icResource = R.drawable.map_status_setup2;

                    try {
                        try {
                            String image = values.getString("image");
                            String localImage = RuntimeStorage.statusImages.getString(image);
                            image = String.format(Locale.US, "map_status_%1$s", localImage);
                            icResource = getResources().getIdentifier(image, "drawable", getActivity().getPackageName());
                        } catch (Exception ignored) {}

                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(getResources(), icResource));

                        // If mMap is still null, the NullPointerException catch skips the marker
                        // and camera move. The previous event's marker is taken off first.
                        if (mMarker != null) mMarker.remove();
                        mMarker = mMap.addMarker(new MarkerOptions()
                                .position(geoPoint)
                                .icon(markerIcon));

                        // Centers on the event at zoom level 14.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, 14));
                    } catch (NullPointerException ignored) {
                    }
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_unable_get_event),
                        Toast.LENGTH_SHORT).show();
            }

            // The progress bar is hidden after both success and failure.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.eventProgressBar);
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }

    private void loadEventInfo(int id) {
        // The callback counts as success only with status 200 and a first "data" element; get(0)
        // on an empty array throws JSONException, which is treated as failure.
        PostRequest request = new PostRequest("events", "getevents") {
            @Override
            protected void onPostExecute(JSONObject result) {
                boolean success = false;

                if (result != null) {
                    try {
                        if (statusCode == 200) {
                            JSONObject data = (JSONObject) result.getJSONArray("data").get(0);
                            if (data != null) {
                                // values must be written before updateFinished runs, because
                                // updateFinished reads only this field.
                                OneEventFragment.this.values = data;
                                success = true;
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }

                updateFinished(success);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The server receives the single event id as a string under "ids".
        params.put("ids", Integer.toString(id));

        request.execute(params);
    }
}
