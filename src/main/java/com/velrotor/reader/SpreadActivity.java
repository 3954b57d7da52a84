/*
 * Shows a single catalog page and keeps everything on screen tied to the page field. onCreate
 * looks the catalog up in the database again and takes the start page from the saved state, the
 * intent or a requested article. It then calls showPage, which clamps the page, updates the
 * controls and loads the image on a worker thread, retrying while that page is still the one asked
 * for. The loaded bitmap is posted back only if no other page was asked for meanwhile. fitPage
 * hands the bitmap and view sizes to PageGeometry. Touch and pinch events then change the
 * geometry's matrix, which is copied to the image view after each change.
 */
package com.velrotor.reader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.listener.DemoButtonClickListener;
import com.velrotor.reader.listener.helpers.PageGeometry;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The reader: shows one page of a stored catalog at a time, from the storage (or from the server
 * when the storage is online), in a page view that zooms (pinch) and pans (drag) through a
 * PageGeometry. Buttons move between pages and bookmark the article of the page.
 */
public class SpreadActivity extends AbstractServerActivity {

    /**
     * Class.toString() gives the class name prefixed with "class ".
     */
    private static final String TAG = SpreadActivity.class.toString();


    /**
     * The database's record of the catalog; it is null only when onCreate has finished the
     * activity early.
     */
    private CatalogID catalogID;
    /**
     * All articles of the catalog; they are used to find the page of a requested article and the
     * article to bookmark.
     */
    private List<Article> articles;
    /**
     * The article named by the intent's reference. It is preferred for bookmarking while its page
     * is shown.
     */
    private Article requestedArticle;
    // Read by the thread loading a page, which stops waiting once another page is asked for
    private volatile int page;
    /**
     * The bitmap on screen, kept so fitPage can size the geometry again when the view's size
     * changes; it is null when the last load failed.
     */
    private Bitmap pageBitmap;

    /**
     * Holds the zoom and pan state; it cannot zoom or move until setSizes has given it the bitmap
     * and view sizes.
     */
    private PageGeometry geometry;
    private ScaleGestureDetector scaleGestureDetector;
    private ImageView pageView;
    private Button bookmarkButton;
    private View progressBar;

    /**
     * Opens a catalog in the reader at a page, or at the page of an article given its reference
     * "customer/page/id"; intent, when not null, is the intent to start. Post it to the handler.
     */
    public static class StartSpreadActivity implements Runnable {
        private final AbstractServerActivity activity;
        private final Intent intent;

        /**
         * Opens without an article reference, so the given page is used as it is.
         */
        public StartSpreadActivity(AbstractServerActivity activity, AbstractCatalogData catalogData, Intent intent, int page) {
            this(activity, catalogData, intent, page, null);
        }

        public StartSpreadActivity(AbstractServerActivity activity, AbstractCatalogData catalogData, Intent intent, int page,
                                   String articleRefId) {
            this.activity = activity;
            // Builds on the caller's intent when one is given, keeping its extras and flags.
            // setClass points it at this activity whatever it named before.
            this.intent = (intent != null ? intent : new Intent()).setClass(activity, SpreadActivity.class)
                    .putExtra(Keys.CATALOG, catalogData).putExtra(Keys.PAGE, page).putExtra(Keys.ARTICLE_REF_ID, articleRefId);
        }

        /**
         * Starts the reader and then turns off the spinner of the activity that posted this.
         */
        @Override
        public void run() {
            activity.startActivity(intent);
            activity.setSpinnerState(false);
        }
    }

