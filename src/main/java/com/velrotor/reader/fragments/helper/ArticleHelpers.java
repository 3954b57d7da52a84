package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;

/**
 * Shows an article in the views of the article_tab layout: the page made from a raw HTML template
 * in the WebView, the share button and zooming.
 */
public final class ArticleHelpers {

    private static final String TAG = ArticleHelpers.class.toString();

    private ArticleHelpers() {
    }

    public static ShareButtonListener setupShareButtonListener(Activity activity, Article article) {
        return new ShareButtonListener(activity, article.getTitle(), article.getLink());
    }

    public static WebView getArticleContent(View rootView) {
        return (WebView) rootView.findViewById(R.id.article_content);
    }

    /**
     * Loads the template rawId, filled with the article, into the WebView. The templates have no
     * highlighting or screen-dependent parts, so highlight, highlightText and the flags are unused.
     */
    public static void setupArticle(View rootView, Context context, Article article, Section section, Handler handler,
                                    ShareButtonListener shareButtonListener, boolean isBigScreen, boolean isInLandscape,
                                    boolean highlight, String highlightText, int rawId) {
        rootView.findViewById(R.id.article_share_button).setOnClickListener(shareButtonListener);
        StringBuilder images = new StringBuilder();
        for (String url : article.getImageUrls()) {
            // Escaped so a quote in a URL cannot end the src attribute.
            images.append("<img src=\"").append(escape(url)).append("\">");
        }
        try {
            // String.replace fills every occurrence of each placeholder; a missing section becomes
            // an empty string.
            final String html = StreamHandling.getContent(context.getResources().openRawResource(rawId))
                    .replace("{{section}}", escape(section != null ? section.getName() : null))
                    .replace("{{title}}", escape(article.getTitle()))
                    .replace("{{images}}", images)
                    .replace("{{text}}", escape(article.getText()).replace("\n", "<p>"));
            final WebView webView = getArticleContent(rootView);
            final String baseUrl = article.getLink();
            // The page is loaded through the handler, which must run on the WebView's thread, so
            // the caller may build the page on another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // With the article link as base URL, relative links and images in the page
                    // resolve against it.
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
                }
            });
        } catch (IOException e) {
            // On a read failure the WebView keeps its old content; the share button is already
            // wired.
            Log.e(TAG, context.getString(R.string.log_error_reading_data), e);
        }
    }

    /**
     * Zooming by pinching and the WebView's own buttons (webView, else the one in rootView).
     */
    public static void setupZoomControls(Context context, View rootView, WebView webView) {
        // The given WebView wins over the one in rootView.
        WebView content = webView != null ? webView : getArticleContent(rootView);
        content.getSettings().setBuiltInZoomControls(true);
        Compatibility.get().setDisplayZoomControls(content, true);
    }

    private static String escape(String text) {
        // Null becomes an empty string, so a placeholder is removed rather than filled with
        // "null".
        return text != null ? TextUtils.htmlEncode(text) : "";
    }
}
