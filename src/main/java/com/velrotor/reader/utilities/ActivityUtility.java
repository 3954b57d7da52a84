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
 * Helpers for activities: reading saved or passed values, creating configured classes, starting
 * the start activity and the compat action bar's buttons and progress.
 */
public final class ActivityUtility {

    private static final String TAG = ActivityUtility.class.toString();

    private ActivityUtility() {
    }

    /**
     * The value under key from the saved state, else from the intent's extras, else the default.
     * A null stored value also gives the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Intent intent, Bundle bundle, String key, T defaultValue) {
        Object value = null;
        if (bundle != null && bundle.containsKey(key)) {
            value = bundle.get(key);
        } else if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(key)) {
            value = intent.getExtras().get(key);
        }
        return value != null ? (T) value : defaultValue;
    }

    public static Object get(Intent intent, Bundle bundle, String key) {
        return get(intent, bundle, key, (Object) null);
    }

    /**
     * A new instance (no-argument constructor) of the named class, or null when the name is empty
     * or the class cannot be created.
     */
    public static Object newInstance(Context context, String className) {
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        try {
            ClassLoader classLoader = context != null ? context.getClassLoader() : ActivityUtility.class.getClassLoader();
            return Class.forName(className.trim(), true, classLoader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.w(TAG, "Could not create " + className, e);
            return null;
        } catch (LinkageError e) {
            Log.w(TAG, "Could not create " + className, e);
            return null;
        }
    }

    /**
     * Starts the start_class activity on top of the back stack's copy of it, reusing the given
     * intent when there is one.
     */
    public static void startMainActivity(Activity activity, Intent intent) {
        Intent mainIntent = intent != null ? intent : new Intent();
        mainIntent.setClassName(activity, activity.getString(R.string.start_class));
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(mainIntent);
    }

    /**
     * True when the activity is not the configured start_class.
     */
    public static boolean isNonStartActivity(Activity activity) {
        return !activity.getClass().getName().equals(activity.getString(R.string.start_class));
    }

    public static void setProgressBarVisibility(Activity activity, boolean visible) {
        activity.setProgressBarIndeterminateVisibility(visible);
    }

    /**
     * The compat action bar's progress is the layout's own kiosk_progress view, so there is
     * nothing to add; the window feature can only be requested before setContentView.
     */
    public static void addIndeterminateProgress(Activity activity) {
        Log.d(TAG, "Indeterminate progress is part of the layout of " + activity.getClass().getSimpleName());
    }

    /**
     * Adds a button with the given id to the layout's compat action bar (R.id.actionbar_compat),
     * when the layout has one. It shows the icon when showIcon is set and iconId is not 0, else
     * the text. A button already there with that id is reused, so calling this again does not add
     * a second one.
     *
     * @param addFirst   put the button before the other views of the bar instead of after them
     * @param enabled    whether the button reacts to clicks
     * @param backgroundId background drawable of the button, 0 for the default
     */
    public static void addViewToActionBar(Activity activity, int iconId, String text, int viewId,
                                          View.OnClickListener listener, boolean addFirst, boolean enabled,
                                          int backgroundId, boolean showIcon) {
        View actionBar = activity.findViewById(R.id.actionbar_compat);
        if (!(actionBar instanceof ViewGroup)) {
            return;
        }
        ViewGroup actionBarGroup = (ViewGroup) actionBar;
        View existing = actionBarGroup.findViewById(viewId);
        Button button;
        if (existing instanceof Button) {
            button = (Button) existing;
        } else {
            button = new Button(activity);
            button.setId(viewId);
            if (addFirst) {
                actionBarGroup.addView(button, 0);
            } else {
                actionBarGroup.addView(button);
            }
        }
        if (showIcon && iconId != 0) {
            button.setText("");
            button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        } else {
            button.setText(text);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        button.setContentDescription(text);
        if (backgroundId != 0) {
            button.setBackgroundResource(backgroundId);
        }
        button.setEnabled(enabled);
        button.setOnClickListener(listener);
    }
}
