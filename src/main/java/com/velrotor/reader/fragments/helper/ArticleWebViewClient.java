package com.velrotor.reader.fragments.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the article in its WebView: links tapped in the article open in another app.
 */
public class ArticleWebViewClient extends WebViewClient {

    private static final String TAG = ArticleWebViewClient.class.toString();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, url, e);
        }
        return true;
    }
}
