/*
 * Loads an RSS feed at most once per fragment instance and shows it as a list. onActivityCreated
 * either shows the items restored in onCreate or starts a worker thread. That thread loads
 * getFeedUrl, filters the result through selectItems and posts it back to the main thread. The
 * loading flag stops a second call from starting another load. Subclasses override getFeedUrl,
 * selectItems and showDetails, and taps pass through showDetails with the delegate or, failing
 * that, the activity.
 */
package com.velrotor.reader.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.content.RSSListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the items of an RSS feed (newInstance's url, else R.string.url_rss_authenticate); a tap goes
 * to the delegate, else to the activity.
 */
public class RSSListFragment extends ListFragment {

    private static final String TAG = RSSListFragment.class.toString();

    /** Of this class's or a subclass's delegate type. */
    Object delegate;
    private int itemLayout = R.layout.kiosk_rss_list_item;
    /**
     * Null until loaded or restored; saved in onSaveInstanceState, so a finished load outlives
     * recreation.
     */
    private ArrayList<RSSListItem> items;
    /**
     * True only while the worker runs; it is not saved, so a recreated fragment with null items
     * starts a new load.
     */
    private boolean loading;

    public static RSSListFragment newInstance(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(Keys.URL, url);
        RSSListFragment fragment = new RSSListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setRSSListFragmentDelegate(RSSListFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    /** The layout of one item: TextViews R.id.rss_item_title and R.id.rss_item_date. */
    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            items = (ArrayList<RSSListItem>) savedInstanceState.getSerializable(Keys.RSS_LIST_ITEM);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.rss_no_items));
        if (items != null) {
            showItems();
        } else if (!loading) {
            loading = true;
            setListShown(false);
            final String url = getFeedUrl();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread, where the feed load and selectItems happen. The
                    // result is copied into an ArrayList so onSaveInstanceState can store it as a
                    // Serializable.
                    final ArrayList<RSSListItem> result = new ArrayList<RSSListItem>(selectItems(RSSListItem.load(url)));
                    // Views may only be touched on the main thread, so the result is posted to its
                    // looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            items = result;
                            loading = false;
                            // The fragment may have been detached, or lost its view, during the
                            // load. The items are then only stored, and the next onActivityCreated
                            // shows them.
                            if (getActivity() != null && getView() != null) {
                                showItems();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(Keys.RSS_LIST_ITEM, items);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // items is assigned before showItems installs the adapter, so position indexes the same
        // list the adapter shows.
        showDetails(delegate != null ? delegate : getActivity(), items.get(position));
    }

    protected String getFeedUrl() {
        String url = getArguments() != null ? getArguments().getString(Keys.URL) : null;
        // Example: newInstance(null), or a fragment without arguments, falls back to
        // R.string.url_rss_authenticate.
        return url != null ? url : getString(R.string.url_rss_authenticate);
    }

    protected List<? extends RSSListItem> selectItems(List<RSSListItem> feedItems) {
        return feedItems;
    }

    /** Gives the item to target (the delegate, else the activity) when it takes it. */
    protected void showDetails(Object target, RSSListItem item) {
        if (target instanceof RSSListFragmentDelegate) {
            ((RSSListFragmentDelegate) target).showDetails(item);
        }
    }

    private void showItems() {
        setListAdapter(new ArrayAdapter<RSSListItem>(getActivity(), itemLayout, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one and inflates itemLayout only
                // otherwise.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
                RSSListItem item = getItem(position);
                ((TextView) view.findViewById(R.id.rss_item_title)).setText(item.getTitle());
                ((TextView) view.findViewById(R.id.rss_item_date)).setText(item.getDate());
                return view;
            }
        });
        // Undoes setListShown(false) from the load; an empty list shows the empty text set
        // earlier.
        setListShown(true);
    }
}
