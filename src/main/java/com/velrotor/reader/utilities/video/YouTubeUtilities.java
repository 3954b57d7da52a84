package com.velrotor.reader.utilities.video;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for reading the YouTube playlist JSON.
 */
public final class YouTubeUtilities {

    private static final String TAG = YouTubeUtilities.class.toString();

    private YouTubeUtilities() {
    }

    /**
     * A UTC time such as "2026-12-01T10:00:00.000Z" in the pattern format and the device's time
     * zone, "" when unreadable. Parsing stops after the seconds: the rest is ignored.
     */
    public static String getFormattedDate(String isoDate, String format) {
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).format(isoFormat.parse(isoDate));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * The string at the end of the path of keys through nested objects, empty when one is missing.
     */
    public static String getStringOrEmpty(Context context, JSONObject jsonObject, String... path) {
        try {
            for (int i = 0; i < path.length - 1; i++) {
                jsonObject = jsonObject.getJSONObject(path[i]);
            }
            return jsonObject.getString(path[path.length - 1]);
        } catch (JSONException e) {
            Log.d(TAG, context.getString(R.string.log_debug_invalid_json_identifier, Arrays.toString(path)));
            return context.getString(R.string.empty);
        }
    }
}
