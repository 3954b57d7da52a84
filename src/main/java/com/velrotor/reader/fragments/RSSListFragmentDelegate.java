package com.velrotor.reader.fragments;

import com.velrotor.reader.model.content.RSSListItem;

/**
 * Told which item of an RSSListFragment was tapped.
 */
public interface RSSListFragmentDelegate {
    /**
     * Called on a tap when this is the delegate, or the activity implements it.
     */
    void showDetails(RSSListItem rssListItem);
}
