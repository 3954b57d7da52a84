/*
 * Reads and writes single int or string values in one private preferences file, opening the file
 * for each call and saving each change synchronously with commit.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values of the app's SharedPreferences file "reader_preferences".
 */
public final class ReaderPreferenceUtilities {

    private ReaderPreferenceUtilities() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
    }

    public static void setPreferenceValue(Context context, String key, int value) {
        // commit writes the change before returning, so the caller waits for the write.
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void setPreferenceValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getPreferencesInt(Context context, String key) {
        // -1 stands for a missing key, so a stored -1 cannot be told apart from no value.
        return getPreferences(context).getInt(key, -1);
    }

    public static String getPreferencesString(Context context, String key) {
        return getPreferencesString(context, key, null);
    }

    public static String getPreferencesString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }
}
