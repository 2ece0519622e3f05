package com.zenleza.pandora;

import android.support.v4.app.Fragment;

/**
 * Hosts OneTrackFragment for one track, given as JSON text in the "entry" extra.
 */
public class OneTrackActivity extends OneEventActivity {

	@Override
	protected Fragment newFragment() {
		return new OneTrackFragment();
	}
}
