package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.ImageGalleryFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pictures of the picture feed in a gallery with their titles, or only the given picture.
 */
public class RSSImageActivity extends AbstractServerActivity implements ImageContainerParent {

    private static final String TAG = RSSImageActivity.class.toString();

    private static final String GALLERY_FRAGMENT_TAG = "com.velrotor.reader.rss_image_gallery";

    private ImageGalleryFragment galleryFragment;

    /**
     * @param rssImageItem the picture to show, null for all pictures of the feed
     */
    public static void start(Activity activity, Intent intent, RSSImageItem rssImageItem) {
        Intent imageIntent = intent != null ? intent : new Intent();
        imageIntent.setClass(activity, RSSImageActivity.class);
        if (rssImageItem != null) {
            imageIntent.putExtra(Keys.RSS_IMAGE_ITEM, rssImageItem);
        }
        activity.startActivity(imageIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_image);
        RSSImageItem item = (RSSImageItem) ActivityUtility.get(getIntent(), savedInstanceState, Keys.RSS_IMAGE_ITEM);
        List<RSSImageItem> items = item != null ? Collections.singletonList(item) : new ArrayList<RSSImageItem>();
        setTitle(item != null ? item.getTitle() : getString(R.string.menu_title_gallery));
        // The pictures take half the screen's height, their width following their own.
        int height = getDisplayMetrics().heightPixels / 2;
        galleryFragment = ImageGalleryFragment.newInstance(items, R.layout.image_gallery, R.layout.kiosk_view_item, 0, height, true, false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.rss_image_gallery_container, galleryFragment, GALLERY_FRAGMENT_TAG)
                .commit();
        if (item == null) {
            loadFeed();
        }
    }

    private void loadFeed() {
        setSpinnerState(true);
        final String url = getString(R.string.url_rss_image);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<RSSImageItem> items;
                try {
                    items = RSSImageItem.fromItems(RSSListItem.load(url));
                } catch (IOException e) {
                    Log.w(TAG, "Could not load the feed " + url, e);
                    items = new ArrayList<RSSImageItem>();
                }
                galleryFragment.addImageContainers(items, 0);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setSpinnerState(false);
                    }
                });
            }
        }).start();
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

    @Override
    public void reached(End end, ImageContainer imageContainer) {
        // The feed is shown whole; there is nothing more to load at its ends.
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(getResources(), bitmap);
    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {
    }

    @Override
    public void onItemClickAlternative(ImageContainer imageContainer) {
    }

    @Override
    public boolean onItemLongClick(ImageContainer imageContainer) {
        return false;
    }
}
