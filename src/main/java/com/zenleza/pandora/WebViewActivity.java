/*
 * Shows one web page full screen in a WebView, taking the URL and title from the intent's "url"
 * and "title" extras, with JavaScript turned off; the Up button closes the screen.
 */
package com.zenleza.pandora;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zenleza.pandora.common.RuntimeStorage;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait when RuntimeStorage.portraitOnly is set.
        if (RuntimeStorage.portraitOnly)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = new WebView(this);
        // Gives a white background behind the page while it loads.
        webView.setBackgroundColor(0xFFffffff);
        setContentView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setTitle(getIntent().getStringExtra("title"));

        webView.getSettings().setJavaScriptEnabled(false);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            // The Up arrow finishes this activity, which returns to the screen that opened it.
            case android.R.id.home:
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
