package com.raltavel.around;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.thebanterapp.banter.R;

/**
 * Shows the web page named by the extra websiteToLoad. Links open in the same view; back goes
 * back through the pages, then closes the screen.
 */
public class WebViewActivity extends BaseActivity {
    private static final String TAG = "WebViewActivity";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("websiteToLoad") != null) {
            Log.d(TAG, "Loading " + extras.getString("websiteToLoad"));
            webView.loadUrl(extras.getString("websiteToLoad"));
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
