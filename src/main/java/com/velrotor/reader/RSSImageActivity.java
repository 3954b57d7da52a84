/*
 * Builds an ImageGalleryFragment either with the one picture passed in, or empty and then filled
 * from the picture feed. In the feed case a background thread loads the feed, turns its items into
 * RSSImageItems and adds them to the fragment. It then posts to the UI thread to hide the spinner.
 * galleryFragment is the state shared by onCreate and that thread.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The picture feed (or only the given picture) in a gallery. No ImageContainerParent: taps do nothing.
 */
public class RSSImageActivity extends AbstractServerActivity {

    private static final String TAG = RSSImageActivity.class.toString();

    /**
     * Written in onCreate before the worker starts, and read by that worker.
     */
    private ImageGalleryFragment galleryFragment;

    /** @param rssImageItem the picture to show, null for all pictures of the feed */
    public static void start(Activity activity, Intent intent, RSSImageItem rssImageItem) {
        // A null picture puts no extra, so onCreate loads the whole feed.
        FullRSSListActivity.start(activity, intent, RSSImageActivity.class, Keys.RSS_IMAGE_ITEM, rssImageItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_image);
        RSSImageItem item = (RSSImageItem) ActivityUtility.get(getIntent(), savedInstanceState, Keys.RSS_IMAGE_ITEM);
        // One picture, or an empty list that the feed fills later.
        List<RSSImageItem> items = item != null ? Collections.singletonList(item) : new ArrayList<RSSImageItem>();
        setTitle(item != null ? item.getTitle() : getString(R.string.menu_title_gallery));
        // The pictures take half the screen's height, their width following their own.
        int height = getDisplayMetrics().heightPixels / 2;
        // On a display 1920 pixels high, the height passed here is 960.
        galleryFragment = ImageGalleryFragment.newInstance(items, R.layout.image_gallery, R.layout.kiosk_view_item, 0, height, true, false);
        // replace rather than add: a recreated activity swaps any restored gallery for the new
        // one.
        getSupportFragmentManager().beginTransaction().replace(R.id.rss_image_gallery_container, galleryFragment).commit();
        // Only the feed case loads; a single picture needs no network and shows no spinner.
        if (item == null) {
            setSpinnerState(true);
            final String url = getString(R.string.url_rss_image);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loading, conversion and adding all run on the worker thread; only the
                    // spinner change is posted to the UI thread.
                    galleryFragment.addImageContainers(RSSImageItem.fromItems(RSSListItem.load(url)), 0);
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setSpinnerState(false);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        findViewById(R.id.rss_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
        ActivityUtility.setProgressBarVisibility(this, visible);
    }
}
