package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velrotor.reader.fragments.ImageListFragment;
import com.velrotor.reader.fragments.ImageRSSListFragmentDelegate;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

/**
 * Lists the items of the picture feed; a tap shows that picture.
 */
public class ImageRSSListActivity extends AbstractServerActivity implements ImageRSSListFragmentDelegate {

    private static final String TAG = ImageRSSListActivity.class.toString();

    private static final String LIST_FRAGMENT_TAG = "com.velrotor.reader.image_rss_list";

    public static void startImageRSSActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ImageRSSListActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_list);
        setTitle(R.string.menu_title_rss_image);
        // A recreated activity gets its list fragment back from the fragment manager.
        if (getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.rss_list_container, new ImageListFragment(), LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void showDetails(RSSImageItem rssImageItem) {
        RSSImageActivity.start(this, null, rssImageItem);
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
