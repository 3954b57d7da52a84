package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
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
 * Shows the bookmarked articles as tabs, one ArticleContentFragment for the selected tab. The
 * fragment switches to the previous or next tab through select(direction).
 */
public class BookmarkActivity extends AbstractServerActivity implements GenericContentFragment.Callback {

    private static final String TAG = BookmarkActivity.class.toString();

    private static final String ARTICLE_FRAGMENT_TAG = "BOOKMARK_ARTICLE";
    private static final String SELECTED_TAB = "com.velrotor.reader.bookmark_tab";

    private static final int TAB_SELECTED_COLOR = 0xFFDDDDDD;
    private static final int TAB_COLOR = 0x00000000;

    private List<Article> articles;
    private int selectedTab = -1;

    public static void startBookmarkActivity(Activity activity) {
        activity.startActivity(new Intent(activity, BookmarkActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark);
        Compatibility.get().setupActionBar(this, getString(R.string.action_bar_bookmarks));

        articles = DatabaseHelper.getDatabaseHelper(getApplicationContext()).getBookmarkedArticles();
        if (articles.isEmpty()) {
            findViewById(R.id.bookmark_tabs_scroll).setVisibility(View.GONE);
            findViewById(R.id.bookmark_empty).setVisibility(View.VISIBLE);
            removeFragmentById(ARTICLE_FRAGMENT_TAG);
        } else {
            addTabs();
            int tab = savedInstanceState != null ? savedInstanceState.getInt(SELECTED_TAB, 0) : 0;
            // A restored fragment already shows its article.
            if (getSupportFragmentManager().findFragmentByTag(ARTICLE_FRAGMENT_TAG) != null && tab >= 0 && tab < articles.size()) {
                selectedTab = tab;
                markSelectedTab();
            } else {
                selectTab(Math.max(0, Math.min(tab, articles.size() - 1)));
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for a fragment restored after a configuration change.
        if (fragment instanceof GenericContentFragment) {
            ((GenericContentFragment) fragment).setCallback(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB, selectedTab);
    }

    private void addTabs() {
        LinearLayout tabs = (LinearLayout) findViewById(R.id.bookmark_tabs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        for (int i = 0; i < articles.size(); i++) {
            final int tab = i;
            TextView tabView = new TextView(this);
            tabView.setText(articles.get(i).getTitle());
            tabView.setSingleLine(true);
            tabView.setEllipsize(TextUtils.TruncateAt.END);
            tabView.setMaxWidth(maxWidth);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tab != selectedTab) {
                        selectTab(tab);
                    }
                }
            });
            tabs.addView(tabView);
        }
    }

    /**
     * Shows the article of the tab in a new ArticleContentFragment.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        ArticleContentFragment fragment = new ArticleContentFragment();
        fragment.setContent(getApplicationContext(), articles.get(tab));
        getSupportFragmentManager().beginTransaction().replace(R.id.bookmark_content, fragment, ARTICLE_FRAGMENT_TAG).commit();
        markSelectedTab();
    }

    private void markSelectedTab() {
        LinearLayout tabs = (LinearLayout) findViewById(R.id.bookmark_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tabView = tabs.getChildAt(i);
            tabView.setSelected(i == selectedTab);
            tabView.setBackgroundColor(i == selectedTab ? TAB_SELECTED_COLOR : TAB_COLOR);
        }
        View selected = tabs.getChildAt(selectedTab);
        if (selected != null) {
            ((HorizontalScrollView) findViewById(R.id.bookmark_tabs_scroll)).smoothScrollTo(selected.getLeft(), 0);
        }
    }

    /**
     * Switches to the previous (-1) or next (1) tab; returns true when there was one.
     */
    @Override
    public boolean select(int direction) {
        int tab = selectedTab + direction;
        if (direction != 0 && articles != null && tab >= 0 && tab < articles.size()) {
            selectTab(tab);
            return true;
        }
        return false;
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