    /**
     * A notification's intent opening the catalog at page 1; newTask for use outside an activity.
     */
    public static PendingIntent createPendingIntent(Context context, CatalogID catalogID, boolean newTask) {
        Intent intent = new Intent(context, SpreadActivity.class);
        intent.putExtra(Keys.CATALOG, catalogID);
        intent.putExtra(Keys.PAGE, 1);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The catalog's database id is the request code, so each catalog gets its own pending
        // intent. FLAG_UPDATE_CURRENT refreshes the extras of one that already exists for the same
        // id.
        return PendingIntent.getActivity(context, (int) catalogID.getDatabaseID(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the newest demo issue (of demo_catalog_customer, else of the customer prefix) as a tap
     * in the kiosk opens an issue.
     */
    public static void startSpreadActivityWithDemoCatalog(final AbstractServerActivity activity) {
        // The listener's click handler is called directly, with no view.
        new DemoButtonClickListener(activity, activity.getString(R.string.demo_catalog_customer)).onClick(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spread);

        // Read through ActivityUtility from the intent and the saved state; onSaveInstanceState
        // stores the catalog and page under these same keys.
        AbstractCatalogData catalogData = (AbstractCatalogData) ActivityUtility.get(getIntent(), savedInstanceState, Keys.CATALOG);
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
        // The catalog has to be stored in the database. Without it the activity shows an error and
        // finishes, and the return keeps the rest of onCreate from using null fields.
        catalogID = catalogData == null ? null : databaseHelper.getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
        if (catalogID == null) {
            Toast.makeText(this, R.string.error_downloading, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Keeps the page URLs of the authentication that came with the catalog (online storage)
        catalogID.copyAuthenticateParser(catalogData);
        articles = databaseHelper.getArticles(catalogID);

        // Defaults to page 1 when neither the saved state nor the intent carries a page.
        page = ActivityUtility.get(getIntent(), savedInstanceState, Keys.PAGE, 1);
        // The article reference is only honoured on first creation, so a recreated activity stays
        // on its saved page instead of jumping back to the article.
        String articleRefId = savedInstanceState == null ? getIntent().getStringExtra(Keys.ARTICLE_REF_ID) : null;
        for (Article article : articles) {
            // The reference can match either an article's ref id or its id. The first match wins,
            // and its page replaces the page from the intent.
            if (article.getRefId().equals(articleRefId) || article.getId().equals(articleRefId)) {
                requestedArticle = article;
                page = article.getPage();
                break;
            }
        }

        Compatibility.get().setupActionBar(this, getString(R.string.spread_title,
                DateHelper.convertYYYYMMDD2Format(catalogID.getPublished(), getString(R.string.library_date),
                        getString(R.string.custom_locale)), catalogID.getCustomer()));
        pageView = (ImageView) findViewById(R.id.spread_page);
        bookmarkButton = (Button) findViewById(R.id.spread_bookmark);
        progressBar = findViewById(R.id.spread_progress);
        geometry = new PageGeometry(this);
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinches before the first page has been fitted are ignored.
                if (geometry.hasSizes()) {
                    geometry.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    pageView.setImageMatrix(geometry.getMatrix());
                }
                // Returning true marks each step as handled, so every scale factor is relative to
                // the previous step and the zooms multiply.
                return true;
            }
        });
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return handleTouch(event);
            }
        });
        pageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of size refits the page; a layout that merely moves the view keeps
                // the current zoom.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    fitPage();
                }
            }
        });
        findViewById(R.id.spread_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showPage clamps the number, so pressing at the first or last page cannot leave
                // the catalog's range.
                showPage(page - 1);
            }
        });
        findViewById(R.id.spread_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(page + 1);
            }
        });
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBookmark();
            }
        });
        showPage(page);
    }

    private boolean handleTouch(MotionEvent event) {
        // The scale detector sees every event first, so a pinch is tracked even while the code
        // below handles panning.
        scaleGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            geometry.startMove(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Goes on moving with the finger that stays
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            // With two fingers down, if the finger at index 0 lifts, panning restarts from the
            // finger at index 1, so the page does not jump to where the lifted finger was.
            geometry.startMove(event.getX(remaining), event.getY(remaining));
        } else if (action == MotionEvent.ACTION_MOVE && geometry.hasSizes()
                && !scaleGestureDetector.isInProgress() && event.getPointerCount() == 1) {
            // Panning only follows a single finger and pauses while a pinch is in progress.
            geometry.move(event.getX(), event.getY());
            pageView.setImageMatrix(geometry.getMatrix());
        }
        // Consuming ACTION_DOWN is what makes the view deliver the rest of the gesture.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when onCreate finished early without a catalog.
        if (catalogID != null) {
            outState.putSerializable(Keys.CATALOG, catalogID);
            outState.putInt(Keys.PAGE, page);
        }
    }

    /**
     * Shows the page (within the catalog's pages); its image is loaded off the main thread.
     */
    private void showPage(int newPage) {
        // Keeps the number within 1 to the page count: with 12 pages, 13 becomes 12 and 0 becomes
        // 1.
        final int shown = Math.max(1, Math.min(newPage, catalogID.getPages()));
        // Set before the worker starts, so a worker still retrying for an earlier page sees the
        // change and stops.
        page = shown;
        ((TextView) findViewById(R.id.spread_page_number)).setText(getString(R.string.spread_page_number, page, catalogID.getPages()));
        findViewById(R.id.spread_previous).setEnabled(page > 1);
        findViewById(R.id.spread_next).setEnabled(page < catalogID.getPages());
        updateBookmarkButton();
        // The spinner stays on until the posted result for this page arrives.
        setSpinnerState(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = loadPage(getApplicationContext(), catalogID, shown);
                // A page the running download has not fetched yet is waited for a while
                int step = getResources().getInteger(R.integer.thread_sleep_normal);
                int longest = getResources().getInteger(R.integer.long_wait_time);
                // Retries every step milliseconds until the image loads, another page is asked
                // for, or longest is reached. If step were 500 and longest 5000, there would be at
                // most ten more tries.
                for (int waited = 0; loaded == null && shown == page && waited < longest; waited += step) {
                    ThreadUtilities.sleep(getApplicationContext(), TAG, step);
                    loaded = loadPage(getApplicationContext(), catalogID, shown);
                }
                final Bitmap bitmap = loaded;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A page asked for later has replaced this one
                        if (shown == page && !isFinishing()) {
                            setSpinnerState(false);
                            // A failed load stores null, so later layout changes leave the view
                            // unfitted until a page loads.
                            pageBitmap = bitmap;
                            pageView.setImageBitmap(bitmap);
                            if (bitmap == null) {
                                Toast.makeText(SpreadActivity.this, R.string.spread_page_not_available, Toast.LENGTH_SHORT).show();
                            }
                            // Fits the new bitmap at once, since the layout listener only fires on
                            // size changes.
                            fitPage();
                        }
                    }
                });
            }
        }).start();
    }

    private void fitPage() {
        // Does nothing until there is a bitmap and the view has been laid out; the layout listener
        // calls it again once the size is known.
        if (pageBitmap != null && pageView.getWidth() > 0 && pageView.getHeight() > 0) {
            geometry.setSizes(pageBitmap.getWidth(), pageBitmap.getHeight(), pageView.getWidth(), pageView.getHeight());
            pageView.setImageMatrix(geometry.getMatrix());
        }
    }

    /**
     * The page image: the first stored of its backdrop, archive and thumbnail files, or with online
     * storage the first of the server's backdrop, archive and teaser URLs. Null when there is none.
     */
    private static Bitmap loadPage(Context context, CatalogID catalogID, int page) {
        Storage storage = Storage.getStorage(context);
        try {
            // With online storage the page URLs of the catalog's authentication are used. The
            // server is only asked to authenticate when onCreate found none to copy, and the
            // result is cached on catalogID for later pages.
            if (storage instanceof OnlineStorage) {
                AuthenticateParser urls = catalogID.getAuthenticateParser();
                if (urls == null) {
                    urls = Authenticate.authenticate(context, catalogID);
                    catalogID.setAuthenticateParser(urls);
                }
                // Each URL is a format string with the page number filled in. The first non-empty
                // one decides and its decoded stream is returned; when all three are empty the
                // stored files are tried.
                for (String format : new String[]{urls.getBackdrop(), urls.getArchive(), urls.getTeaser()}) {
                    if (StringHelper.isStringNonEmpty(format)) {
                        try (InputStream inputStream = URLHelper.getInputStream(String.format(format, page))) {
                            return BitmapFactory.decodeStream(inputStream);
                        }
                    }
                }
            }
            // Stored kinds are tried in order: the page without text, the large archive image, and
            // then the image kind Screen picks for the device's resources.
            for (Bitmaps kind : new Bitmaps[]{Bitmaps.NO_TEXT_PAGE, Bitmaps.ARCHIVE_LARGE, Screen.getImageID(context.getResources())}) {
                File file = storage.getFilename(catalogID.getLocalFileLocation(context, kind, page));
                // A missing file counts like an image that would not decode, and the next kind is
                // tried.
                Bitmap bitmap = file != null && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
                if (bitmap != null) {
                    return bitmap;
                }
            }
        } catch (IOException e) {
            // A network or storage failure is logged and reported as null, which showPage treats
            // as a page not yet available.
            Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
        }
        return null;
    }

    /**
     * The article to bookmark: the requested one when on the page, else the page's first, or null.
     */
    private Article getPageArticle() {
        if (requestedArticle != null && requestedArticle.getPage() == page) {
            return requestedArticle;
        }
        // Otherwise the first article on the page, in the order the database returned them.
        for (Article article : articles) {
            if (article.getPage() == page) {
                return article;
            }
        }
        return null;
    }

    private void updateBookmarkButton() {
        Article article = getPageArticle();
        bookmarkButton.setEnabled(article != null);
        // The label reflects whether the page's article is already bookmarked; the button is
        // disabled on pages without articles.
        bookmarkButton.setText(article != null && DatabaseHelper.getDatabaseHelper(this).isBookmarked(article)
                ? R.string.spread_remove_bookmark : R.string.spread_bookmark);
    }

    private void toggleBookmark() {
        Article article = getPageArticle();
        if (article != null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
            // Flips the article's current bookmark state and then refreshes the button to match.
            boolean bookmark = !databaseHelper.isBookmarked(article);
            databaseHelper.setBookmark(article, bookmark);
            Toast.makeText(this, bookmark ? R.string.spread_bookmark_added : R.string.spread_bookmark_removed,
                    Toast.LENGTH_SHORT).show();
            updateBookmarkButton();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        // progressBar is only set once onCreate has found the catalog, so calls before that, or
        // after an early finish, change nothing.
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
