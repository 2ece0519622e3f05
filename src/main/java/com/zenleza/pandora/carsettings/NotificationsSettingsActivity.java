/*
 * Hosts NotificationsSettingsFragment as the whole content of the screen, with an up arrow in the
 * action bar, and locks to portrait when RuntimeStorage.portraitOnly is set.
 */
package com.zenleza.pandora.carsettings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenleza.pandora.common.RuntimeStorage;

public class NotificationsSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(RuntimeStorage.portraitOnly) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the existing fragment, so adding one again
		// would create a duplicate.
		if (savedInstanceState == null) {
			final NotificationsSettingsFragment fragment = new NotificationsSettingsFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}

	}


}
