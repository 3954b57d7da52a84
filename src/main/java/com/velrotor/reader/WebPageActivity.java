package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

/**
 * Shows one URL (extra Keys.URL) in a WebView: the help, info and contact pages, web TV and the
 * configured menu links. Links followed on the page stay in the WebView, and back steps through
 * its history before leaving the screen.
 */
public class WebPageActivity extends AbstractServerActivity {

    private static final String TAG = WebPageActivity.class.toString();

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_page);
        webView = (WebView) findViewById(R.id.web_page_view);
        progressBar = (ProgressBar) findViewById(R.id.web_page_progress);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageClient());

        String url = ActivityUtility.get(getIntent(), savedInstanceState, Keys.URL, null);
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        } else {
            Log.w(TAG, getString(R.string.log_error_web_page_no_url));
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
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps followed links in this WebView and shows the spinner while a page loads; the page
     * title becomes the screen title.
     */
    private class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setSpinnerState(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setSpinnerState(false);
            String title = view.getTitle();
            if (title != null && title.length() > 0) {
                setTitle(title);
            }
        }
    }

    public static void startWebPageActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, WebPageActivity.class);
        intent.putExtra(Keys.URL, url);
        activity.startActivity(intent);
    }

    public static void startWebPageAsHelp(Activity activity) {
        startWebPageActivity(activity, activity.getString(R.string.help_url));
    }

    public static void startWebPageAsInfo(Activity activity) {
        startWebPageActivity(activity, activity.getString(R.string.info_url, activity.getString(R.string.version)));
    }
}
