/*
 * Specializes the RSS list for a picture feed: the base class loads getFeedUrl on its worker
 * thread, selectItems converts that result to image items, and showDetails hands a tapped item,
 * cast to an image item, to an image delegate.
 */
package com.velrotor.reader.fragments;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.model.content.RSSListItem;

import java.util.List;

/**
 * An RSSListFragment of the image items of the picture feed R.string.url_rss_image.
 */
public class ImageListFragment extends RSSListFragment {

    private static final String TAG = ImageListFragment.class.toString();

    /**
     * Stored in the base class's untyped field, so a tap reaches this delegate before the
     * activity.
     */
    public void setImageRSSListFragmentDelegate(ImageRSSListFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.url_rss_image);
    }

    @Override
    protected List<? extends RSSListItem> selectItems(List<RSSListItem> feedItems) {
        return RSSImageItem.fromItems(feedItems);
    }

    @Override
    protected void showDetails(Object target, RSSListItem item) {
        if (target instanceof ImageRSSListFragmentDelegate) {
            ((ImageRSSListFragmentDelegate) target).showDetails((RSSImageItem) item);
        }
    }
}
