/*
 * Derives the thumbnail aspect ratios from two integer resources, and wraps a toast in a Runnable
 * so that code running on another thread can hand the toast to the UI thread.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.velrotor.reader.R;

/**
 * Thumbnail proportions and toasts posted from other threads.
 */
public final class UIHelper {

    private UIHelper() {
    }

    public static float calculateThumbWHRatio(Resources resources) {
        // Casting before dividing keeps the fraction: with 3 and 4 the result is 0.75, where
        // integer division would give 0.
        return (float) resources.getInteger(R.integer.thumb_ratio_width) / (float) resources.getInteger(R.integer.thumb_ratio_height);
    }

    public static float calculateThumbHWRatio(Resources resources) {
        return (float) resources.getInteger(R.integer.thumb_ratio_height) / (float) resources.getInteger(R.integer.thumb_ratio_width);
    }

    /**
     * Holds its context and message from construction; length goes unchanged to Toast.makeText, so
     * it takes Toast.LENGTH_SHORT or LENGTH_LONG.
     */
    public static class DisplayToast implements Runnable {

        private final Context context;
        private final String message;
        private final int length;

        public DisplayToast(Context context, String message, int length) {
            this.context = context;
            this.message = message;
            this.length = length;
        }

        @Override
        public void run() {
            Toast.makeText(context, message, length).show();
        }
    }
}
