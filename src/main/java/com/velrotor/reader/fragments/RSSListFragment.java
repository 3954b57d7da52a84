package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.content.RSSListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the items of an RSS feed (by default R.string.url_rss_authenticate, or the url given to
 * newInstance), loaded in a background thread; a tap goes to the delegate (or to the activity when
 * it is an RSSListFragmentDelegate).
 */
public class RSSListFragment extends ListFragment {

    private static final String TAG = RSSListFragment.class.toString();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RSSListFragmentDelegate delegate;
    private int itemLayout = R.layout.kiosk_rss_list_item;
    private ArrayList<RSSListItem> items;
    private Thread loader;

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

    /**
     * The layout of one item: TextViews R.id.rss_item_title and (optional) R.id.rss_item_date.
     */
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
        } else if (loader == null) {
            setListShown(false);
            load(getFeedUrl());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (items != null) {
            outState.putSerializable(Keys.RSS_LIST_ITEM, items);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        showDetails(items.get(position));
    }

    /**
     * The feed shown when no url was given.
     */
    protected String getFeedUrl() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getString(Keys.URL) != null) {
            return arguments.getString(Keys.URL);
        }
        return getString(R.string.url_rss_authenticate);
    }

    /**
     * The items to list of the feed's items.
     */
    protected List<? extends RSSListItem> selectItems(List<RSSListItem> feedItems) {
        return feedItems;
    }

    protected void showDetails(RSSListItem item) {
        Activity activity = getActivity();
        if (delegate != null) {
            delegate.showDetails(item);
        } else if (activity instanceof RSSListFragmentDelegate) {
            ((RSSListFragmentDelegate) activity).showDetails(item);
        }
    }

    private void load(final String url) {
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                List<? extends RSSListItem> loaded;
                try {
                    loaded = selectItems(RSSListItem.load(url));
                } catch (IOException e) {
                    Log.w(TAG, "Could not load the feed " + url, e);
                    loaded = new ArrayList<RSSListItem>();
                }
                final ArrayList<RSSListItem> result = new ArrayList<RSSListItem>(loaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items = result;
                        loader = null;
                        if (getActivity() != null && getView() != null) {
                            showItems();
                        }
                    }
                });
            }
        });
        loader.start();
    }

    private void showItems() {
        setListAdapter(new RSSItemAdapter(getActivity(), itemLayout, items));
        setListShown(true);
    }

    private static class RSSItemAdapter extends ArrayAdapter<RSSListItem> {

        private final int itemLayout;
        private final LayoutInflater inflater;

        RSSItemAdapter(Context context, int itemLayout, List<RSSListItem> items) {
            super(context, itemLayout, items);
            this.itemLayout = itemLayout;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(itemLayout, parent, false);
            RSSListItem item = getItem(position);
            TextView titleView = (TextView) view.findViewById(R.id.rss_item_title);
            if (titleView != null) {
                titleView.setText(item.getTitle());
            }
            TextView dateView = (TextView) view.findViewById(R.id.rss_item_date);
            if (dateView != null) {
                dateView.setText(item.getDate());
            }
            return view;
        }
    }
}
