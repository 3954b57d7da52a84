package com.velrotor.reader.model.content;

import static com.velrotor.reader.model.database.DatabaseHelper.getInt;
import static com.velrotor.reader.model.database.DatabaseHelper.getString;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.storage.Storage;

/**
 * A catalog stored in the database (a row of the catalogs table): its row id, whether its content
 * is complete (partial content) and whether the auto-delete rule starred it. Its page files live
 * in the storage under getDirectoryForCatalog.
 */
public class CatalogID extends AbstractCatalogData {

    private static final long serialVersionUID = 1L;

    public static final String ID = "_id";
    public static final String STAR = "star";

    /**
     * -1 until setDatabaseID or fromCursor sets it.
     */
    private long databaseID = -1;
    private boolean star = false;
    private PartialContent partialContent = PartialContent.Full;

    public CatalogID(final String customer, final String published, final int catalog,
                     final int pages, final int version, final int width, final int height,
                     final int bytes, final String folderID, final boolean archive,
                     final String edition) {
        super(customer, published, catalog, pages, version, width, height, bytes, folderID,
                archive, edition);
    }

    public static CatalogID fromCursor(final Cursor cursor) {
        CatalogID catalogID = new CatalogID(getString(cursor, CUSTOMER), getString(cursor, PUBLISHED),
                getInt(cursor, CATALOG), getInt(cursor, PAGES), getInt(cursor, VERSION), getInt(cursor, WIDTH),
                getInt(cursor, HEIGHT), getInt(cursor, BYTES), getString(cursor, FOLDER_ID),
                ARCHIVE.equals(getString(cursor, TYPE)), getString(cursor, EDITION));
        // Row id and star are not constructor values, so they are set after construction.
        catalogID.databaseID = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        // Stored as 1 or 0 by getInsertValues; any non-zero value reads as starred.
        catalogID.star = getInt(cursor, STAR) != 0;
        String partial = getString(cursor, PARTIAL_CONTENT);
        // A null column leaves the default Full.
        if (partial != null) {
            // valueOf throws IllegalArgumentException for an unknown name; getInsertValues stores
            // name(), so renaming a constant breaks reading stored rows.
            catalogID.partialContent = PartialContent.valueOf(partial);
        }
        return catalogID;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues contentValues = super.getInsertValues();
        contentValues.put(PARTIAL_CONTENT, partialContent.name());
        contentValues.put(STAR, star ? 1 : 0);
        return contentValues;
    }

    /**
     * The row id in the catalogs table, -1 while not stored.
     */
    public long getDatabaseID() {
        return databaseID;
    }

    public void setDatabaseID(final long databaseID) {
        this.databaseID = databaseID;
    }

    public PartialContent getPartialContent() {
        return partialContent;
    }

    public void setPartialContent(final PartialContent partialContent) {
        this.partialContent = partialContent;
    }

    public boolean isStar() {
        return star;
    }

    public void setStar(final boolean star) {
        this.star = star;
    }

    public AuthenticateParser getAuthenticateParser() {
        return authenticateParser;
    }

    /**
     * Name of the private file that marks a running parse of this catalog's content.
     */
    public String getLockFilename() {
        // E.g. customer north, catalog 101: catalog_north_101.lock.
        return "catalog_" + customer + "_" + catalog + ".lock";
    }

    /**
     * Storage-relative path of one page file, e.g. "north/101/backdrop_3.png".
     */
    public String getLocalFileLocation(final Context context, final Bitmaps bitmaps, final int page) {
        return getDirectoryForCatalog(context) + context.getString(bitmaps.getValue(), page);
    }

    /**
     * True when the catalog is stored and its content is not complete.
     */
    public static boolean isPartialContent(final Context context, final AbstractCatalogData catalogData) {
        // Looked up by customer and catalog, not row id, so any catalog data works; a catalog not
        // stored gives false.
        CatalogID stored = DatabaseHelper.getDatabaseHelper(context)
                .getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
        return stored != null && stored.getPartialContent() != PartialContent.Full;
    }

    /**
     * Deletes the catalog's page files and database rows; true when both went. Every caller passes
     * a null handler, so no toast is shown.
     */
    public static boolean deleteCatalog(final Context context, final Handler handler, final CatalogID catalogID) {
        boolean filesDeleted = Storage.getStorage(context).deleteFile(catalogID.getDirectoryForCatalog(context));
        // The database delete runs even when the file delete failed; true needs both to succeed.
        return DatabaseHelper.getDatabaseHelper(context).deleteCatalog(catalogID) > 0 && filesDeleted;
    }
}
