/*
 * Hosts a ProfileFragment in the activity's content area, with an up arrow in the action bar and
 * portrait orientation when RuntimeStorage.portraitOnly is set. The fragment is added only on
 * first creation, so after recreation the restored fragment is reused.
 */
package com.zenleza.pandora.carsettings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenleza.pandora.common.RuntimeStorage;

public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (RuntimeStorage.portraitOnly){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        if (savedInstanceState == null){
            ProfileFragment fragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
