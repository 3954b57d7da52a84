/*
 * Parses the server's two date spellings into Date values through one strict private parser, and
 * builds on it a Calendar conversion and a formatted display string. Bad input is signalled by
 * null from the parser, which the public methods turn into null, an empty string or, for the
 * archive start, the current time. No state is kept: each call makes its own SimpleDateFormat,
 * since that class is not thread-safe to share.
 */
package com.velrotor.reader.utilities;

import android.content.res.Resources;
import android.util.Log;

import com.velrotor.reader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions of the server's dates (yyyy-MM-dd, or yyyyMMdd) to calendars and display strings.
 */
public final class DateHelper {

    private static final String TAG = DateHelper.class.toString();

    private DateHelper() {
    }

    /**
     * Falls back to the current time when the configured first archive date does not parse, so
     * callers always get a calendar.
     */
    public static Calendar createFirstArchiveCalendar(Resources resources) {
        Calendar calendar = convertYYYYMMDD2Date(resources.getString(R.string.archive_first_date));
        return calendar != null ? calendar : Calendar.getInstance();
    }

    public static Calendar convertYYYYMMDD2Date(String date) {
        Date parsed = parse(date);
        if (parsed == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        return calendar;
    }

    /**
     * Returns "" for an unparseable date, a null format or a pattern that SimpleDateFormat
     * rejects; the locale string is read by toLocale.
     */
    public static String convertYYYYMMDD2Format(String date, String format, String locale) {
        Date parsed = parse(date);
        if (parsed == null || format == null) {
            return "";
        }
        try {
            return new SimpleDateFormat(format, toLocale(locale)).format(parsed);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid date format " + format);
            return "";
        }
    }

    // Checked against the patterns first: SimpleDateFormat also accepts short fields and trailing text.
    private static Date parse(String date) {
        // The regex gate rejects strings such as "2024-1-5" or "20240105x", which a plain parse
        // would accept; anything other than exactly these two shapes gives null.
        String pattern = date == null ? null : date.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd"
                : date.matches("\\d{8}") ? "yyyyMMdd" : null;
        if (pattern == null) {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects out-of-range fields: "2024-02-30" throws ParseException and
        // gives null instead of rolling over to 1 March.
        simpleDateFormat.setLenient(false);
        try {
            return simpleDateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Locale toLocale(String locale) {
        if (locale == null || locale.length() == 0) {
            return Locale.getDefault();
        }
        // Splits "de_AT" or "de-AT" into language and country; a single part such as "de" makes a
        // language-only Locale, and any third part is ignored.
        String[] parts = locale.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
