/*
 * Puts a logging step in front of the process's default uncaught-exception handler:
 * setExceptionHandler wraps whichever handler is current, and each uncaught throwable is logged
 * with its thread's name and then passed on. The static flag, guarded by the class lock, keeps
 * repeated calls from wrapping the wrapper again.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

/**
 * Logs uncaught exceptions before handing them to the handler that was installed before.
 */
public final class ReaderExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = ReaderExceptionHandler.class.toString();

    private static boolean installed = false;

    private final Thread.UncaughtExceptionHandler previousHandler;

    private ReaderExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public static synchronized void setExceptionHandler(Context context) {
        if (!installed) {
            Thread.setDefaultUncaughtExceptionHandler(new ReaderExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
            installed = true;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        // Passing the throwable on lets the earlier handler do its usual handling; when there was
        // none, only the log happens.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
