/*
 * Wraps platform calls used across the app in one shared instance: running async tasks in
 * parallel, setting or hiding the action bar, view backgrounds, WebView zoom controls and
 * pause/resume, and building notifications on an app channel.
 */
package com.velrotor.reader.utilities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import com.velrotor.reader.R;

/**
 * Platform calls whose form depends on the Android version; null arguments are ignored.
 */
public final class Compatibility {

    private static final String NOTIFICATION_CHANNEL_ID = "com.velrotor.reader.notifications";

    private static final Compatibility INSTANCE = new Compatibility();

    private Compatibility() {
    }

    public static Compatibility get() {
        return INSTANCE;
    }

    @SafeVarargs
    public final <T> void startTask(AsyncTask<T, ?, ?> task, T... params) {
        // The thread pool executor lets several tasks, such as one download per catalog, run at
        // once rather than one after another as plain execute would.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private static ActionBar getActionBar(Activity activity) {
        // getActionBar gives null when the activity's theme has no action bar, so each caller
        // checks before use.
        return activity == null ? null : activity.getActionBar();
    }

    public void setupActionBar(Activity activity, String title) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void removeActionBar(Activity activity) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void setViewBackgroundDrawable(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public void setDisplayZoomControls(WebView webView, boolean displayZoomControls) {
        if (webView != null) {
            webView.getSettings().setDisplayZoomControls(displayZoomControls);
        }
    }

    public void pauseWebView(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeWebView(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    public Notification createNotification(Context context, int icon, String title, String text, long when, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on the first notification; later calls find it and reuse it.
        if (notificationManager != null && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The channel-taking builder needs Android 8.0 or later. setWhen sets the time shown, and
        // setAutoCancel dismisses the notification once it is tapped.
        return new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(when)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }
}
