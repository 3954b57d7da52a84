/*
 * Loads the bookmarked articles once from the database and builds one text tab per article, in
 * list order. A tab tap and a fragment's select(direction) both go through selectTab, which puts a
 * new ArticleContentFragment for that article into bookmark_content and highlights its tab.
 * selectedTab and articles are the state the two paths share. selectTab colours child i of
 * bookmark_tabs by comparing i with the article index, so tab views must stay in article order.
 * With no bookmarks the empty hint is shown and no fragment is created.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.fragments.GenericContentFragment;
import com.velrotor.reader.fragments.content.ArticleContentFragment;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.util.List;

/**
 * Shows the bookmarked articles as tabs, the selected one in an ArticleContentFragment, which
 * switches tabs through select(direction).
 */
public class BookmarkActivity extends AbstractServerActivity implements GenericContentFragment.Callback {

    /**
     * Read once in onCreate; tab i and index i of this list refer to the same article.
     */
    private List<Article> articles;
    private int selectedTab;

    public static void startBookmarkActivity(Activity activity) {
        activity.startActivity(new Intent(activity, BookmarkActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark);
        Compatibility.get().setupActionBar(this, getString(R.string.action_bar_bookmarks));

        articles = DatabaseHelper.getDatabaseHelper(getApplicationContext()).getBookmarkedArticles();
        LinearLayout tabs = (LinearLayout) findViewById(R.id.bookmark_tabs);
        for (int i = 0; i < articles.size(); i++) {
            // Per-tab copy of the loop index for the listener, so the third tab always calls
            // selectTab(2).
            final int tab = i;
            TextView tabView = new TextView(this);
            tabView.setText(articles.get(i).getTitle());
            tabView.setSingleLine(true);
            // setPadding takes pixels, so the padding does not scale with screen density.
            tabView.setPadding(24, 24, 24, 24);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTab(tab);
                }
            });
            tabs.addView(tabView);
        }
        if (articles.isEmpty()) {
            findViewById(R.id.bookmark_empty).setVisibility(View.VISIBLE);
        } else {
            // Also replaces a fragment restored after a configuration change.
            selectTab(0);
        }
    }

    /**
     * Precondition: tab is a valid index into articles. Each call builds a fresh fragment,
     * replaces whatever bookmark_content holds, then repaints every tab: light grey for the chosen
     * one, transparent for the rest.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        ArticleContentFragment fragment = new ArticleContentFragment();
        fragment.setContent(getApplicationContext(), articles.get(tab));
        fragment.setCallback(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.bookmark_content, fragment).commit();
        LinearLayout tabs = (LinearLayout) findViewById(R.id.bookmark_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setBackgroundColor(i == tab ? 0xFFDDDDDD : Color.TRANSPARENT);
        }
    }

    /**
     * Switches to the previous (-1) or next (1) tab; true when there was one.
     */
    @Override
    public boolean select(int direction) {
        // Example: with 3 articles and selectedTab 2, direction 1 gives 3, which is out of range,
        // so false is returned and nothing changes. Direction -1 gives 1 and switches. Direction 0
        // returns false rather than reloading the current tab.
        int tab = selectedTab + direction;
        if (direction == 0 || tab < 0 || tab >= articles.size()) {
            return false;
        }
        selectTab(tab);
        return true;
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
