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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.listener.helpers.PageGeometry;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.model.spread.Navigation;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.OpenProvisional;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.network.DownloadUtilities;
import com.velrotor.reader.utilities.statistic.AnalyticsTracker;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: shows one page of a stored catalog at a time, from the storage (or from the server
 * when the storage is online), in a page view that zooms (pinch) and pans (drag) through a
 * PageGeometry. Buttons move between pages and bookmark the article of the page.
 */
public class SpreadActivity extends AbstractServerActivity {

    private static final String TAG = SpreadActivity.class.toString();

    private static final String EXTRA_CATALOG = "com.velrotor.reader.spread.catalog";
    private static final String EXTRA_PAGE = "com.velrotor.reader.spread.page";
    private static final String EXTRA_ARTICLE = "com.velrotor.reader.spread.article";

    private CatalogID catalogID;
    private List<Article> articles = new ArrayList<Article>();
    private Article requestedArticle;
    private int page = 1;
    /**
     * Counts page loads, so that a load finishing after a newer one started is dropped.
     */
    private int loadNumber = 0;
    private Bitmap pageBitmap;

    private PageGeometry geometry;
    private ScaleGestureDetector scaleGestureDetector;
    private ImageView pageView;
    private TextView pageNumberView;
    private TextView articleTitleView;
    private TextView messageView;
    private Button previousButton;
    private Button nextButton;
    private Button bookmarkButton;
    private ProgressBar progressBar;

    /**
     * Opens a catalog in the reader at a page (or at the page of an article, given its reference
     * "customer/page/id"); post it to the activity's handler. The launching activity's spinner
     * stops. intent, when not null, is the intent to start (its class is set here).
     */
    public static class StartSpreadActivity implements Runnable {
        private final AbstractServerActivity activity;
        private final AbstractCatalogData catalogData;
        private final Intent intent;
        private final int page;
        private final String articleRefId;

        public StartSpreadActivity(AbstractServerActivity activity, AbstractCatalogData catalogData, Intent intent, int page) {
            this(activity, catalogData, intent, page, null);
        }

        public StartSpreadActivity(AbstractServerActivity activity, AbstractCatalogData catalogData, Intent intent, int page,
                                   String articleRefId) {
            this.activity = activity;
            this.catalogData = catalogData;
            this.intent = intent;
            this.page = page;
            this.articleRefId = articleRefId;
        }

        @Override
        public void run() {
            Intent spreadIntent = intent != null ? intent : new Intent();
            spreadIntent.setClass(activity, SpreadActivity.class);
            spreadIntent.putExtra(EXTRA_CATALOG, catalogData);
            spreadIntent.putExtra(EXTRA_PAGE, page);
            if (articleRefId != null) {
                spreadIntent.putExtra(EXTRA_ARTICLE, articleRefId);
            }
            activity.startActivity(spreadIntent);
            activity.setSpinnerState(false);
        }
    }

    /**
     * The intent of a notification about the catalog: opens it in the reader at page 1. newTask
     * starts the reader in a task of its own (needed outside an activity, e.g. from the service).
     */
    public static PendingIntent createPendingIntent(Context context, CatalogID catalogID, boolean newTask) {
        Intent intent = new Intent(context, SpreadActivity.class);
        intent.putExtra(EXTRA_CATALOG, catalogID);
        intent.putExtra(EXTRA_PAGE, 1);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return PendingIntent.getActivity(context, (int) catalogID.getDatabaseID(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the newest demo issue (of demo_catalog_customer, else of the customer prefix) the way
     * a tap in the kiosk opens an issue, downloading it first when needed.
     */
    public static void startSpreadActivityWithDemoCatalog(final AbstractServerActivity activity) {
        activity.setSpinnerState(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Provisional provisional = DownloadUtilities.getNewestDemo(activity.getApplicationContext(),
                            activity.getHandler(), activity.getString(R.string.demo_catalog_customer));
                    if (provisional != null) {
                        OpenProvisional.OpenProvisionalCallback callback = activity instanceof OpenProvisional.OpenProvisionalCallback
                                ? (OpenProvisional.OpenProvisionalCallback) activity : null;
                        new OpenProvisional(activity, callback, provisional).run();
                    } else {
                        stopSpinner(activity);
                    }
                } catch (IOException e) {
                    Log.w(TAG, activity.getString(R.string.log_error_reading_data), e);
                    showNetworkError(activity);
                } catch (JSONException e) {
                    Log.w(TAG, activity.getString(R.string.log_error_json_exception, e.getMessage()));
                    showNetworkError(activity);
                }
            }
        }).start();
    }

