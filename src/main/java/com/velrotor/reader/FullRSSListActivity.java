/*
 * Runs in one of two modes, chosen in onCreate by whether an RSSListItem is found in the intent or
 * saved state. Detail mode hides the list container and fills the title, date and description
 * views. List mode adds the fragment from createListFragment, once only. Tapping an item calls
 * showDetails, which starts this same activity again carrying the item, so each detail is its own
 * activity instance. Subclasses override getListTitle and createListFragment. The static start
 * helper launches any class with one serializable extra and is also used by other activities.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.RSSListFragment;
import com.velrotor.reader.fragments.RSSListFragmentDelegate;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

import java.io.Serializable;

/**
 * The full RSS screen: a feed's items (a tap shows that item), or one item in full.
 */
public class FullRSSListActivity extends AbstractServerActivity implements RSSListFragmentDelegate {

    private static final String TAG = FullRSSListActivity.class.toString();

    /** checkAccess is unused: the server decides what the feed answers. */
    public static void startFullRSSActivity(Activity activity, Intent intent, String url, Boolean checkAccess) {
        // A null url adds no URL extra, so createListFragment uses its fallback URL.
        start(activity, intent, FullRSSListActivity.class, Keys.URL, url);
    }

    public static void startFullRSSActivity(Activity activity, Intent intent, RSSListItem rssListItem) {
        start(activity, intent, FullRSSListActivity.class, Keys.RSS_LIST_ITEM, rssListItem);
    }

    /** Starts activityClass with intent (or a new one) and the extra, when value is not null. */
    static void start(Activity activity, Intent intent, Class<?> activityClass, String key, Serializable value) {
        // A given intent is changed in place and reused, keeping its extras and flags.
        Intent startIntent = intent != null ? intent : new Intent();
        startIntent.setClass(activity, activityClass);
        // A null value puts nothing, so an extra already under key in a reused intent stays as it
        // was.
        if (value != null) {
            startIntent.putExtra(key, value);
        }
        activity.startActivity(startIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_list);
        RSSListItem item = (RSSListItem) ActivityUtility.get(getIntent(), savedInstanceState, Keys.RSS_LIST_ITEM);
        if (item != null) {
            setTitle(item.getTitle());
            // Both layouts live in one view. Detail mode only swaps visibility, and no list
            // fragment is added.
            findViewById(R.id.rss_list_container).setVisibility(View.GONE);
            findViewById(R.id.rss_detail).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.rss_detail_title)).setText(item.getTitle());
            ((TextView) findViewById(R.id.rss_detail_date)).setText(item.getDate());
            ((TextView) findViewById(R.id.rss_detail_description)).setText(item.getDescription());
        } else {
            setTitle(getListTitle());
            // A recreated activity gets its list fragment back from the fragment manager.
            if (getSupportFragmentManager().findFragmentById(R.id.rss_list_container) == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.rss_list_container, createListFragment(savedInstanceState)).commit();
            }
        }
    }

    /**
     * Override point; subclasses return their own title resource for list mode.
     */
    protected int getListTitle() {
        return R.string.menu_title_full_rss;
    }

    /**
     * Override point; called only when no list fragment is attached yet.
     */
    protected Fragment createListFragment(Bundle savedInstanceState) {
        return RSSListFragment.newInstance(
                ActivityUtility.get(getIntent(), savedInstanceState, Keys.URL, getString(R.string.url_rss_authenticate)));
    }

    @Override
    public void showDetails(RSSListItem rssListItem) {
        // null starts a fresh intent, so the new instance carries only the item and opens in
        // detail mode.
        startFullRSSActivity(this, null, rssListItem);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        // Toggles both the in-layout progress view and the indicator that ActivityUtility manages.
        findViewById(R.id.rss_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
        ActivityUtility.setProgressBarVisibility(this, visible);
    }
}
