/*
 * Small string utilities plus access to two stored settings: the customer prefix, read from
 * preferences with a resource default, and the default folder id. getKioskSourceLog combines both
 * into the provisionals URL resource, and isDate relies on DateHelper's strict parser.
 */
package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

/**
 * String helpers and the stored customer prefix (region) and default folder id.
 */
public final class StringHelper {

    private StringHelper() {
    }

    // null when none is stored or configured: the kiosk then asks for a region on the first start.
    public static String getCustomerPrefix(Context context) {
        String prefix = ReaderPreferenceUtilities.getPreferencesString(context, Keys.CUSTOMER_PREFIX);
        // An empty stored prefix counts as missing too, so the resource default applies.
        if (!isStringNonEmpty(prefix)) {
            prefix = context.getString(R.string.default_customer_prefix);
        }
        return isStringNonEmpty(prefix) ? prefix : null;
    }

    public static void setCustomerPrefix(Context context, String customerPrefix) {
        ReaderPreferenceUtilities.setPreferenceValue(context, Keys.CUSTOMER_PREFIX, customerPrefix);
    }

    /**
     * Same as getCustomerPrefix, but "" instead of null, for building strings.
     */
    public static String getPrimaryCustomerPrefix(Context context) {
        String prefix = getCustomerPrefix(context);
        return prefix == null ? "" : prefix;
    }

    public static String getFolderId(Context context) {
        return ReaderPreferenceUtilities.getPreferencesString(context, "com.velrotor.reader.default_folder_id");
    }

    public static String addLeadingZero(int value) {
        // Pads only 0 to 9: 7 gives "07", 12 gives "12", and a negative such as -3 stays "-3".
        return (value >= 0 && value < 10) ? "0" + value : String.valueOf(value);
    }

    public static boolean isDate(String value) {
        // The length check admits only the dashed form: "20240105" parses in DateHelper but is
        // rejected here.
        return value != null && value.length() == 10 && DateHelper.convertYYYYMMDD2Date(value) != null;
    }

    public static boolean isStringNonEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static String stripNonAlphaNumeric(String value) {
        // Keeps ASCII letters and digits only, so "Nord-Ost 2" gives "NordOst2" and accented
        // letters are dropped.
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    public static String getKioskSourceLog(Context context) {
        String folderId = getFolderId(context);
        // A missing folder id becomes "" in the URL rather than the text "null".
        return context.getString(R.string.url_provisionals, getPrimaryCustomerPrefix(context),
                folderId == null ? "" : folderId, "", "");
    }
}
