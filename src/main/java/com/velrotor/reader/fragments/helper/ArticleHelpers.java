package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomControls;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows an article in the views of the article_tab layout: the article page in the WebView (made
 * from a raw HTML template), the share button and the zoom controls.
 */
public final class ArticleHelpers {

    private static final String TAG = ArticleHelpers.class.toString();

    /**
     * The placeholders of the raw templates: {{classes}}, {{section}}, {{title}}, {{images}}, {{text}}.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)\\}\\}");

    private ArticleHelpers() {
    }

    public static ShareButtonListener setupShareButtonListener(Activity activity, Article article) {
        return new ShareButtonListener(activity, article.getTitle(), article.getLink());
    }

    /**
     * The WebView showing the article.
     */
    public static WebView getArticleContent(View rootView) {
        return (WebView) rootView.findViewById(R.id.article_content);
    }

    /**
     * Fills the article's template (rawId) and loads it into the WebView, and attaches the share
     * listener to the share button. The section's name (section may be null) stands above the
     * title. When highlight is set, the occurrences of highlightText in the title and the text are
     * marked. The page is loaded from the handler's queue (directly when handler is null).
     */
    public static void setupArticle(View rootView, Context context, Article article, Section section, Handler handler,
                                    ShareButtonListener shareButtonListener, boolean isBigScreen, boolean isInLandscape,
                                    boolean highlight, String highlightText, int rawId) {
        View shareButton = rootView.findViewById(R.id.article_share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(shareButtonListener);
        }

        final WebView webView = getArticleContent(rootView);
        final String baseUrl = article.getLink();
        final String html;
        try {
            html = createArticleHtml(StreamHandling.getContent(context.getResources().openRawResource(rawId)), article, section,
                    isBigScreen, isInLandscape, highlight ? highlightText : null);
        } catch (IOException e) {
            Log.e(TAG, context.getString(R.string.log_error_reading_data), e);
            return;
        }
        Runnable load = new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
            }
        };
        if (handler != null) {
            handler.post(load);
        } else {
            load.run();
        }
    }

    /**
     * The zoom controls zoom the article's WebView (webView, or the one in rootView when null).
     * Pinching zooms as well; the controls are shown only on screens that cannot pinch.
     */
    public static void setupZoomControls(Context context, View rootView, WebView webView) {
        final WebView content = webView != null ? webView : getArticleContent(rootView);
        WebSettings settings = content.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        Compatibility.get().setDisplayZoomControls(content, false);

        ZoomControls zoomControls = (ZoomControls) rootView.findViewById(R.id.article_zoom_controls);
        if (zoomControls != null) {
            boolean canPinch = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            zoomControls.setVisibility(canPinch ? View.GONE : View.VISIBLE);
            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.zoomIn();
                }
            });
            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    content.zoomOut();
                }
            });
        }
    }

    /**
     * The template with its placeholders replaced by the article's escaped texts and its images.
     */
    private static String createArticleHtml(String template, Article article, Section section, boolean isBigScreen,
                                    boolean isInLandscape, String highlightText) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("classes", (isBigScreen ? "big" : "small") + " " + (isInLandscape ? "landscape" : "portrait"));
        values.put("section", section != null && section.getName() != null ? TextUtils.htmlEncode(section.getName()) : "");
        values.put("title", highlight(escape(article.getTitle()), highlightText));
        values.put("images", createImagesHtml(article));
        values.put("text", highlight(createTextHtml(article.getText()), highlightText));

        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer html = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            matcher.appendReplacement(html, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(html);
        return html.toString();
    }

    private static String escape(String text) {
        return text != null ? TextUtils.htmlEncode(text) : "";
    }

    /**
     * One paragraph per line of the text.
     */
    private static String createTextHtml(String text) {
        StringBuilder html = new StringBuilder();
        if (text != null) {
            for (String paragraph : text.split("\n")) {
                if (paragraph.trim().length() > 0) {
                    html.append("<p>").append(escape(paragraph.trim())).append("</p>\n");
                }
            }
        }
        return html.toString();
    }

    private static String createImagesHtml(Article article) {
        StringBuilder html = new StringBuilder();
        List<String> urls = article.getImageUrls();
        List<String> captions = article.getImageCaptions();
        for (int i = 0; i < urls.size(); i++) {
            html.append("<figure><img src=\"").append(escape(urls.get(i))).append("\" alt=\"\"/>");
            String caption = i < captions.size() ? captions.get(i) : null;
            if (caption != null && caption.length() > 0) {
                html.append("<figcaption>").append(escape(caption)).append("</figcaption>");
            }
            html.append("</figure>\n");
        }
        return html.toString();
    }

    /**
     * Marks the occurrences of the text (ignoring case) in the escaped html, outside of tags.
     */
    private static String highlight(String html, String text) {
        if (text == null || text.trim().length() == 0) {
            return html;
        }
        Pattern pattern = Pattern.compile("(?![^<]*>)" + Pattern.quote(TextUtils.htmlEncode(text.trim())), Pattern.CASE_INSENSITIVE);
        return pattern.matcher(html).replaceAll("<mark>$0</mark>");
    }
}
