/*
 * Holds one catalog's metadata, turns it into a row for the catalogs table, and inspects local
 * storage to see which page files are downloaded. The catalog's directory comes from the
 * local_url_paper string formatted with customer and catalog number, and each page file name comes
 * from a format string given the page number. A normal page needs a resolution-dependent image, a
 * no-text page and a vector file; an archive page needs the resolution-dependent image and a large
 * archive image. Page checks either query Storage file by file or match names against one listing
 * of the directory.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractCatalogData implements Serializable, Container {

    private static final String TAG = AbstractCatalogData.class.toString();

    /**
     * Unlike the other metadata these are not final; they go into the row as width and height.
     */
    protected int height = 0;
    protected int width = 0;

    /**
     * Not set by the constructor: it stays null until setAuthenticateParser or
     * copyAuthenticateParser assigns one, and it is not written to the table row.
     */
    protected AuthenticateParser authenticateParser = null;

    public static final String PAGES = "pages";
    public static final String VERSION = "version";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String BYTES = "bytes";
    public static final String FOLDER_ID = "folderID";
    public static final String TYPE = "type";
    public static final String CUSTOMER = "customer";
    public static final String PUBLISHED = "published";
    public static final String CATALOG = "catalog";
    public static final String CATALOG_TABLE_NAME = "catalogs";
    public static final String TITLE = "title";
    public static final String PARTIAL_CONTENT = "partialcontent";
    public static final String ARCHIVE = "archive";

    public static final String EDITION = "edition";
    private static final long serialVersionUID = 5504326990419481146L;

    public enum PartialContent {
        Full, Limited, Bookmarks
    }


    protected final String customer;
    protected final String published;
    protected final int catalog;
    protected final int pages;
    protected final int version;

    protected final int bytes;
    protected final String folderID;
    protected final boolean archive;
    protected final String edition;



    /**
     * Stored as the title, and as the type of catalogs that are not archives.
     */
    protected static final String EMPTY = "";

    protected AbstractCatalogData(final String customer, final String published, final int catalog,
            final int pages, final int version, final int width, final int height, final int bytes, final String folderID,
            final boolean archive, final String edition) {
        super();
        this.customer = customer;
        this.published = published;
        this.catalog = catalog;
        this.pages = pages;
        this.version = version;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.folderID = folderID;
        this.archive = archive;
        this.edition = edition;
    }



    @Override
    public String toString() {
        return "AbstractCatalogData{" +
                "authenticateParser=" + authenticateParser +
                ", customer='" + customer + '\'' +
                ", published='" + published + '\'' +
                ", catalog=" + catalog +
                ", pages=" + pages +
                ", version=" + version +
                ", bytes=" + bytes +
                ", folderID='" + folderID + '\'' +
                ", archive='" + (archive ? "true" : "false") + '\'' +
                ", edition=" + edition +
                '}';
    }



    @Override
    public final String getTableName() {
        return CATALOG_TABLE_NAME;
    }


    @Override
    public ContentValues getInsertValues() {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(BYTES, bytes);
        contentValues.put(CATALOG, catalog);
        contentValues.put(CUSTOMER, customer);
        contentValues.put(WIDTH, width);
        contentValues.put(HEIGHT, height);
        contentValues.put(PAGES, pages);
        contentValues.put(PUBLISHED, published);
        contentValues.put(TITLE, EMPTY);
        contentValues.put(VERSION, version);
        contentValues.put(FOLDER_ID, folderID);
        contentValues.put(TYPE, archive ? ARCHIVE : EMPTY);
        contentValues.put(PARTIAL_CONTENT, PartialContent.Full.name());
        contentValues.put(EDITION, edition);
        return contentValues;
    }

    public void setAuthenticateParser(final AuthenticateParser authenticateParser) {
        this.authenticateParser = authenticateParser;
    }

    /**
     * Assigns the other catalog's parser reference, so both instances then refer to the same
     * parser object.
     */
    public void copyAuthenticateParser(final AbstractCatalogData abstractCatalogData) {
        this.authenticateParser = abstractCatalogData.authenticateParser;
    }


    public final String getCustomer() {
        return customer;
    }

    public final String getPublished() {
        return published;
    }

    public final int getCatalog() {
        return catalog;
    }

    public final int getPages() {
        return pages;
    }

    public final int getVersion() {
        return version;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public final int getBytes() {
        return bytes;
    }

    public final String getFolderId() {
        return folderID;
    }

    public String getEdition() {
        return edition;
    }

    public final String getDirectoryForCatalog(final Context context) {
        return context.getString(R.string.local_url_paper, customer, catalog);
    }

    /**
     * Customer and catalog number joined by a slash, so customer "abc" with catalog 12 gives
     * "abc/12".
     */
    public String getPayload(){
        return customer + "/" + catalog;
    }

    /**
     * Tries the normal layout first and falls back to the archive layout only when a normal file
     * is missing, so a page counts as present if either full set exists, whatever the archive flag
     * says.
     */
    public final boolean checkPageExists(final Context context, final int page, final Bitmaps bitmaps) {
        final String directoryForCatalog = getDirectoryForCatalog(context);

        boolean result = checkPageWithVectorExists(context, page, bitmaps, directoryForCatalog);

        if (!result) {
            result = checkArchivePageExists(context, page, bitmaps, directoryForCatalog);
        }

        return result;
    }

    /**
     * Lists the directory once and matches names in memory. Unlike checkPageExists it picks the
     * layout from the archive flag, ignores the resolution-dependent image and also needs a
     * thumbnail, either the regular or the small one. Returns false if the directory cannot be
     * listed, and true for 0 pages when it can.
     */
    public boolean checkPagesExists(final Context context) {
        boolean allPagesExist = false;
        final Set<String> downloadedFiles = getDownloadedFiles(context);

        if (downloadedFiles != null) {
            int page;
            // Pages from 1 up to and including getPages() are checked.
            for (page = 1; page <= getPages(); page++) {
                if (this.archive) {
                    //check archive page
                    if (!exists(context, downloadedFiles, R.string.local_archive_large, page)) {
                        return allPagesExist;
                    }
                } else {
                    //check page without text and vector file
                    if (!exists(context, downloadedFiles, R.string.local_no_text_page, page) || !exists(context, downloadedFiles, R.string.local_vector_format, page)) {
                        return allPagesExist;
                    }
                }
                if (!exists(context, downloadedFiles, R.string.local_thumbnail_page, page) && !exists(context, downloadedFiles, R.string.local_thumbnail_page_small, page)) {
                    return allPagesExist;
                }

            }
            allPagesExist = true;
        }
        return allPagesExist;
    }

    private boolean exists(final Context context, final Set<String> downloadedFiles, final int fileNameFormatId, final int page) {
        return downloadedFiles.contains(context.getString(fileNameFormatId, page));
    }

    /**
     * Checks page by page through checkPageExists, so each page costs several storage lookups; for
     * a 3-page catalog whose page 2 is missing the result is 2 and page 3 is never checked.
     */
    public int calculateFirstNonDownloadedSetOfFiles(final Context context, final Bitmaps bitmaps) {
        // Returns -1 when every page from 1 to pages exists.
        int first = -1;

        int page;
        for (page = 1; page <= this.pages; page++) {
            final boolean pageExists = checkPageExists(context, page, bitmaps);
            if (!pageExists) {
                first = page;
                break;
            }
        }

        return first;
    }

    /**
     * Counts every entry in the catalog directory, page file or not, and returns 0 when the
     * directory is unknown or cannot be listed.
     */
    public int getNumberOfDownloadedFiles(final Context context) {
        int ret = 0;

        final Storage storage = Storage.getStorage(context);
        final File catalogDirectory = storage.getFilename(getDirectoryForCatalog(context));

        if (catalogDirectory != null) {
            final String[] listOfFiles = catalogDirectory.list();
            if (listOfFiles != null) {
                ret = listOfFiles.length;
            }
        }
        return ret;
    }


    /**
     * Returns null rather than an empty set when the directory is unknown or cannot be listed;
     * checkPagesExists then reports that not all pages are present.
     */
    private Set<String> getDownloadedFiles(final Context context){
        final Storage storage = Storage.getStorage(context);
        final File catalogDirectory = storage.getFilename(getDirectoryForCatalog(context));
        Set<String> setOfFiles;
        if (catalogDirectory != null && catalogDirectory.list() != null) {
            setOfFiles = new HashSet<>();
            Collections.addAll(setOfFiles, catalogDirectory.list());
        } else {
            setOfFiles = null;
        }
        return setOfFiles;
    }

    /**
     * Decides the layout from page 1 alone at the screen's own resolution: if its normal files
     * exist the normal count is returned, otherwise the archive count, even when nothing is
     * downloaded.
     */
    public int getNumberOfFilesPerPage(final Context context) {
        int files;
        final String directoryForCatalog = getDirectoryForCatalog(context);
        final Bitmaps bitmaps = Screen.getImageID(context.getResources());
        boolean isNormal = checkPageWithVectorExists(context, 1, bitmaps, directoryForCatalog);

        if (isNormal) {
            files = context.getResources().getInteger(R.integer.files_per_page_normal);
        } else {
            files = context.getResources().getInteger(R.integer.files_per_page_archive);
        }

        return files;
    }

    private boolean checkArchivePageExists(final Context context, final int page, final Bitmaps bitmaps, final String catalogDir) {

        // bitmaps.getValue() serves as a string resource id, naming the resolution-dependent file
        // for the page.
        final int[] items = new int[]{
                bitmaps.getValue(), R.string.local_archive_large
        };

        return checkPagesExists(context, items, page, catalogDir);
    }


    private boolean checkPageWithVectorExists(final Context context, final int page, final Bitmaps bitmaps, final String catalogDir) {

        final int[] items = new int[]{
                bitmaps.getValue(), R.string.local_no_text_page, R.string.local_vector_format
        };

        return checkPagesExists(context, items, page, catalogDir);
    }


    /**
     * Stops at the first missing file. Each path is the directory string and the formatted name
     * joined with no separator added.
     */
    private boolean checkPagesExists(final Context context, final int[] items, final int page, final String catalogDir) {
        for (int stringId : items) {
            final Storage storage = Storage.getStorage(context);
            final String absoluteFilePath = catalogDir + context.getString(stringId, page);

            if (!storage.doesFileExists(absoluteFilePath)) {
                return false;
            }
        }

        return true;
    }
}
