/*
 * Owns the app's single SQLite database through one lazily created instance. Every public data
 * method is synchronized on that instance, so calls from different threads run one at a time. The
 * catalogs table has a fixed schema, while the content and bookmark tables are generated from
 * TABLES, each with a UNIQUE key of customer, catalog and its own identifying columns. That key
 * lets insertAll replace rows on reimport and lets delete clear a catalog from every table with
 * one WHERE clause. Queries pass through query and read, which map each cursor row with a
 * fromCursor function and close the cursor. Bookmarks survive a content-only delete and are joined
 * back to articles when listed.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The app's one SQLite database: the stored catalogs, the content parsed from their content XML
 * (articles, sections, categories, enrichments, hit zones) and the bookmarked articles. Content
 * rows and bookmarks name their catalog by customer and catalog number. Every value goes into SQL
 * as a parameter.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table names shared with CatalogContentParser, whose generic rows name them.
     */
    public static final String CATEGORY_TABLE_NAME = "categories";
    public static final String ENRICHMENT_TABLE_NAME = "enrichments";
    public static final String HIT_ZONE_TABLE_NAME = "hitzones";
    private static final String BOOKMARK_TABLE_NAME = "bookmarks";
    private static final String CATALOGS = AbstractCatalogData.CATALOG_TABLE_NAME;

    /**
     * Matches a catalog's rows in any table; args supplies its two parameters in this order.
     */
    private static final String CATALOG_WHERE = "customer=? AND catalog=?";
    /**
     * Takes the article id as its third parameter, as bookmarkArgs supplies it.
     */
    private static final String BOOKMARK_WHERE = CATALOG_WHERE + " AND article=?";

    /**
     * The tables besides the catalogs: name, columns after customer and catalog, and the columns
     * that identify a row within its catalog.
     */
    private static final String[][] TABLES = {
            {Article.TABLE_NAME, "id TEXT NOT NULL, refid TEXT, page INTEGER, section INTEGER, title TEXT, text TEXT, "
                    + "link TEXT, images TEXT", "id"},
            {Section.TABLE_NAME, "id INTEGER NOT NULL, name TEXT, page INTEGER, category INTEGER", "id"},
            {CATEGORY_TABLE_NAME, "id INTEGER NOT NULL, name TEXT", "id"},
            {ENRICHMENT_TABLE_NAME, "id TEXT NOT NULL, page INTEGER, type TEXT, url TEXT", "id"},
            {HIT_ZONE_TABLE_NAME, "article TEXT NOT NULL, number INTEGER NOT NULL, page INTEGER, x REAL, y REAL, "
                    + "width REAL, height REAL", "article, number"},
            {BOOKMARK_TABLE_NAME, "article TEXT NOT NULL, created INTEGER", "article"}};

    /**
     * Guarded by the class lock of getDatabaseHelper.
     */
    private static DatabaseHelper databaseHelper;

    private DatabaseHelper(Context applicationContext) {
        // Version 1 of the file reader.db; SQLiteOpenHelper calls onCreate only when that database
        // does not exist yet.
        super(applicationContext, "reader.db", null, 1);
    }

    /**
     * The one helper of the application, made on first use.
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            // The application context is kept instead of the caller's, so the long-lived singleton
            // does not hold on to an Activity.
            databaseHelper = new DatabaseHelper(context.getApplicationContext());
        }
        return databaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pair leaves at most one row per customer and catalog for getCatalog to find,
        // and star defaults to 0, so new rows start unstarred.
        db.execSQL("CREATE TABLE " + CATALOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, customer TEXT NOT NULL, "
                + "catalog INTEGER NOT NULL, published TEXT, pages INTEGER, version INTEGER, width INTEGER, height INTEGER, "
                + "bytes INTEGER, folderID TEXT, type TEXT, title TEXT, partialcontent TEXT, edition TEXT, "
                + "star INTEGER NOT NULL DEFAULT 0, UNIQUE (customer, catalog))");
        for (String[] table : TABLES) {
            // For example, the hit zone entry yields UNIQUE (customer, catalog, article, number),
            // so a hit zone is identified within its catalog by its article and number.
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, customer TEXT NOT NULL, "
                    + "catalog INTEGER NOT NULL, " + table[1] + ", UNIQUE (customer, catalog, " + table[2] + "))");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String[] args(String customer, int catalog, String... more) {
        // Customer comes first and catalog second, as CATALOG_WHERE expects. For example,
        // args("abc", 12, "7") gives {"abc", "12", "7"}, which fits CATALOG_WHERE plus " AND
        // id=?".
        String[] args = new String[2 + more.length];
        args[0] = customer;
        args[1] = String.valueOf(catalog);
        System.arraycopy(more, 0, args, 2, more.length);
        return args;
    }

    private <T> List<T> query(String table, String selection, String[] args, String orderBy, Function<Cursor, T> reader) {
        // Null columns select every column, because the fromCursor readers look their columns up
        // by name.
        return read(getReadableDatabase().query(table, null, selection, args, null, null, orderBy), reader);
    }

    /**
     * Reads every row of the cursor, and closes it.
     */
    private static <T> List<T> read(Cursor cursor, Function<Cursor, T> reader) {
        List<T> rows = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                // The reader only reads the current row; moving the cursor is left to this loop.
                rows.add(reader.apply(cursor));
            }
        } finally {
            // The cursor is closed even when a reader throws.
            cursor.close();
        }
        return rows;
    }

    /**
     * The value of the column in the cursor's row (for the row classes' fromCursor).
     */
    public static String getString(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query result lacks the
        // column.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static <T> T first(List<T> rows) {
        // Null when no row matched; getCatalog and getSection pass that null on.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized CatalogID getCatalog(String customer, int catalog) {
        return first(query(CATALOGS, CATALOG_WHERE, args(customer, catalog), null, CatalogID::fromCursor));
    }

    /**
     * Every stored catalog, the newest first.
     */
    public synchronized List<CatalogID> getCatalogs() {
        // Customer and catalog break ties between catalogs with the same published value, so the
        // order is stable.
        return query(CATALOGS, null, null, "published DESC, customer, catalog", CatalogID::fromCursor);
    }

    /**
     * Inserts the container's row and returns its row id (-1 on failure). A catalog already stored
     * is left as it is (its version tells what content it holds) and its row id returned.
     */
    public synchronized long insertContainer(Container container) {
        // A stored catalog is looked up first because the plain insert below would hit the UNIQUE
        // (customer, catalog) key and return -1.
        if (container instanceof AbstractCatalogData) {
            AbstractCatalogData catalogData = (AbstractCatalogData) container;
            CatalogID stored = getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
            if (stored != null) {
                return stored.getDatabaseID();
            }
        }
        // Other containers use a plain insert, which returns -1 when a row with the same key
        // exists; insertParsedDataIntoDatabase replaces such rows instead.
        return getWritableDatabase().insert(container.getTableName(), null, container.getInsertValues());
    }

    /**
     * Writes the catalog's values into its row (by database id); the star is kept.
     */
    public synchronized void updateCatalog(CatalogID catalogID) {
        ContentValues values = catalogID.getInsertValues();
        // Removing the star column keeps the catalog's star while its other values are rewritten.
        values.remove(CatalogID.STAR);
        update(catalogID, values);
    }

    public synchronized void updateCatalogStarState(CatalogID catalogID) {
        ContentValues values = new ContentValues();
        values.put(CatalogID.STAR, catalogID.isStar() ? 1 : 0);
        update(catalogID, values);
    }

    public synchronized void updateCatalogPartialContent(CatalogID catalogID,
                                                         AbstractCatalogData.PartialContent partialContent) {
        ContentValues values = new ContentValues();
        values.put(AbstractCatalogData.PARTIAL_CONTENT, partialContent.name());
        update(catalogID, values);
        // The object is changed only after the update call, so its state follows what was written.
        catalogID.setPartialContent(partialContent);
    }

    private void update(CatalogID catalogID, ContentValues values) {
        // Rows are matched by database id, so the CatalogID must carry the row id of a stored
        // catalog; an id with no row updates nothing.
        getWritableDatabase().update(CATALOGS, values, CatalogID.ID + "=?",
                new String[]{String.valueOf(catalogID.getDatabaseID())});
    }

    /**
     * Removes the catalog's parsed content; the catalog row and the bookmarks stay.
     */
    public synchronized void deleteCatalogContent(CatalogID catalogID) {
        delete(catalogID, false);
    }

    /**
     * Removes the catalog row, content and bookmarks; returns the number of catalog rows deleted.
     */
    public synchronized int deleteCatalog(CatalogID catalogID) {
        return delete(catalogID, true);
    }

    private int delete(CatalogID catalogID, boolean all) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = args(catalogID.getCustomer(), catalogID.getCatalog());
        // All deletes run in one transaction; an exception skips setTransactionSuccessful, and
        // endTransaction then rolls every table back.
        db.beginTransaction();
        try {
            for (String[] table : TABLES) {
                // Bookmarks survive a content-only delete, and they show again in
                // getBookmarkedArticles once the article rows are inserted anew.
                if (all || !BOOKMARK_TABLE_NAME.equals(table[0])) {
                    db.delete(table[0], CATALOG_WHERE, args);
                }
            }
            // Only a full delete removes the catalog row; the content-only path reports 0.
            int rows = all ? db.delete(CATALOGS, CATALOG_WHERE, args) : 0;
            db.setTransactionSuccessful();
            return rows;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the parsed content in one transaction, replacing rows already stored.
     */
    public synchronized void insertParsedDataIntoDatabase(List<Article> articles, List<Section> sections,
                                                          List<Container> categories,
                                                          List<Container> enrichments,
                                                          List<Container> hitZones) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One transaction for all lists makes an import land entirely or not at all, and
            // avoids a separate commit for each row.
            insertAll(db, articles, sections, categories, enrichments, hitZones);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @SafeVarargs
    private static void insertAll(SQLiteDatabase db, List<? extends Container>... lists) {
        for (List<? extends Container> containers : lists) {
            for (Container container : containers) {
                // CONFLICT_REPLACE removes the stored row with the same UNIQUE key and inserts the
                // new one in its place.
                db.insertWithOnConflict(container.getTableName(), null, container.getInsertValues(),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * The catalog's articles by page, then in the order of the content XML.
     */
    public synchronized List<Article> getArticles(CatalogID catalogID) {
        // With _id as the second key, articles on the same page come back in the order they were
        // inserted.
        return query(Article.TABLE_NAME, CATALOG_WHERE, args(catalogID.getCustomer(), catalogID.getCatalog()),
                "page, _id", Article::fromCursor);
    }

    /**
     * The section id is passed as text; SQLite compares it with the INTEGER id column through
     * column affinity.
     */
    public synchronized Section getSection(String customer, int catalog, int sectionId) {
        return first(query(Section.TABLE_NAME, CATALOG_WHERE + " AND id=?",
                args(customer, catalog, String.valueOf(sectionId)), null, Section::fromCursor));
    }

    public synchronized void setBookmark(Article article, boolean bookmark) {
        if (bookmark) {
            ContentValues values = new ContentValues();
            values.put(AbstractCatalogData.CUSTOMER, article.getCustomer());
            values.put(AbstractCatalogData.CATALOG, article.getCatalog());
            values.put("article", article.getId());
            values.put("created", System.currentTimeMillis());
            // Replacing on the (customer, catalog, article) key refreshes created, so bookmarking
            // an article again moves it to the top of getBookmarkedArticles.
            getWritableDatabase().insertWithOnConflict(BOOKMARK_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // Removing a bookmark that does not exist deletes no row.
            getWritableDatabase().delete(BOOKMARK_TABLE_NAME, BOOKMARK_WHERE, bookmarkArgs(article));
        }
    }

    public synchronized boolean isBookmarked(Article article) {
        // Counts the matching bookmark rows; the UNIQUE key allows at most one.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), BOOKMARK_TABLE_NAME, BOOKMARK_WHERE,
                bookmarkArgs(article)) > 0;
    }

    private static String[] bookmarkArgs(Article article) {
        return args(article.getCustomer(), article.getCatalog(), article.getId());
    }

    /**
     * The bookmarked articles, the latest bookmark first.
     */
    public synchronized List<Article> getBookmarkedArticles() {
        // The inner join leaves out bookmarks whose article rows are absent, such as after
        // deleteCatalogContent. b._id orders bookmarks created in the same millisecond.
        return read(getReadableDatabase().rawQuery("SELECT a.* FROM " + Article.TABLE_NAME + " a JOIN "
                + BOOKMARK_TABLE_NAME + " b ON a.customer=b.customer AND a.catalog=b.catalog AND a.id=b.article"
                + " ORDER BY b.created DESC, b._id DESC", null), Article::fromCursor);
    }
}
