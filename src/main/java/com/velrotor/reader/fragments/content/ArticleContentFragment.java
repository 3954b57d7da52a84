/*
 * Shows one article in a WebView inside a tabbed view and turns taps near the screen edges into
 * tab changes. The article arrives through setContent or, after recreation, from saved state.
 * setupView wires the WebView's clients, touch listener and article markup through ArticleHelpers
 * once context, root view and article are all present. The lifecycle callbacks pause, resume and
 * tear down the WebView. handleClickEvent polls the chrome client on a background thread to detect
 * image taps, then opens the image gallery through the handler.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.GenericContentFragment;
import com.velrotor.reader.fragments.ImageGalleryDialogFragment;
import com.velrotor.reader.fragments.helper.ArticleHelpers;
import com.velrotor.reader.fragments.helper.ArticleWebChromeClient;
import com.velrotor.reader.fragments.helper.ArticleWebViewClient;
import com.velrotor.reader.fragments.helper.ShareButtonListener;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;

public class ArticleContentFragment extends GenericContentFragment {

    private static final String TAG = ArticleContentFragment.class.toString();
    /**
     * Both clients are created once per fragment and attached again on every setupView; the chrome
     * client's last update time and gallery flag are what handleClickEvent polls.
     */
    private ArticleWebChromeClient articleWebChromeClient = new ArticleWebChromeClient();
    private ArticleWebViewClient articleWebViewClient = new ArticleWebViewClient();
    private WebView webView;
    private Article article;

    /**
     * Only the most recent poll thread is kept; a new tap interrupts one still running.
     */
    private Thread clicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        onSavedInstanceState(savedInstanceState); // This call must be done before setupView.
        rootView = inflater.inflate(R.layout.article_tab, container, false);
        setupView(getActivity().getApplicationContext(), rootView);

        Compatibility.get().setupActionBar(getActivity(), getString(R.string.action_bar_bookmarks));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaches the touch listener and both clients and stops loading before clearing the
        // reference; a null webView then makes onPause and onResume do nothing.
        if (webView != null) {
            Compatibility.get().setDisplayZoomControls(webView, false);
            webView.setOnTouchListener(null);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.stopLoading();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
	        Compatibility.get().pauseWebView(webView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
	        Compatibility.get().resumeWebView(webView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("com.velrotor.reader.article", article);
    }

    @Override
    public void setContent(Context context, Object data) {
        // Replaces the article, rebuilds the view, resumes the WebView and scrolls to the top so
        // the new article does not open at the old scroll offset.
        article = (Article) data;
        setupView(context, rootView);
        if (webView != null) {
            Compatibility.get().resumeWebView(webView);
            webView.scrollTo(0, 0);
        }
    }

    protected void onSavedInstanceState(Bundle savedInstanceState) {
        // Only fills a missing article, so one already given through setContent wins over the
        // saved one.
        if (article == null) {
            article = (Article) ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.article");
        }
    }

    //Sets up the web view and the article content
    protected void setupView(Context context, View rootView) {
        // Nothing happens until context, root view and article are all known, so whichever of
        // onCreateView and setContent completes them builds the view.
        if (context != null && rootView != null && article != null) {

            ShareButtonListener shareButtonListener = ArticleHelpers.setupShareButtonListener(getActivity(), article);
            webView = ArticleHelpers.getArticleContent(rootView);
            webView.setOnTouchListener(touchListener);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebChromeClient(articleWebChromeClient);
            webView.setWebViewClient(articleWebViewClient);
            boolean isBigScreen = Screen.isBigScreen(context.getResources());
            boolean isInLandscape = Screen.isInLandscape(context.getResources().getDisplayMetrics());
            Section section = Section.findArticleSection(context, article);
            // Big screens use the article_bookmarks raw template and other screens use the mobile
            // one.
            int rawId = isBigScreen ? R.raw.article_bookmarks : R.raw.article_bookmarks_mobile;
            ArticleHelpers.setupArticle(rootView, context, article, section, handler, shareButtonListener, isBigScreen, isInLandscape, false, null, rawId);

            // Zoom-controls
            ArticleHelpers.setupZoomControls(context, rootView, null);

            View articleButtons = rootView.findViewById(R.id.articles_buttons_layout);
            if (articleButtons != null) {
                if (context.getResources().getBoolean(R.bool.hide_navigate_buttons)) {
                    articleButtons.setVisibility(View.GONE);
                }
                // Keeps the navigation buttons drawn above their sibling views, including the web
                // content.
                articleButtons.bringToFront();
            }
        }
    }

    @Override
    public boolean handleClickEvent(MotionEvent event) {
        int direction = 0;
        // A tap within 50 px of the left edge (event x) asks for the previous tab, and within 50
        // px of the view's right edge (raw x) for the next; for example, right edge 1080 and raw x
        // 1040 give 1.
        if (event.getX() < 50.0F) {//Check if user pressed left side of screen
            direction = -1;
        } else if (getView() != null && getView().getRight() - 50 < event.getRawX()) {//Check if user pressed right side of screen
            direction = 1;
        }
        // When select accepts the change the tap is consumed and no gallery check runs.
        if (callback.select(direction)) {//Check if change of tabs occurs
            return true;
        }
        final long start = System.currentTimeMillis();
        final ArticleWebChromeClient client = articleWebChromeClient;

        if (clicker != null && clicker.isAlive()) {//If clicker thread is running we interrupt it
            clicker.interrupt();
        }
        clicker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Allow the webclient a reasonable time to respond
                    Thread.sleep(250);  // Wait 250 ms to give the JavaScript time to register the click
                    int totalWaitTime = 250;
                    // After the first 250 ms, polls every 50 ms until the client has updated since
                    // the tap or 500 ms have passed; an update at 320 ms ends the loop at 350.
                    while (client != null && client.getLastUpdated() < start && totalWaitTime < 500) {
                        Thread.sleep(50);
                        totalWaitTime += 50;
                    }
                    // The gallery opens only if the client updated within the limit and flagged an
                    // image; it is posted to the handler rather than shown from this background
                    // thread.
                    if (client != null && client.isShowGallery() && totalWaitTime < 500 && handler != null) {
                        // We have clicked on an image, time to show the gallery.
                        handler.post(new Runnable() {//Open Image Gallery
                            @Override
                            public void run() {
                                ImageGalleryDialogFragment.showDialog(getActivity(), article, R.layout.article_gallery, R.id.article_gallery_caption, 0, 0);
                            }
                        });
                    }

                } catch (InterruptedException ignore) {
                    Log.w(TAG, getActivity().getString(R.string.log_thread_interrupted));
                }
            }
        });
        clicker.start();

        // Returns false whenever no tab change happened, even if a gallery may still open.
        return false;
    }
}
