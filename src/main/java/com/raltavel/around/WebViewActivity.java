package com.raltavel.around;

/**
 * Shows the web page named by the extra websiteToLoad.
 */
public class WebViewActivity extends BaseActivity {
}
