/*
 * Shows the legal screen, whose web view loads the bundled legal page from the app's assets with
 * JavaScript turned off.
 */
package com.zenleza.pandora;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class LegalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legal);
		setTitle(R.string.settings_option_legal);
		WebView web = (WebView) findViewById(R.id.webview); 
		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(false);
		web.loadUrl("file:///android_asset/legal.html");
	}
}
