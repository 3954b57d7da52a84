package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velrotor.reader.fragments.content.GenericContentItem;
import com.velrotor.reader.fragments.content.VideoContentItem;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the videos of the YouTube playlist (url_youtube_playlist); a tap opens the video.
 */
public class YouTubeActivity extends AbstractServerActivity {

    private static final String TAG = YouTubeActivity.class.toString();

    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    private final ContentItemAdapter adapter = new ContentItemAdapter();

    public static void startYouTubeActivity(Activity activity) {
        activity.startActivity(new Intent(activity, YouTubeActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube);
        Compatibility.get().setupActionBar(this, getString(R.string.youtube_title));

        ListView listView = (ListView) findViewById(R.id.youtube_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GenericContentItem item = adapter.getItem(position);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WATCH_URL + item.getData())));
            }
        });

        loadPlaylist();
    }

    /**
     * Fetches the playlist in the background and shows one row per video.
     */
    private void loadPlaylist() {
        setSpinnerState(true);
        final Context context = getApplicationContext();
        final String url = getString(R.string.url_youtube_playlist);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<GenericContentItem> items = new ArrayList<GenericContentItem>();
                int message = 0;
                try {
                    JSONObject playlist = new JSONObject(StreamHandling.getContent(URLHelper.getInputStream(url)));
                    JSONArray videos = playlist.getJSONArray("items");
                    for (int i = 0; i < videos.length(); i++) {
                        items.add(new VideoContentItem(context, R.layout.youtube_video_item, videos.getJSONObject(i), i));
                    }
                } catch (IOException e) {
                    Log.w(TAG, context.getString(R.string.log_io_exception_caught_while_loading_data, url), e);
                    message = R.string.no_network;
                } catch (JSONException e) {
                    Log.e(TAG, context.getString(R.string.log_error_parsing_json), e);
                }
                final int messageId = message;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                        findViewById(R.id.youtube_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        setSpinnerState(false);
                        if (messageId != 0) {
                            Toast.makeText(YouTubeActivity.this, messageId, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void setSpinnerState(boolean visible) {
        findViewById(R.id.youtube_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    /**
     * Shows GenericContentItems; each item makes its own row.
     */
    private static class ContentItemAdapter extends BaseAdapter {

        private List<GenericContentItem> items = new ArrayList<GenericContentItem>();

        void setItems(List<GenericContentItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public GenericContentItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).isEnabled();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position).getView(parent.getContext(), convertView, parent);
        }
    }
}
