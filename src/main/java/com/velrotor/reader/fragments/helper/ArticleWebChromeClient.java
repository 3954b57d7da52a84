package com.velrotor.reader.fragments.helper;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Records what the article page reports about taps. The page's script (raw article_bookmarks
 * templates) logs "velrotor:gallery" to the console for a tap on an image and "velrotor:tap" for
 * any other tap.
 */
public class ArticleWebChromeClient extends WebChromeClient {

    private static final String TAG = ArticleWebChromeClient.class.toString();

    public static final String REPORT_PREFIX = "velrotor:";
    public static final String REPORT_GALLERY = REPORT_PREFIX + "gallery";

    // Read from the thread that waits for the page's report.
    private volatile long lastUpdated = 0;
    private volatile boolean showGallery = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        if (message != null && message.startsWith(REPORT_PREFIX)) {
            showGallery = REPORT_GALLERY.equals(message);
            lastUpdated = System.currentTimeMillis();
            return true;
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Time in ms of the page's last report, 0 before the first one.
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * True when the page's last report was a tap on an image.
     */
    public boolean isShowGallery() {
        return showGallery;
    }
}
