package com.velrotor.reader.fragments;

import com.velrotor.reader.model.content.RSSImageItem;

/**
 * Told which item of an ImageListFragment was tapped.
 */
public interface ImageRSSListFragmentDelegate {
    /**
     * Called on a tap when this is the fragment's delegate, or when the activity implements it.
     */
    void showDetails(RSSImageItem rssImageItem);
}
