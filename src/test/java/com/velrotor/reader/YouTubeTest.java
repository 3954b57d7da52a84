/*
 * Robolectric tests check the YouTube playlist screen from loading its list to the view intent a
 * tap starts, and also check VideoContentItem on its own with incomplete and complete snippet
 * fields. The texts helper flattens a row's title, description and date views into one string with
 * a '|' after each, so an empty field shows as an empty slot.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.fragments.content.VideoContentItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    /** YouTube list: one row per playlist video with title, description and date; a tap views the video by its id. */
    @Test
    public void playlistRowsOpenTheirVideo() throws Exception {
        Host host = new Host(true);
        host.startActivity(new Intent(host.app, YouTubeActivity.class));
        YouTubeActivity screen = host.top();
        ListView list = (ListView) screen.findViewById(R.id.youtube_list);
        // Rows arrive asynchronously, so the test waits for all three before building row 1.
        assertTrue(host.runUntil(() -> list.getCount() == 3, 10000));
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is the second playlist video, and its date is shown as day.month.year.
        assertEquals("The new bridge|First cars cross the river.|11.12.2026|", texts(row));
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The tapped row's video id is the last query value of the view URL.
        assertTrue(view.getDataString().endsWith("=vlr0002"));
    }

    /** A playlist item lacking fields shows empty values; one lacking its thumbnail still plays. */
    @Test
    public void itemWithMissingFieldsIsEmpty() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        VideoContentItem item = new VideoContentItem(app, R.layout.youtube_video_item,
                new JSONObject("{\"snippet\":{\"title\":\"T\"}}"), 0);
        View row = item.getView(app, null, null);
        // With only a title, description and date stay empty and getData() is the empty string,
        // because there is no resourceId to read an id from.
        assertEquals("T|||", texts(row));
        assertEquals("", item.getData());
        item = new VideoContentItem(app, R.layout.youtube_video_item, new JSONObject("{\"snippet\":{\"title\":\"T\",\"description\":\"D\","
                + "\"resourceId\":{\"videoId\":\"vlr0009\"},\"publishedAt\":\"2026-12-11T08:00:00Z\"}}"), 0);
        // publishedAt 2026-12-11T08:00:00Z becomes 11.12.2026, and the id vlr0009 is read even
        // though the snippet has no thumbnails.
        assertEquals("T|D|11.12.2026|", texts(item.getView(app, null, null)));
        assertEquals("vlr0009", item.getData());
    }

    private String texts(View row) {
        String texts = "";
        for (int id : new int[]{R.id.video_title, R.id.video_description, R.id.video_date}) {
            texts += ((TextView) row.findViewById(id)).getText() + "|";
        }
        return texts;
    }
}
