/*
 * Sets the orientation and the up arrow, then places the fragment from newFragment into the
 * content view, with the intent's extras as its arguments. Subclasses override newFragment to host
 * a different fragment the same way.
 */
package com.zenleza.pandora;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.zenleza.pandora.common.RuntimeStorage;

/**
 * Hosts OneEventFragment for one event, given as JSON text in the "entry" extra.
 */
public class OneEventActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (RuntimeStorage.portraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = newFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	protected Fragment newFragment() {
		return new OneEventFragment();
	}
}
