package com.velrotor.reader.activityhelper;

import android.content.Context;

import com.velrotor.reader.model.content.Provisional;

import java.util.Comparator;

/**
 * Newest published first, then the higher catalog number. Created by name (kiosk_sorting_comparator).
 */
public class KioskContentSorter implements Comparator<Provisional> {

    // This order needs no context.
    public void setContext(Context context) {
    }

    @Override
    public int compare(Provisional first, Provisional second) {
        // A null published value counts as "". With the order reversed, it sorts after every
        // published value. Values compare as plain strings, so their format decides the order.
        String firstPublished = first.getPublished() == null ? "" : first.getPublished();
        String secondPublished = second.getPublished() == null ? "" : second.getPublished();
        int result = secondPublished.compareTo(firstPublished);
        // Equal published values put the higher catalog first.
        return result != 0 ? result : Integer.compare(second.getCatalog(), first.getCatalog());
    }
}
