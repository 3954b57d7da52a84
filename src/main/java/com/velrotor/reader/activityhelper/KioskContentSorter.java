package com.velrotor.reader.activityhelper;

import android.content.Context;

import com.velrotor.reader.model.content.Provisional;

import java.util.Comparator;

/**
 * Order of the kiosk's issues: newest published first, and for the same day the higher catalog
 * number first. Created by name from the kiosk_sorting_comparator string.
 */
public class KioskContentSorter implements Comparator<Provisional> {

    private static final String TAG = KioskContentSorter.class.toString();

    private Context context;

    public KioskContentSorter() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int compare(Provisional first, Provisional second) {
        String firstPublished = first.getPublished() == null ? "" : first.getPublished();
        String secondPublished = second.getPublished() == null ? "" : second.getPublished();
        int result = secondPublished.compareTo(firstPublished);
        if (result == 0) {
            result = Integer.compare(second.getCatalog(), first.getCatalog());
        }
        return result;
    }
}
