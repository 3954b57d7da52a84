package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one SQLite database: the stored catalogs, the content parsed from their content XML
 * (articles, sections, categories, enrichments, hit zones) and the bookmarked articles. Content
 * rows and bookmarks name their catalog by customer and catalog number. Every value goes into SQL
 * as a parameter.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.toString();

    private static final String DATABASE_NAME = "reader.db";
    private static final int DATABASE_VERSION = 1;

    public static final String CATEGORY_TABLE_NAME = "categories";
    public static final String CATEGORY_ID = "id";
    public static final String CATEGORY_NAME = "name";

    public static final String ENRICHMENT_TABLE_NAME = "enrichments";
    public static final String ENRICHMENT_ID = "id";
    public static final String ENRICHMENT_PAGE = "page";
    public static final String ENRICHMENT_TYPE = "type";
    public static final String ENRICHMENT_URL = "url";

    public static final String HIT_ZONE_TABLE_NAME = "hitzones";
    public static final String HIT_ZONE_ARTICLE = "article";
    public static final String HIT_ZONE_NUMBER = "number";
    public static final String HIT_ZONE_PAGE = "page";
    public static final String HIT_ZONE_X = "x";
    public static final String HIT_ZONE_Y = "y";
    public static final String HIT_ZONE_WIDTH = "width";
    public static final String HIT_ZONE_HEIGHT = "height";

    private static final String BOOKMARK_TABLE_NAME = "bookmarks";
    private static final String BOOKMARK_ARTICLE = "article";
    private static final String BOOKMARK_CREATED = "created";

    /**
     * Columns every content table has, naming the catalog the row belongs to.
     */
    public static final String CUSTOMER = "customer";
    public static final String CATALOG = "catalog";

    private static final String CATALOG_WHERE = CUSTOMER + "=? AND " + CATALOG + "=?";
    private static final String[] CONTENT_TABLES = {Article.TABLE_NAME, Section.TABLE_NAME,
            CATEGORY_TABLE_NAME, ENRICHMENT_TABLE_NAME, HIT_ZONE_TABLE_NAME};

    private static DatabaseHelper databaseHelper;

    private final Context applicationContext;

    private DatabaseHelper(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.applicationContext = applicationContext;
    }

    /**
     * The one helper of the application (made anew only when the application object changes,
     * which happens between tests on a host, never in one run of the app).
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (databaseHelper == null || databaseHelper.applicationContext != applicationContext) {
            if (databaseHelper != null) {
                databaseHelper.close();
            }
            databaseHelper = new DatabaseHelper(applicationContext);
        }
        return databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AbstractCatalogData.CATALOG_TABLE_NAME + " ("
                + CatalogID.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AbstractCatalogData.CUSTOMER + " TEXT NOT NULL, "
                + AbstractCatalogData.CATALOG + " INTEGER NOT NULL, "
                + AbstractCatalogData.PUBLISHED + " TEXT, "
                + AbstractCatalogData.PAGES + " INTEGER, "
                + AbstractCatalogData.VERSION + " INTEGER, "
                + AbstractCatalogData.WIDTH + " INTEGER, "
                + AbstractCatalogData.HEIGHT + " INTEGER, "
                + AbstractCatalogData.BYTES + " INTEGER, "
                + AbstractCatalogData.FOLDER_ID + " TEXT, "
                + AbstractCatalogData.TYPE + " TEXT, "
                + AbstractCatalogData.TITLE + " TEXT, "
                + AbstractCatalogData.PARTIAL_CONTENT + " TEXT, "
                + AbstractCatalogData.EDITION + " TEXT, "
                + CatalogID.STAR + " INTEGER NOT NULL DEFAULT 0, "
                + "UNIQUE (" + AbstractCatalogData.CUSTOMER + ", " + AbstractCatalogData.CATALOG + "))");
        db.execSQL("CREATE TABLE " + Article.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Article.CUSTOMER + " TEXT NOT NULL, "
                + Article.CATALOG + " INTEGER NOT NULL, "
                + Article.ID + " TEXT NOT NULL, "
                + Article.REF_ID + " TEXT, "
                + Article.PAGE + " INTEGER, "
                + Article.SECTION + " INTEGER, "
                + Article.TITLE + " TEXT, "
                + Article.TEXT + " TEXT, "
                + Article.LINK + " TEXT, "
                + Article.IMAGES + " TEXT, "
                + "UNIQUE (" + Article.CUSTOMER + ", " + Article.CATALOG + ", " + Article.ID + "))");
        db.execSQL("CREATE TABLE " + Section.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Section.CUSTOMER + " TEXT NOT NULL, "
                + Section.CATALOG + " INTEGER NOT NULL, "
                + Section.ID + " INTEGER NOT NULL, "
                + Section.NAME + " TEXT, "
                + Section.PAGE + " INTEGER, "
                + Section.CATEGORY + " INTEGER, "
                + "UNIQUE (" + Section.CUSTOMER + ", " + Section.CATALOG + ", " + Section.ID + "))");
        db.execSQL("CREATE TABLE " + CATEGORY_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CUSTOMER + " TEXT NOT NULL, "
                + CATALOG + " INTEGER NOT NULL, "
                + CATEGORY_ID + " INTEGER NOT NULL, "
                + CATEGORY_NAME + " TEXT, "
                + "UNIQUE (" + CUSTOMER + ", " + CATALOG + ", " + CATEGORY_ID + "))");
        db.execSQL("CREATE TABLE " + ENRICHMENT_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CUSTOMER + " TEXT NOT NULL, "
                + CATALOG + " INTEGER NOT NULL, "
                + ENRICHMENT_ID + " TEXT NOT NULL, "
                + ENRICHMENT_PAGE + " INTEGER, "
                + ENRICHMENT_TYPE + " TEXT, "
                + ENRICHMENT_URL + " TEXT, "
                + "UNIQUE (" + CUSTOMER + ", " + CATALOG + ", " + ENRICHMENT_ID + "))");
        db.execSQL("CREATE TABLE " + HIT_ZONE_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CUSTOMER + " TEXT NOT NULL, "
                + CATALOG + " INTEGER NOT NULL, "
                + HIT_ZONE_ARTICLE + " TEXT NOT NULL, "
                + HIT_ZONE_NUMBER + " INTEGER NOT NULL, "
                + HIT_ZONE_PAGE + " INTEGER, "
                + HIT_ZONE_X + " REAL, "
                + HIT_ZONE_Y + " REAL, "
                + HIT_ZONE_WIDTH + " REAL, "
                + HIT_ZONE_HEIGHT + " REAL, "
                + "UNIQUE (" + CUSTOMER + ", " + CATALOG + ", " + HIT_ZONE_ARTICLE + ", " + HIT_ZONE_NUMBER + "))");
        db.execSQL("CREATE TABLE " + BOOKMARK_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CUSTOMER + " TEXT NOT NULL, "
                + CATALOG + " INTEGER NOT NULL, "
                + BOOKMARK_ARTICLE + " TEXT NOT NULL, "
                + BOOKMARK_CREATED + " INTEGER, "
                + "UNIQUE (" + CUSTOMER + ", " + CATALOG + ", " + BOOKMARK_ARTICLE + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }

    private static String[] catalogArgs(String customer, int catalog) {
        return new String[]{customer, String.valueOf(catalog)};
    }

    /**
     * The stored catalog, or null when it is not in the database.
     */
    public synchronized CatalogID getCatalog(String customer, int catalog) {
        Cursor cursor = getReadableDatabase().query(AbstractCatalogData.CATALOG_TABLE_NAME, null,
                CATALOG_WHERE, catalogArgs(customer, catalog), null, null, null);
        try {
            return cursor.moveToFirst() ? CatalogID.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every stored catalog, the newest publication first.
     */
    public synchronized List<CatalogID> getCatalogs() {
        List<CatalogID> catalogs = new ArrayList<CatalogID>();
        Cursor cursor = getReadableDatabase().query(AbstractCatalogData.CATALOG_TABLE_NAME, null,
                null, null, null, null,
                AbstractCatalogData.PUBLISHED + " DESC, " + AbstractCatalogData.CUSTOMER + ", " + AbstractCatalogData.CATALOG);
        try {
            while (cursor.moveToNext()) {
                catalogs.add(CatalogID.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return catalogs;
    }

    /**
     * Inserts the container's row and returns its row id. A catalog that is already stored is
     * left as it is (its stored version tells what content it holds) and its row id is returned.
     * Returns -1 when the row could not be inserted.
     */
    public synchronized long insertContainer(Container container) {
        if (container instanceof AbstractCatalogData) {
            AbstractCatalogData catalogData = (AbstractCatalogData) container;
            CatalogID stored = getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
            if (stored != null) {
                return stored.getDatabaseID();
            }
        }
        return getWritableDatabase().insert(container.getTableName(), null, container.getInsertValues());
    }

    /**
     * Writes the catalog's values into its row (found by its database id); the star is kept.
     */
    public synchronized void updateCatalog(CatalogID catalogID) {
        ContentValues values = catalogID.getInsertValues();
        values.remove(CatalogID.STAR);
        int rows = getWritableDatabase().update(AbstractCatalogData.CATALOG_TABLE_NAME, values,
                CatalogID.ID + "=?", new String[]{String.valueOf(catalogID.getDatabaseID())});
        Log.d(TAG, "Updated catalog " + catalogID.getPayload() + " rows " + rows);
    }

    public synchronized void updateCatalogStarState(CatalogID catalogID) {
        ContentValues values = new ContentValues();
        values.put(CatalogID.STAR, catalogID.isStar() ? 1 : 0);
        getWritableDatabase().update(AbstractCatalogData.CATALOG_TABLE_NAME, values,
                CatalogID.ID + "=?", new String[]{String.valueOf(catalogID.getDatabaseID())});
    }

    public synchronized void updateCatalogPartialContent(CatalogID catalogID,
                                                         AbstractCatalogData.PartialContent partialContent) {
        ContentValues values = new ContentValues();
        values.put(AbstractCatalogData.PARTIAL_CONTENT, partialContent.name());
        getWritableDatabase().update(AbstractCatalogData.CATALOG_TABLE_NAME, values,
                CatalogID.ID + "=?", new String[]{String.valueOf(catalogID.getDatabaseID())});
        catalogID.setPartialContent(partialContent);
    }

    /**
     * Removes the catalog's parsed content (articles, sections, categories, enrichments, hit
     * zones); the catalog row and the bookmarks stay.
     */
    public synchronized void deleteCatalogContent(CatalogID catalogID) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = catalogArgs(catalogID.getCustomer(), catalogID.getCatalog());
        db.beginTransaction();
        try {
            for (String table : CONTENT_TABLES) {
                db.delete(table, CATALOG_WHERE, args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the catalog row, its content and its bookmarks. Returns the number of catalog rows
     * deleted.
     */
    public synchronized int deleteCatalog(CatalogID catalogID) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = catalogArgs(catalogID.getCustomer(), catalogID.getCatalog());
        int rows;
        db.beginTransaction();
        try {
            for (String table : CONTENT_TABLES) {
                db.delete(table, CATALOG_WHERE, args);
            }
            db.delete(BOOKMARK_TABLE_NAME, CATALOG_WHERE, args);
            rows = db.delete(AbstractCatalogData.CATALOG_TABLE_NAME, CATALOG_WHERE, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rows;
    }

    /**
     * Stores the content parsed from a catalog's content XML in one transaction. A row that is
     * already stored (same catalog and id) is replaced.
     */
    public synchronized void insertParsedDataIntoDatabase(List<Article> articles, List<Section> sections,
                                                          List<Container> categories,
                                                          List<Container> enrichments,
                                                          List<Container> hitZones) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertAll(db, articles);
            insertAll(db, sections);
            insertAll(db, categories);
            insertAll(db, enrichments);
            insertAll(db, hitZones);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void insertAll(SQLiteDatabase db, List<? extends Container> containers) {
        for (Container container : containers) {
            db.insertWithOnConflict(container.getTableName(), null, container.getInsertValues(),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * The stored articles of a catalog, by page and then in the order of the content XML.
     */
    public synchronized List<Article> getArticles(CatalogID catalogID) {
        return queryArticles(CATALOG_WHERE, catalogArgs(catalogID.getCustomer(), catalogID.getCatalog()));
    }

    private List<Article> queryArticles(String selection, String[] selectionArgs) {
        List<Article> articles = new ArrayList<Article>();
        Cursor cursor = getReadableDatabase().query(Article.TABLE_NAME, null, selection, selectionArgs,
                null, null, Article.PAGE + ", _id");
        try {
            while (cursor.moveToNext()) {
                articles.add(Article.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return articles;
    }

    /**
     * The stored section, or null.
     */
    public synchronized Section getSection(String customer, int catalog, int sectionId) {
        Cursor cursor = getReadableDatabase().query(Section.TABLE_NAME, null,
                CATALOG_WHERE + " AND " + Section.ID + "=?",
                new String[]{customer, String.valueOf(catalog), String.valueOf(sectionId)},
                null, null, null);
        try {
            return cursor.moveToFirst() ? Section.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Marks (or unmarks) the article as a bookmark.
     */
    public synchronized void setBookmark(Article article, boolean bookmark) {
        SQLiteDatabase db = getWritableDatabase();
        if (bookmark) {
            ContentValues values = new ContentValues();
            values.put(CUSTOMER, article.getCustomer());
            values.put(CATALOG, article.getCatalog());
            values.put(BOOKMARK_ARTICLE, article.getId());
            values.put(BOOKMARK_CREATED, System.currentTimeMillis());
            db.insertWithOnConflict(BOOKMARK_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.delete(BOOKMARK_TABLE_NAME, CATALOG_WHERE + " AND " + BOOKMARK_ARTICLE + "=?",
                    new String[]{article.getCustomer(), String.valueOf(article.getCatalog()), article.getId()});
        }
    }

    public synchronized boolean isBookmarked(Article article) {
        Cursor cursor = getReadableDatabase().query(BOOKMARK_TABLE_NAME, new String[]{"_id"},
                CATALOG_WHERE + " AND " + BOOKMARK_ARTICLE + "=?",
                new String[]{article.getCustomer(), String.valueOf(article.getCatalog()), article.getId()},
                null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The bookmarked articles that are stored, the latest bookmark first.
     */
    public synchronized List<Article> getBookmarkedArticles() {
        List<Article> articles = new ArrayList<Article>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT a.* FROM " + Article.TABLE_NAME + " a JOIN "
                + BOOKMARK_TABLE_NAME + " b ON a." + Article.CUSTOMER + "=b." + CUSTOMER
                + " AND a." + Article.CATALOG + "=b." + CATALOG
                + " AND a." + Article.ID + "=b." + BOOKMARK_ARTICLE
                + " ORDER BY b." + BOOKMARK_CREATED + " DESC, b._id DESC", null);
        try {
            while (cursor.moveToNext()) {
                articles.add(Article.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return articles;
    }
}
