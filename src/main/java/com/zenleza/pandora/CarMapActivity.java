/*
 * Shows the coordinates from the launching intent as one marker on a Google map. onCreate loads
 * the layout and asks its map fragment for the map asynchronously. onMapReady then reads the
 * extras, places the marker and centres the camera on it at zoom level 15. The up arrow closes the
 * screen instead of navigating to another one.
 */
package com.zenleza.pandora;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenleza.pandora.common.RuntimeStorage;

/**
 * Shows one point on the map: the "lat"/"lon" extras in degrees, or "latE6"/"lonE6" in
 * microdegrees.
 */
public class CarMapActivity extends AppCompatActivity implements OnMapReadyCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RuntimeStorage.portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The layout must be set before the map fragment is looked up, because the fragment comes
		// from this layout.
		setContentView(R.layout.activity_car_map);
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.car_map)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		Intent intent = getIntent();
		// Microdegree extras win when present: latE6 55755800 divided by 1E6 gives 55.7558. With
		// neither extra the coordinate is 0.
		double lat = intent.hasExtra("latE6") ? intent.getIntExtra("latE6", 0) / 1E6 : intent.getDoubleExtra("lat", 0);
		double lon = intent.hasExtra("lonE6") ? intent.getIntExtra("lonE6", 0) / 1E6 : intent.getDoubleExtra("lon", 0);
		LatLng position = new LatLng(lat, lon);
		map.addMarker(new MarkerOptions().position(position));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
