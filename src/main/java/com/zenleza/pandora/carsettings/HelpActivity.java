package com.zenleza.pandora.carsettings;

import android.os.Bundle;

import com.zenleza.pandora.R;
import com.zenleza.pandora.WebViewActivity;

/**
 * The help page, as the settings list shows it through WebViewActivity.
 */
public class HelpActivity extends WebViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", "file:///android_asset/help.html");
		getIntent().putExtra("title", getString(R.string.settings_help));
		super.onCreate(savedInstanceState);
	}
}