    private static void stopSpinner(final AbstractServerActivity activity) {
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                activity.setSpinnerState(false);
            }
        });
    }

    private static void showNetworkError(final AbstractServerActivity activity) {
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                activity.setSpinnerState(false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spread);

        AbstractCatalogData catalogData = (AbstractCatalogData) ActivityUtility.get(getIntent(), savedInstanceState, EXTRA_CATALOG);
        if (catalogData != null) {
            catalogID = DatabaseHelper.getDatabaseHelper(getApplicationContext())
                    .getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
        }
        if (catalogID == null) {
            Toast.makeText(this, R.string.error_downloading, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Keeps the page URLs of the authentication that came with the catalog (online storage)
        catalogID.copyAuthenticateParser(catalogData);
        articles = DatabaseHelper.getDatabaseHelper(getApplicationContext()).getArticles(catalogID);

        page = ActivityUtility.get(getIntent(), savedInstanceState, EXTRA_PAGE, 1);
        Navigation navigation = Navigation.Open;
        String articleRefId = savedInstanceState == null
                ? ActivityUtility.get(getIntent(), null, EXTRA_ARTICLE, (String) null) : null;
        if (articleRefId != null) {
            for (Article article : articles) {
                if (articleRefId.equals(article.getRefId()) || articleRefId.equals(article.getId())) {
                    requestedArticle = article;
                    page = article.getPage();
                    navigation = Navigation.Article;
                    break;
                }
            }
        }
        page = Math.max(1, Math.min(page, catalogID.getPages()));

        Compatibility.get().setupActionBar(this, getString(R.string.spread_title,
                DateHelper.convertYYYYMMDD2Format(catalogID.getPublished(), getString(R.string.library_date),
                        getString(R.string.custom_locale)), catalogID.getCustomer()));
        setupViews();
        showPage(page, navigation);
    }

    private void setupViews() {
        pageView = (ImageView) findViewById(R.id.spread_page);
        pageNumberView = (TextView) findViewById(R.id.spread_page_number);
        articleTitleView = (TextView) findViewById(R.id.spread_article_title);
        messageView = (TextView) findViewById(R.id.spread_message);
        previousButton = (Button) findViewById(R.id.spread_previous);
        nextButton = (Button) findViewById(R.id.spread_next);
        bookmarkButton = (Button) findViewById(R.id.spread_bookmark);
        progressBar = (ProgressBar) findViewById(R.id.spread_progress);

        geometry = new PageGeometry(this);
        pageView.setScaleType(ImageView.ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (geometry.hasSizes()) {
                    geometry.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    pageView.setImageMatrix(geometry.getMatrix());
                }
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
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    fitPage();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (page > 1) {
                    showPage(page - 1, Navigation.Previous);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (page < catalogID.getPages()) {
                    showPage(page + 1, Navigation.Next);
                }
            }
        });
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBookmark();
            }
        });
    }

    private boolean handleTouch(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (!geometry.hasSizes()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                geometry.startMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on moving with the finger that stays
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                geometry.startMove(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleGestureDetector.isInProgress() && event.getPointerCount() == 1) {
                    geometry.move(event.getX(), event.getY());
                    pageView.setImageMatrix(geometry.getMatrix());
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (catalogID != null) {
            outState.putSerializable(EXTRA_CATALOG, catalogID);
            outState.putInt(EXTRA_PAGE, page);
        }
    }

    /**
     * Shows the page: its number, its article, and its image once loaded off the main thread.
     */
    private void showPage(final int newPage, Navigation navigation) {
        page = newPage;
        final int number = ++loadNumber;
        pageNumberView.setText(getString(R.string.spread_page_number, page, catalogID.getPages()));
        previousButton.setEnabled(page > 1);
        nextButton.setEnabled(page < catalogID.getPages());
        updateArticleViews();
        messageView.setVisibility(View.GONE);
        setSpinnerState(true);

        Article article = getPageArticle();
        Section section = article == null ? null : Section.findArticleSection(getApplicationContext(), article);
        AnalyticsUtilities.getTracker().trackReading(catalogID, section, page, navigation, getDisplayMetrics());

        final Context context = getApplicationContext();
        final CatalogID catalog = catalogID;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadPage(context, catalog, newPage);
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (number == loadNumber && !isFinishing()) {
                            showBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    private void showBitmap(Bitmap bitmap) {
        setSpinnerState(false);
        pageBitmap = bitmap;
        pageView.setImageBitmap(bitmap);
        if (bitmap == null) {
            messageView.setText(R.string.spread_page_not_available);
            messageView.setVisibility(View.VISIBLE);
        }
        fitPage();
    }

    /**
     * Fits the page image into the page view, once both have a size.
     */
    private void fitPage() {
        if (pageBitmap != null && pageView.getWidth() > 0 && pageView.getHeight() > 0) {
            geometry.setSizes(pageBitmap.getWidth(), pageBitmap.getHeight(), pageView.getWidth(), pageView.getHeight());
            pageView.setImageMatrix(geometry.getMatrix());
        }
    }

    /**
     * The page image: from the server's page URLs when the storage is online, else the first of
     * the page's backdrop, archive and thumbnail files that is stored. Null when there is none
     * (e.g. not downloaded yet).
     */
    private static Bitmap loadPage(Context context, CatalogID catalogID, int page) {
        Storage storage = Storage.getStorage(context);
        if (storage instanceof OnlineStorage) {
            return loadOnlinePage(context, catalogID, page);
        }
        Bitmaps[] kinds = {Bitmaps.NO_TEXT_PAGE, Bitmaps.ARCHIVE_LARGE, Screen.getImageID(context.getResources())};
        for (Bitmaps kind : kinds) {
            File file = storage.getFilename(catalogID.getLocalFileLocation(context, kind, page));
            if (file != null && file.isFile()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    private static Bitmap loadOnlinePage(Context context, CatalogID catalogID, int page) {
        try {
            AuthenticateParser authenticateParser = catalogID.getAuthenticateParser();
            if (authenticateParser == null) {
                authenticateParser = Authenticate.authenticate(context, catalogID);
                catalogID.setAuthenticateParser(authenticateParser);
            }
            String format = authenticateParser.getBackdrop();
            if (!StringHelper.isStringNonEmpty(format)) {
                format = authenticateParser.getArchive();
            }
            if (!StringHelper.isStringNonEmpty(format)) {
                format = authenticateParser.getTeaser();
            }
            if (!StringHelper.isStringNonEmpty(format)) {
                return null;
            }
            InputStream inputStream = URLHelper.getInputStream(String.format(format, page));
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
            return null;
        }
    }

    /**
     * The article the page's bookmark button is about: the requested article when it is on this
     * page, else the page's first article; null when the page has none.
     */
    private Article getPageArticle() {
        if (requestedArticle != null && requestedArticle.getPage() == page) {
            return requestedArticle;
        }
        for (Article article : articles) {
            if (article.getPage() == page) {
                return article;
            }
        }
        return null;
    }

    private void updateArticleViews() {
        Article article = getPageArticle();
        if (article == null) {
            articleTitleView.setText("");
            bookmarkButton.setEnabled(false);
            bookmarkButton.setText(R.string.spread_bookmark);
        } else {
            articleTitleView.setText(article.getTitle());
            bookmarkButton.setEnabled(true);
            boolean bookmarked = DatabaseHelper.getDatabaseHelper(getApplicationContext()).isBookmarked(article);
            bookmarkButton.setText(bookmarked ? R.string.spread_remove_bookmark : R.string.spread_bookmark);
        }
    }

    private void toggleBookmark() {
        Article article = getPageArticle();
        if (article != null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
            boolean bookmark = !databaseHelper.isBookmarked(article);
            databaseHelper.setBookmark(article, bookmark);
            AnalyticsUtilities.getTracker().trackBookmark(article, AnalyticsTracker.Action.Click);
            Toast.makeText(this, bookmark ? R.string.spread_bookmark_added : R.string.spread_bookmark_removed,
                    Toast.LENGTH_SHORT).show();
            updateArticleViews();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
