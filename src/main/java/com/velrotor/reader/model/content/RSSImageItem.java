/*
 * Wraps an RSS item that has an enclosure image so it can be shown through ImageContainer. The
 * enclosure URL serves as the online location and a file path derived from that URL as the local
 * one.
 */
package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS item with an image (its enclosure); shown as an image with its title as caption.
 */
public class RSSImageItem extends RSSListItem implements ImageContainer {

    private static final long serialVersionUID = 1L;

    private static final String TAG = RSSImageItem.class.toString();

    public RSSImageItem(RSSListItem item) {
        super(item);
    }

    public static List<RSSImageItem> fromItems(List<RSSListItem> items) {
        List<RSSImageItem> imageItems = new ArrayList<RSSImageItem>();
        for (RSSListItem item : items) {
            // Items without an enclosure are dropped; load already turns an empty url attribute
            // into null, so this test covers both cases.
            if (item.getImageUrl() != null) {
                imageItems.add(new RSSImageItem(item));
            }
        }
        return imageItems;
    }

    @Override
    public String getOnlineLocation(Context context, Bitmaps bitmaps) {
        return getImageUrl();
    }

    @Override
    public String getLocalLocation(Context context, Bitmaps bitmaps) {
        // The same image URL always maps to the same file name, so a stored copy of the image is
        // found again on the next visit.
        return "rss_images/" + StringHelper.stripNonAlphaNumeric(getImageUrl()) + ".png";
    }

    @Override
    public String getTitle(Context context) {
        return getTitle();
    }
}
