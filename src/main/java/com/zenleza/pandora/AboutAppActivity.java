/*
 * Shows a screen titled with the about option, whose web view loads the bundled about page from
 * the app's assets with JavaScript turned off.
 */
package com.zenleza.pandora;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AboutAppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutapp);
		setTitle(R.string.settings_option_aboutapp);
		WebView web = (WebView) findViewById(R.id.webview); 
		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(false);
		web.loadUrl("file:///android_asset/about.html");	
	}

}
