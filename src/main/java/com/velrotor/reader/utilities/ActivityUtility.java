/*
 * Static helpers for activities: reading a value from saved state or intent extras, creating a
 * configured class by name, returning to the start activity named in resources, and adding or
 * updating buttons in the compat action bar view.
 */
package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velrotor.reader.R;

/**
 * Helpers for activities: saved or passed values, configured classes, the start activity and the
 * compat action bar.
 */
public final class ActivityUtility {

    private static final String TAG = ActivityUtility.class.toString();

    private ActivityUtility() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Intent intent, Bundle bundle, String key, T defaultValue) {
        Object value = null;
        // Saved state wins whenever it holds the key, even with a null value, which then yields
        // defaultValue without looking at the intent.
        if (bundle != null && bundle.containsKey(key)) {
            value = bundle.get(key);
        } else if (intent != null && intent.getExtras() != null) {
            value = intent.getExtras().get(key);
        }
        // The cast is unchecked, so a value of another type fails with ClassCastException only
        // where the caller assigns it.
        return value != null ? (T) value : defaultValue;
    }

    public static Object get(Intent intent, Bundle bundle, String key) {
        // The Object cast picks the generic overload with T as Object, so a missing key gives
        // null.
        return get(intent, bundle, key, (Object) null);
    }

    public static Object newInstance(Context context, String className) {
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        try {
            ClassLoader classLoader = context != null ? context.getClassLoader() : ActivityUtility.class.getClassLoader();
            // Needs a no-argument constructor the caller may access. Passing true runs static
            // initializers, whose failures arrive as LinkageError and, like any other failure, are
            // logged and give null.
            return Class.forName(className.trim(), true, classLoader).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Could not create " + className, e);
            return null;
        }
    }

    public static void startMainActivity(Activity activity, Intent intent) {
        Intent mainIntent = intent != null ? intent : new Intent();
        mainIntent.setClassName(activity, activity.getString(R.string.start_class));
        // The given intent is modified and reused. These flags bring an existing start activity to
        // the top, close those above it, and deliver the intent to it instead of making a new
        // instance.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(mainIntent);
    }

    public static boolean isNonStartActivity(Activity activity) {
        return !activity.getClass().getName().equals(activity.getString(R.string.start_class));
    }

    public static void setProgressBarVisibility(Activity activity, boolean visible) {
        activity.setProgressBarIndeterminateVisibility(visible);
    }

    // Nothing to add: the progress is the layout's own kiosk_progress view.
    public static void addIndeterminateProgress(Activity activity) {
    }

    public static void addViewToActionBar(Activity activity, int iconId, String text, int viewId,
                                          View.OnClickListener listener, boolean addFirst, boolean enabled,
                                          int backgroundId, boolean showIcon) {
        View actionBar = activity.findViewById(R.id.actionbar_compat);
        if (!(actionBar instanceof ViewGroup)) {
            return;
        }
        // An existing Button with this id is updated in place, so repeated calls do not add
        // duplicates; an index of -1 appends at the end.
        View existing = actionBar.findViewById(viewId);
        Button button;
        if (existing instanceof Button) {
            button = (Button) existing;
        } else {
            button = new Button(activity);
            button.setId(viewId);
            ((ViewGroup) actionBar).addView(button, addFirst ? 0 : -1);
        }
        // The icon shows on the left only when asked for and when iconId is nonzero; a zero
        // backgroundId keeps the current background.
        boolean icon = showIcon && iconId != 0;
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(icon ? iconId : 0, 0, 0, 0);
        button.setContentDescription(text);
        if (backgroundId != 0) {
            button.setBackgroundResource(backgroundId);
        }
        button.setEnabled(enabled);
        button.setOnClickListener(listener);
    }
}
