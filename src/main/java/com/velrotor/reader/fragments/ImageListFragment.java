package com.velrotor.reader.fragments;

import android.app.Activity;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.model.content.RSSListItem;

import java.util.List;

/**
 * Lists the image items (RSSImageItem) of the picture feed R.string.url_rss_image; a tap goes to
 * the delegate (or to the activity when it is an ImageRSSListFragmentDelegate).
 */
public class ImageListFragment extends RSSListFragment {

    private static final String TAG = ImageListFragment.class.toString();

    private ImageRSSListFragmentDelegate imageDelegate;

    public void setImageRSSListFragmentDelegate(ImageRSSListFragmentDelegate delegate) {
        this.imageDelegate = delegate;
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
    protected void showDetails(RSSListItem item) {
        Activity activity = getActivity();
        if (imageDelegate != null) {
            imageDelegate.showDetails((RSSImageItem) item);
        } else if (activity instanceof ImageRSSListFragmentDelegate) {
            ((ImageRSSListFragmentDelegate) activity).showDetails((RSSImageItem) item);
        }
    }
}
