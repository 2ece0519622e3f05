package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' SupportMapFragment: a plain replacement with the members
 * this app calls. It shows a plain view and hands its GoogleMap to getMapAsync callbacks once the
 * map exists, that is once the fragment's view has been made.
 */
public class SupportMapFragment extends Fragment {

	// Plain land colour of a map.
	private static final int MAP_BACKGROUND = 0xffe8e4dc;

	private GoogleMap mMap;
	private final List<OnMapReadyCallback> mCallbacks = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(MAP_BACKGROUND);
		if (mMap == null) {
			mMap = new GoogleMap(inflater.getContext().getApplicationContext());
		}
		mMap.mView = view;
		deliverMap();
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		mCallbacks.add(callback);
		if (mMap != null) deliverMap();
	}

	private void deliverMap() {
		List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mCallbacks);
		mCallbacks.clear();
		for (OnMapReadyCallback callback : callbacks) {
			callback.onMapReady(mMap);
		}
	}
}
