package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.RSSListFragment;
import com.velrotor.reader.fragments.RSSListFragmentDelegate;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;

/**
 * The full RSS screen: the items of a feed as a list (a tap shows that item in full), or one item
 * in full: title, date and description.
 */
public class FullRSSListActivity extends AbstractServerActivity implements RSSListFragmentDelegate {

    private static final String TAG = FullRSSListActivity.class.toString();

    private static final String LIST_FRAGMENT_TAG = "com.velrotor.reader.full_rss_list";

    /**
     * Lists the feed at url.
     *
     * @param checkAccess whether the feed needs the reader's access checked; the feed is read as
     *                    it is, the server deciding what it answers
     */
    public static void startFullRSSActivity(Activity activity, Intent intent, String url, Boolean checkAccess) {
        Intent rssIntent = getIntent(activity, intent);
        rssIntent.putExtra(Keys.URL, url);
        activity.startActivity(rssIntent);
    }

    /**
     * Shows this item in full.
     */
    public static void startFullRSSActivity(Activity activity, Intent intent, RSSListItem rssListItem) {
        Intent rssIntent = getIntent(activity, intent);
        rssIntent.putExtra(Keys.RSS_LIST_ITEM, rssListItem);
        activity.startActivity(rssIntent);
    }

    private static Intent getIntent(Activity activity, Intent intent) {
        if (intent != null) {
            intent.setClass(activity, FullRSSListActivity.class);
            return intent;
        }
        return new Intent(activity, FullRSSListActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_list);
        RSSListItem item = (RSSListItem) ActivityUtility.get(getIntent(), savedInstanceState, Keys.RSS_LIST_ITEM);
        if (item != null) {
            showItem(item);
        } else {
            setTitle(R.string.menu_title_full_rss);
            // A recreated activity gets its list fragment back from the fragment manager.
            if (getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG) == null) {
                String url = ActivityUtility.get(getIntent(), savedInstanceState, Keys.URL, getString(R.string.url_rss_authenticate));
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.rss_list_container, RSSListFragment.newInstance(url), LIST_FRAGMENT_TAG)
                        .commit();
            }
        }
    }

    private void showItem(RSSListItem item) {
        setTitle(item.getTitle());
        findViewById(R.id.rss_list_container).setVisibility(View.GONE);
        findViewById(R.id.rss_detail).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.rss_detail_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.rss_detail_date)).setText(item.getDate());
        ((TextView) findViewById(R.id.rss_detail_description)).setText(item.getDescription());
    }

    @Override
    public void showDetails(RSSListItem rssListItem) {
        startFullRSSActivity(this, null, rssListItem);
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
