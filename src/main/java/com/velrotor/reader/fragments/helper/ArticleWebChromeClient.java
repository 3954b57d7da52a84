package com.velrotor.reader.fragments.helper;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Records the taps the article page reports: its script (raw article_bookmarks templates) logs
 * "velrotor:gallery" for a tap on an image and "velrotor:tap" for any other tap.
 */
public class ArticleWebChromeClient extends WebChromeClient {

    // Read by the thread that waits for the page's report.
    private volatile long lastUpdated = 0;
    private volatile boolean showGallery = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        if (message == null || !message.startsWith("velrotor:")) {
            return super.onConsoleMessage(consoleMessage);
        }
        // Written before lastUpdated, so a reader that sees the new time through the volatile
        // write also sees the matching value here.
        showGallery = message.equals("velrotor:gallery");
        lastUpdated = System.currentTimeMillis();
        // True marks the message handled; console messages without the prefix go to the default
        // handling.
        return true;
    }

    /**
     * Time in ms of the page's last report, 0 before the first one.
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    public boolean isShowGallery() {
        return showGallery;
    }
}
