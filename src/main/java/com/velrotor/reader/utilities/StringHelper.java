package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * String helpers and the stored customer prefix (region) and default folder id.
 */
public final class StringHelper {

    private static final String TAG = StringHelper.class.toString();

    private static final String CUSTOMER_PREFIX_KEY = Keys.CUSTOMER_PREFIX;
    private static final String DEFAULT_FOLDER_ID_KEY = "com.velrotor.reader.default_folder_id";

    private StringHelper() {
    }

    /**
     * The stored customer prefix, else the default_customer_prefix string; null when both are
     * empty, which is what makes the kiosk ask for a region on the first start.
     */
    public static String getCustomerPrefix(Context context) {
        String prefix = ReaderPreferenceUtilities.getPreferencesString(context, CUSTOMER_PREFIX_KEY);
        if (!isStringNonEmpty(prefix)) {
            prefix = context.getString(R.string.default_customer_prefix);
        }
        return isStringNonEmpty(prefix) ? prefix : null;
    }

    public static void setCustomerPrefix(Context context, String customerPrefix) {
        ReaderPreferenceUtilities.setPreferenceValue(context, CUSTOMER_PREFIX_KEY, customerPrefix);
    }

    /**
     * Like getCustomerPrefix, but never null: "" when no customer is known.
     */
    public static String getPrimaryCustomerPrefix(Context context) {
        String prefix = getCustomerPrefix(context);
        return prefix == null ? "" : prefix;
    }

    /**
     * The folder id saved as default from the structure screen, or null when none was saved.
     */
    public static String getFolderId(Context context) {
        return ReaderPreferenceUtilities.getPreferencesString(context, DEFAULT_FOLDER_ID_KEY);
    }

    /**
     * Two digits at least: 3 gives "03", 12 gives "12".
     */
    public static String addLeadingZero(int value) {
        return (value >= 0 && value < 10) ? "0" + value : String.valueOf(value);
    }

    /**
     * True for a real date written yyyy-MM-dd, e.g. "2026-12-10"; false for "101" or "2026-13-01".
     */
    public static boolean isDate(String value) {
        if (value == null || !value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isStringNonEmpty(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * The value with every character but A-Z, a-z and 0-9 removed.
     */
    public static String stripNonAlphaNumeric(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * The issue list URL of the current customer and default folder, for log messages.
     */
    public static String getKioskSourceLog(Context context) {
        String folderId = getFolderId(context);
        return context.getString(R.string.url_provisionals, getPrimaryCustomerPrefix(context),
                folderId == null ? "" : folderId, "", "");
    }
}
