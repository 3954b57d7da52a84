/*
 * Opens one page in a full-screen WebView with scripts enabled. The page URL comes from the intent
 * or from saved state, and the screen closes at once when the URL is missing or empty. The
 * lifecycle callbacks pause, resume and destroy the view along with the activity, and back walks
 * the view's history first. The static starters build the intent; the help and info pages take
 * their address from string resources, and the info address is formatted with the version string.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

/**
 * Shows one URL (extra Keys.URL) in a WebView; followed links stay in it and back steps through
 * its history.
 */
public class WebPageActivity extends AbstractServerActivity {

    private static final String TAG = WebPageActivity.class.toString();

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load inside this view instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = ActivityUtility.get(getIntent(), savedInstanceState, Keys.URL, null);
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        } else {
            // With nothing to show the screen closes, but webView already exists, so onResume,
            // onPause and onDestroy can still use it.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Compatibility.get().resumeWebView(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Compatibility.get().pauseWebView(webView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the view's resources; the field is not used again after this.
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
    }

    public static void startWebPageActivity(Activity activity, String url) {
        activity.startActivity(new Intent(activity, WebPageActivity.class).putExtra(Keys.URL, url));
    }

    public static void startWebPageAsHelp(Activity activity) {
        startWebPageActivity(activity, activity.getString(R.string.help_url));
    }

    public static void startWebPageAsInfo(Activity activity) {
        startWebPageActivity(activity, activity.getString(R.string.info_url, activity.getString(R.string.version)));
    }
}
