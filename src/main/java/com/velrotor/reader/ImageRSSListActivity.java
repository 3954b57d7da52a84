/*
 * Reuses FullRSSListActivity's list mode with its own title and an ImageListFragment, and sends a
 * tapped picture to RSSImageActivity instead of the parent's detail mode.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velrotor.reader.fragments.ImageListFragment;
import com.velrotor.reader.fragments.ImageRSSListFragmentDelegate;
import com.velrotor.reader.model.content.RSSImageItem;

/**
 * Lists the items of the picture feed; a tap shows that picture.
 */
public class ImageRSSListActivity extends FullRSSListActivity implements ImageRSSListFragmentDelegate {

    private static final String TAG = ImageRSSListActivity.class.toString();

    public static void startImageRSSActivity(Activity activity) {
        // A null value puts no extra, so the parent's onCreate finds no RSSListItem and builds the
        // list.
        start(activity, null, ImageRSSListActivity.class, null, null);
    }

    @Override
    protected int getListTitle() {
        return R.string.menu_title_rss_image;
    }

    @Override
    protected Fragment createListFragment(Bundle savedInstanceState) {
        return new ImageListFragment();
    }

    @Override
    public void showDetails(RSSImageItem rssImageItem) {
        // null starts a fresh intent, so RSSImageActivity shows only this picture.
        RSSImageActivity.start(this, null, rssImageItem);
    }
}
