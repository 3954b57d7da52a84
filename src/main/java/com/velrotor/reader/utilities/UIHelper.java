package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.velrotor.reader.R;

/**
 * Thumbnail proportions and toasts posted from other threads.
 */
public final class UIHelper {

    private static final String TAG = UIHelper.class.toString();

    private UIHelper() {
    }

    /**
     * Width divided by height of a page thumbnail, e.g. 3/4 = 0.75.
     */
    public static float calculateThumbWWRatio(Resources resources) {
        return (float) resources.getInteger(R.integer.thumb_ratio_width) / (float) resources.getInteger(R.integer.thumb_ratio_height);
    }

    /**
     * Height divided by width of a page thumbnail, e.g. 4/3.
     */
    public static float calculateThumbHWRatio(Resources resources) {
        return (float) resources.getInteger(R.integer.thumb_ratio_height) / (float) resources.getInteger(R.integer.thumb_ratio_width);
    }

    /**
     * Shows a toast when run; post it to a handler of the UI thread.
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
