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
     * The first day the archive reaches back to, from the archive_first_date string.
     */
    public static Calendar createFirstArchiveCalendar(Resources resources) {
        Calendar calendar = convertYYYYMMDD2Date(resources.getString(R.string.archive_first_date));
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        return calendar;
    }

    /**
     * The date ("2026-12-10" or "20261210") at midnight local time, or null when it is not a date.
     */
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
     * The date written with the SimpleDateFormat pattern in the given locale ("en", "de_DE"; empty
     * or null is the default locale); "" when the date cannot be read.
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

    private static Date parse(String date) {
        if (date == null) {
            return null;
        }
        String pattern;
        if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            pattern = "yyyy-MM-dd";
        } else if (date.matches("\\d{8}")) {
            pattern = "yyyyMMdd";
        } else {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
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
        String[] parts = locale.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
