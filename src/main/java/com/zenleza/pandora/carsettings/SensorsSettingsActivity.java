/*
 * Hosts SensorsSettingsFragment in the activity's content area. It locks portrait when
 * RuntimeStorage.portraitOnly is set and enables the up arrow.
 */
package com.zenleza.pandora.carsettings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenleza.pandora.common.RuntimeStorage;

public class SensorsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RuntimeStorage.portraitOnly) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment, so adding again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            SensorsSettingsFragment fragment = new SensorsSettingsFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
