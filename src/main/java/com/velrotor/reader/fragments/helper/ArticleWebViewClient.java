package com.velrotor.reader.fragments.helper;

import android.webkit.WebViewClient;

/**
 * The article's WebViewClient: the article page has no links, so the defaults keep everything in
 * the article's WebView.
 */
public class ArticleWebViewClient extends WebViewClient {
}
