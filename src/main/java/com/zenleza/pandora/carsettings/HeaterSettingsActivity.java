/*
 * Hosts HeaterSettingsFragment as the whole content view, with an up arrow in the action bar and a
 * portrait lock when RuntimeStorage.portraitOnly is set.
 */
package com.zenleza.pandora.carsettings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenleza.pandora.common.RuntimeStorage;

public class HeaterSettingsActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(RuntimeStorage.portraitOnly)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start. On recreation the restored fragment is
        // reused, so the screen never shows two copies.
        if (savedInstanceState == null) {
            HeaterSettingsFragment details = new HeaterSettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, details).commit();
        }
    }
}
