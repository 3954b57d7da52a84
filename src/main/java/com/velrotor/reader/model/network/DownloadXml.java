/*
 * Downloads a catalog's content XML, parses it, and stores the catalog together with its articles,
 * sections, categories, enrichments and hit zones in the database. parseAndInsert creates an empty
 * lock file in app-private storage, runs the download, parse and store steps, and deletes the lock
 * file in a finally block even when they fail. When no catalog is stored yet, a new container row
 * is inserted and its ID replaces databaseId before the parsed catalog is saved. run wraps
 * parseAndInsert for use on a thread, logging an IOException instead of throwing it.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.CatalogContentParser;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadXml implements Runnable {

    private static final String TAG = DownloadXml.class.toString();

    private final Context context;
    private final String customer;
    private final int catalog;
    private final String lockFileName;
    private final int oldVersion;
    /**
     * Not final because cleanCatalogIdContent replaces it with the ID of a newly inserted
     * container.
     */
    private long databaseId;

    public DownloadXml(Context context, String customer, int catalog, String lockFileName,
                       long databaseId, int oldVersion) {
        this.context = context;
        this.customer = customer;
        this.catalog = catalog;
        this.lockFileName = lockFileName;
        this.databaseId = databaseId;
        this.oldVersion = oldVersion;
    }

    private CatalogID downloadXML() throws IOException {
        return storeNewContent(parseCatalog());
    }

    private CatalogContentParser parseCatalog() throws IOException {
        // The unique ID may be absent; a null value is formatted into the content URL as the text
        // "null".
        String udid = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
                .getString("preference_unique_id", null);
        String xmlURL = context.getString(R.string.url_content, customer, catalog, udid);

        if (context.getResources().getBoolean(R.bool.debug)) {
            Log.d(TAG, context.getString(R.string.log_debug_content_url, xmlURL));
        }

        return new CatalogContentParser(URLHelper.getInputStream(xmlURL), context);
    }


    private CatalogID storeNewContent(CatalogContentParser catalogContentParser) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);

        CatalogID parsedCatalogID = catalogContentParser.getCatalogID();
        if (oldVersion == -1) {
            /*
             * No earlier version. Mark the catalog for information update.
             */
            parsedCatalogID.setPartialContent(AbstractCatalogData.PartialContent.Bookmarks);
        }
        // Must run before setDatabaseID, because it may assign a fresh databaseId for a new
        // container.
        cleanCatalogIdContent(databaseHelper, parsedCatalogID);
        parsedCatalogID.setDatabaseID(databaseId);
        // Saved only after the database ID is set, so the update targets the existing or newly
        // inserted row.
        databaseHelper.updateCatalog(parsedCatalogID);
        databaseHelper.insertParsedDataIntoDatabase(catalogContentParser.getArticles(),
                catalogContentParser.getSections(), catalogContentParser.getCategories(),
                catalogContentParser.getEnrichments(), catalogContentParser.getHitZones());

        return parsedCatalogID;
    }

    /**
     * If there is no previous content stored then insert a new from container
     * (may be partial during download). If there is previous content for
     * the catalog and the new version is higher remove the old data.
     */
    private void cleanCatalogIdContent(DatabaseHelper databaseHelper, CatalogID parsedCatalogID) {
        CatalogID storedCatalogID = databaseHelper.getCatalog(customer, catalog);
        // No stored catalog for this customer and number: a container row is inserted and its ID
        // kept for the store step.
        if (storedCatalogID == null) {
            databaseId = databaseHelper.insertContainer(parsedCatalogID);
        } else if (oldVersion < parsedCatalogID.getVersion()) {
            // Old content is deleted only when the parsed version is newer. For example,
            // oldVersion 3 and parsed version 4 deletes the old content, while equal versions keep
            // it.
            databaseHelper.deleteCatalogContent(storedCatalogID);
        } // Otherwise already a complete set of the newest version in database
    }

    private void createLockFile() {
        try {
            // Creates or truncates an empty file and closes it at once. A failure is only logged,
            // and the download still goes ahead.
            FileOutputStream fos = context.openFileOutput(lockFileName, Context.MODE_PRIVATE);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, context.getString(R.string.log_debug_creating_lock_file, lockFileName));
        } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_warn_closing_stream));
        }
    }

    public void parseAndInsert() throws IOException {
        try {
            createLockFile();
            downloadXML();
        } finally {
            // Runs even when the download fails; deleteFile returns false when the lock file could
            // not be created.
            boolean success = context.deleteFile(lockFileName);
            Log.d(TAG, context.getString(R.string.log_debug_deleting_lock_file, success));
        }
    }

    @Override
    public void run() {
        try {
            parseAndInsert();
        } catch (IOException e) {
            Log.w(TAG, context.getString(R.string.log_error_downloading_content));
        }
    }
}
