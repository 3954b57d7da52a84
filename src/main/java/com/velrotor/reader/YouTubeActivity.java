/*
 * Shows a list of videos read from a playlist feed and opens the tapped one through an ACTION_VIEW
 * intent on a URL built from the item's data. On resume, while the list is empty, a PlaylistLoader
 * downloads and parses the feed on its own thread. The loader is registered to be terminated when
 * the screen pauses. It hands its items back to the main thread through the handler, where they
 * are added only if it was not terminated; the spinner is then hidden, and a toast reports a
 * network failure.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velrotor.reader.fragments.content.GenericContentItem;
import com.velrotor.reader.fragments.content.VideoContentItem;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.thread.RunnableWithTerminate;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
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

    private ArrayAdapter<GenericContentItem> adapter;

    public static void startYouTubeActivity(Activity activity) {
        activity.startActivity(new Intent(activity, YouTubeActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube);
        Compatibility.get().setupActionBar(this, getString(R.string.menu_title_youtube));

        // Each item makes its own row.
        adapter = new ArrayAdapter<GenericContentItem>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position).getView(getContext(), convertView, parent);
            }

            @Override
            public boolean isEnabled(int position) {
                return getItem(position).isEnabled();
            }
        };
        ListView listView = (ListView) findViewById(R.id.youtube_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item's data fills the placeholder of url_youtube_video, and the resulting
                // URI goes to whatever app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_youtube_video, adapter.getItem(position).getData()))));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The load stops with the screen's pause and starts again on the next resume.
        if (adapter.isEmpty()) {
            // Only a resume that finds the list empty starts a loader, so a filled list is not
            // fetched again; an empty or failed load is retried on the next resume.
            setSpinnerState(true);
            PlaylistLoader loader = new PlaylistLoader();
            addRunnableToTerminateOnPause("playlist", loader);
            new Thread(loader).start();
        }
    }

    private class PlaylistLoader implements RunnableWithTerminate {

        /**
         * Set by terminate when the screen pauses, and read by the posted runnable so that a
         * stopped load leaves the list untouched.
         */
        private volatile boolean terminated = false;

        @Override
        public void terminate() {
            terminated = true;
        }

        @Override
        public void run() {
            // Filled on the loader thread and handed to the adapter only on the main thread. An
            // I/O failure leaves it empty; a JSON error partway through keeps the videos read
            // before it.
            final List<GenericContentItem> items = new ArrayList<GenericContentItem>();
            String url = getString(R.string.url_youtube_playlist);
            boolean offline = false;
            try {
                // The feed's top-level object must hold an items array; each element becomes one
                // row, and its index is passed along.
                JSONArray videos = new JSONObject(StreamHandling.getContent(URLHelper.getInputStream(url))).getJSONArray("items");
                for (int i = 0; i < videos.length(); i++) {
                    items.add(new VideoContentItem(getApplicationContext(), R.layout.youtube_video_item, videos.getJSONObject(i), i));
                }
            } catch (IOException e) {
                // Only an I/O failure counts as offline and shows the toast; a JSON error is only
                // logged.
                Log.w(TAG, getString(R.string.log_io_exception_caught_while_loading_data, url), e);
                offline = true;
            } catch (JSONException e) {
                Log.e(TAG, getString(R.string.log_error_parsing_json), e);
            }
            // A final copy, so that the posted runnable can read it.
            final boolean noNetwork = offline;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A loader terminated by a pause drops its result, so the next resume finds
                    // the adapter still empty and starts a new loader.
                    if (terminated) {
                        return;
                    }
                    // Runs on the main thread, where the adapter may be changed; an empty result
                    // still hides the spinner.
                    adapter.addAll(items);
                    setSpinnerState(false);
                    if (noNetwork) {
                        Toast.makeText(YouTubeActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void setSpinnerState(boolean visible) {
        ActivityUtility.setProgressBarVisibility(this, visible);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }
}
