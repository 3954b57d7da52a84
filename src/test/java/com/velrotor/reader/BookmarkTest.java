package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadXml;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    private Host host;
    private BookmarkActivity screen;
    private List<Article> articles;

    /** Bookmarks: each is a tab; a right-edge tap shows the next, a reported image tap opens the gallery. */
    @Test
    public void bookmarksShowAsTabs() throws Exception {
        open();
        // Two bookmarked articles give two tab views.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.bookmark_tabs)).getChildCount());
        assertShows(0);
        // 10 px inside the right edge of the web view's parent counts as a right-edge tap.
        tap(right() - 10);
        assertShows(1);
        tap(right() / 2);
        // The page reports an image tap with the console message "velrotor:gallery"; handing it to
        // the web chrome client acts as the page's script would.
        shadowOf(web()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("velrotor:gallery", "", 1, ConsoleMessage.MessageLevel.LOG));
        // The gallery dialog fragment appears asynchronously, so the host runs for up to 10 s
        // until it is found.
        assertTrue(host.runUntil(() -> screen.getSupportFragmentManager()
                .findFragmentByTag("com.velrotor.reader.image_gallery_dialog") != null, 10000));
    }

    /** The edge taps' direction: a left-edge tap goes back a tab; an edge tap with no tab that way stays. */
    @Test
    public void edgeTapsFollowTheirDirection() throws Exception {
        open();
        // A left-edge tap on the first tab has no tab before it and leaves tab 0 showing.
        tap(10);
        assertShows(0);
        tap(right() - 10);
        // The second right-edge tap comes on the last tab, so tab 1 stays.
        tap(right() - 10);
        assertShows(1);
        tap(10);
        assertShows(0);
    }

    /** No bookmarks: the screen says there are none. */
    @Test
    public void noBookmarksSaysSo() throws Exception {
        // Nothing is downloaded or bookmarked before the activity starts, so the empty view must
        // be visible.
        host = new Host(true);
        host.startActivity(new Intent(host.app, BookmarkActivity.class));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.bookmark_empty).getVisibility());
    }

    private void open() throws Exception {
        host = new Host(true);
        new DownloadXml(host.app, "north", 101, "lock", -1, -1).parseAndInsert();
        DatabaseHelper database = DatabaseHelper.getDatabaseHelper(host.app);
        // subList(0, 2) needs at least two articles in the catalog; the second is bookmarked
        // first, yet tab 0 is expected to show the first article.
        articles = database.getArticles(database.getCatalog("north", 101)).subList(0, 2);
        database.setBookmark(articles.get(1), true);
        database.setBookmark(articles.get(0), true);
        host.startActivity(new Intent(host.app, BookmarkActivity.class));
        // The round runs the work posted during the activity's start, so the first tab's HTML is
        // loaded before the checks.
        host.round();
        screen = host.top();
    }

    private WebView web() {
        return (WebView) screen.findViewById(R.id.article_content);
    }

    private int right() {
        return ((View) web().getParent()).getRight();
    }

    private void assertShows(int tab) {
        String shownHtml = shadowOf(web()).getLastLoadDataWithBaseURL().data;
        // Titles appear HTML-encoded in the page, so the expected title is encoded the same way.
        assertTrue(shownHtml.contains(TextUtils.htmlEncode(articles.get(tab).getTitle())));
    }

    private void tap(float x) throws Exception {
        // ACTION_DOWN then ACTION_UP at the same point and time 0 form one tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            web().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
        }
        host.round();
    }
}
