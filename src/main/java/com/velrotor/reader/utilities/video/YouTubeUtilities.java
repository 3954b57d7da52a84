package com.velrotor.reader.utilities.video;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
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
     * Formats an ISO 8601 UTC time such as "2026-12-01T10:00:00.000Z" with the given
     * SimpleDateFormat pattern in the device's time zone. Returns "" when the time cannot be read.
     */
    public static String getFormattedDate(String isoDate, String format) {
        String formatted = "";
        if (isoDate != null && isoDate.length() > 0) {
            // Fractions of a second and the zone letter after the seconds are not needed: parse
            // stops after the pattern.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = isoFormat.parse(isoDate);
                formatted = new SimpleDateFormat(format, Locale.getDefault()).format(date);
            } catch (ParseException e) {
                Log.d(TAG, "Unreadable date: " + isoDate);
            }
        }
        return formatted;
    }

    /**
     * Follows the path of keys through nested objects and returns the string at its end, or the
     * empty string when a key is missing.
     */
    public static String getStringOrEmpty(Context context, JSONObject jsonObject, String... path) {
        String value = context.getString(R.string.empty);
        JSONObject current = jsonObject;
        try {
            for (int i = 0; i < path.length - 1; i++) {
                current = current.getJSONObject(path[i]);
            }
            if (path.length > 0) {
                value = current.getString(path[path.length - 1]);
            }
        } catch (JSONException e) {
            Log.d(TAG, context.getString(R.string.log_debug_invalid_json_identifier, Arrays.toString(path)));
        }
        return value;
    }
}
