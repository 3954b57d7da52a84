package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

/**
 * Sleeping in worker threads; an interrupt ends the sleep early and is only logged under the
 * caller's tag.
 */
public final class ThreadUtilities {

    private ThreadUtilities() {
    }

    public static void sleep(Context context, String tag, int milliseconds) {
        sleep(context, tag, false, milliseconds);
    }

    public static void sleep(Context context, String tag, boolean debug, int milliseconds) {
        if (debug) {
            Log.d(tag, "Sleeping " + milliseconds + " ms");
        }
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Log.w(tag, context.getString(R.string.log_thread_interrupted));
        }
    }
}
