/*
 * AsyncTask that downloads the page files of one catalog into local storage while keeping an
 * ongoing progress notification up to date. doInBackground finds the first page not yet stored; if
 * that is page 1 it fetches page 1 and the catalog XML together before anything else, then loops
 * over the remaining pages through downloadPageFiles. Failures set volatile flags (networksError,
 * noSpace) that onPostExecute reads to choose an error toast or a completion notification. Other
 * threads can poll isRunning, getProgress and isReadyToShowPage while it runs, and the
 * DownloaderService is told to drop the task when it finishes or is cancelled.
 */
package com.velrotor.reader.model.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.ThreadUtilities;
import com.velrotor.reader.utilities.storage.OnlineStorage;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Async task to take care of handle downloading the new rendition.
 * The steps involved are:
 * First calculate the next set of files we need to download.
 * If that is the first rendition we will make a priority-download
 * of that rendition at once. Thus it will block, but we basically
 * don't show the user anything meaningful before this.
 * <p/>
 * After that we download every page and update the notification.
 */
public class DownloadCatalogTask extends AsyncTask<CatalogID, Integer, Integer> {

    private static final String TAG = DownloadCatalogTask.class.toString();

    private final Context context;
    private final DownloaderService service;
    /**
     * String resource IDs of local file name formats, index-aligned with remoteURLs: entry i of
     * one names where entry i of the other is stored.
     */
    private int[] localURLs;
    /**
     * URL format templates that take the page number; an empty entry means that kind of file is
     * skipped for every page.
     */
    private String[] remoteURLs;
    private Bitmaps thumbnail;
    private Storage storage;
    private Notification notification;
    private NotificationManager notificationManager;
    private final String authenticateReason;
    private final Handler handler;
    private CatalogID catalogID;
    /**
     * Total catalog size in bytes; the notification's progress bar and the byte progress values
     * use the same unit.
     */
    private int bytes;
    private float megaBytes;
    private int progress = 0;
    private int oldVersion;
    /**
     * The flags are volatile because they are written on the AsyncTask worker or the page-1 thread
     * and read from other threads.
     */
    private volatile boolean isRunning = false;
    private volatile boolean networksError = false;
    private volatile boolean noSpace = false;
    private volatile boolean isReadyToShowPage = false;

    public DownloadCatalogTask(DownloaderService service, Bitmaps thumbnail,
                               AuthenticateParser authenticateParser, int oldVersion,
                               Handler handler) {
        this.context = service.getApplicationContext();
        this.service = service;
        this.oldVersion = oldVersion;
        this.handler = handler;

        storage = Storage.getStorage(context);
        initialize(oldVersion, thumbnail);
        authenticateReason = authenticateParser.getReason();
        // Order is vector, backdrop, teaser, archive, matching the four slots of localURLs built
        // in initialize.
        remoteURLs = new String[]{authenticateParser.getVector(),
                authenticateParser.getBackdrop(), authenticateParser.getTeaser(),
                authenticateParser.getArchive()};
    }

    private void initialize(int oldVersion, Bitmaps thumbnail) {
        this.thumbnail = thumbnail;
        this.oldVersion = oldVersion;

        storage = Storage.getStorage(context);
        // The third slot comes from the thumbnail passed in, so the local name of that file
        // depends on the Bitmaps value chosen by the caller.
        localURLs = new int[]{R.string.local_vector_format,
                R.string.local_no_text_page, thumbnail.getValue(),
                R.string.local_archive_large};

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
    }

    @Override
    protected Integer doInBackground(CatalogID... catalogIDs) {
        isRunning = true;
        final int bytesInMegabyte = context.getResources().getInteger(R.integer.bytes_in_megabyte);

        catalogID = catalogIDs[0];
        // A result of -1 means every page is already stored; returning it skips the notification
        // entirely, and onPostExecute then posts no completion notice.
        int firstPageToDownload = catalogID.calculateFirstNonDownloadedSetOfFiles(context, thumbnail);
        if (firstPageToDownload == -1) {
            return firstPageToDownload;
        }

        int pages = catalogID.getPages();

        bytes = catalogID.getBytes();
        megaBytes = ((float) bytes / (float) bytesInMegabyte);
        // Progress is estimated as whole pages times an integer average page size, and pages must
        // be positive. Example: 10,000,000 bytes over 40 pages gives 250,000 per page, so starting
        // at page 5 shows 1,250,000 bytes.
        int bytesPerPage = bytes / pages;
        int startProgress = bytesPerPage * firstPageToDownload;
        progress = startProgress;

        notification.icon = R.drawable.icon;
        notification.when = System.currentTimeMillis();
        notification.tickerText = context.getString(R.string.downloading_catalog, context.getString(R.string.app_name));

        setupNotification(catalogID);
        updateNotification(catalogID, startProgress);
        // The catalog's database ID, cast to int, is the notification ID, so every later update
        // and the final cancel address the same notification.
        notificationManager.notify((int) catalogID.getDatabaseID(), notification);

        // Download first page because we might need it to view
        if (firstPageToDownload == 1) {
            try {
                prepareCatalogForShowing();
                firstPageToDownload++;
            } catch (IOException e) {
                networksError = true;
                return 0;
            }
        }
        // Set on both paths, also when page 1 was not fetched in this run.
        isReadyToShowPage = true;
        startProgress = bytesPerPage * firstPageToDownload;
        updateNotification(catalogID, startProgress);
        notificationManager.notify((int) catalogID.getDatabaseID(), notification);

        // With unwritable storage the remaining pages are not attempted and 0 is returned.
        if (storage.isStorageWritable()) {
            // Download rest of the pages
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
            // Re-read from the database because the XML import in prepareCatalogForShowing may
            // have rewritten the stored catalog row, and later notifications use this object.
            catalogID = databaseHelper.getCatalog(catalogID.getCustomer(), catalogID.getCatalog());
            // Pages are 1-based and the upper bound is inclusive.
            for (int i = firstPageToDownload; i <= pages; i++) {

                try {
                    // A file the storage refused (-1) fails the page like a write error
                    if (!downloadPageFiles(i) && !(storage instanceof OnlineStorage)) {
                        throw new IOException(context.getString(R.string.log_error_writing_data));
                    }
                } catch (IOException e) {
                    Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
                    String message = e.getMessage();
                    // Out-of-space is detected by the exception message text, which may carry an
                    // error code before it; any other IOException is treated as a network problem.
                    if (message != null && message.contains("No space left on device")) {
                        noSpace = true;
                        break;
                    } else {
                        networksError = true;
                        // Only a failed connection is waited out and retried; a server that
                        // answered with an error would answer the same again.
                        boolean connectionFailed = e instanceof SocketException || e instanceof InterruptedIOException
                                || e instanceof UnknownHostException;
                        if (connectionFailed && context.getResources().getBoolean(R.bool.download_continue_on_network_error)) {
                            // Keep trying to download the catalog
                            int errorSleepTimeMS = context.getResources().getInteger(R.integer.download_continue_on_network_error_timeout);
                            int errorRetries = context.getResources().getInteger(R.integer.download_continue_on_network_error_retries);
                            // Sleeps and rechecks connectivity until a network is found or the
                            // retries run out. Example: a 5,000 ms timeout with 3 retries waits at
                            // most about 15 seconds before giving up.
                            for (int j = 0; j < errorRetries && networksError; j++) {
                                Log.d(TAG, context.getString(R.string.log_debug_download_error_due_to_network,
                                        i, catalogID.getCatalog(), errorSleepTimeMS, j + 1, errorRetries));
                                ThreadUtilities.sleep(context, TAG, errorSleepTimeMS);
                                // Check again
                                networksError = NetworksUtility.noNetworkAvailable(context);
                            } // j < errorRetries && networksError
                            // Still no network after all retries: networksError stays true and the
                            // page loop ends.
                            if (networksError) {
                                break;
                            }
                            // Decremented so the loop increment retries the same page after the
                            // network comes back; connection retries are unlimited across pages.
                            i--; // Try same page again
                        } else { // Don't continue
                            break;
                        }
                    }
                }

                // Published after each page, successful or retried; onProgressUpdate turns it into
                // the notification on the UI thread.
                publishProgress(bytesPerPage * i);

                // Cancellation is checked once per page. Cleanup happens here because a cancelled
                // AsyncTask does not get onPostExecute.
                if (isCancelled()) {
                    notificationManager.cancel((int) catalogID.getDatabaseID());
                    service.removeTask(catalogID.getDatabaseID());
                    isRunning = false;
                    break;
                }
            }

            // Returns the number of pages that remained at the start of the loop, not the number
            // actually written; for example 40 pages starting at page 2 returns 38 even if the
            // loop broke early.
            return pages - firstPageToDownload;
        }

        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Stored so that getProgress, called from other threads, sees the latest byte estimate.
        progress = values[0];
        Log.d(TAG, context.getString(R.string.log_debug_downloaded_progress, progress, bytes));
        updateNotification(catalogID, values[0]);
        notificationManager.notify((int) catalogID.getDatabaseID(), notification);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The ongoing progress notification is removed first; any completion notification below
        // reuses the same ID.
        notificationManager.cancel((int) catalogID.getDatabaseID());
        String catalogRead = ReaderPreferenceUtilities.getPreferencesString(context, "catalog_read_key");
        if (networksError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
                }
            });
        }
        if (noSpace) {
            showToast(R.string.no_space_available);
        } else if (networksError) {
            showToast(R.string.network_error);
        } else if (!catalogID.getPayload().equals(catalogRead) && result != -1) { // -1 => it's already downloaded
            String message = context.getString(R.string.downloaded_catalog_with_name,
                    catalogID.getCustomer());
            String contentTitle = context.getString(R.string.app_name);

            final PendingIntent pendingIntent = SpreadActivity.createPendingIntent(context, catalogID, true);
            Notification notification = Compatibility.get().createNotification(context, R.drawable.icon,
                    contentTitle, message, System.currentTimeMillis(), pendingIntent);
            notificationManager.notify((int) catalogID.getDatabaseID(), notification);
        }

        // Runs on every finished path, so the service no longer tracks this task once the result
        // has been shown.
        service.removeTask(catalogID.getDatabaseID());
        isRunning = false;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isReadyToShowPage() {
        return isReadyToShowPage;
    }

    /**
     * Posted through the handler given at construction rather than shown directly.
     */
    private void showToast(final int messageResID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, messageResID, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Downloads page 1's files on a separate thread while this thread imports the catalog XML,
     * then polls until page 1 is stored. It throws IOException when that thread reported a
     * failure.
     */
    private void prepareCatalogForShowing() throws IOException {
        long time = System.currentTimeMillis();

        // Runs in parallel with the XML import below; it reports failure only through the shared
        // volatile flags.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A file the storage refused (-1) fails the page like a write error
                    if (!downloadPageFiles(1) && !(storage instanceof OnlineStorage)) {
                        throw new IOException(context.getString(R.string.log_error_writing_data));
                    }
                } catch (IOException e) {
                    Log.e(TAG, context.getString(R.string.log_error_writing_data), e);
                    networksError = true;
                    // Marking ready after a failure stops callers from waiting forever for page 1;
                    // the error ends the wait below.
                    isReadyToShowPage = true;
                }
            }
        }).start();

        // The XML download and database import run on the calling thread; its IOException
        // propagates and ends the first-page step.
        new DownloadXml(context, catalogID.getCustomer(), catalogID.getCatalog(),
                catalogID.getLockFilename(), catalogID.getDatabaseID(), oldVersion).parseAndInsert();
        // After a successful import the stored catalog is marked as Full content.
        if (catalogID.getPartialContent() != AbstractCatalogData.PartialContent.Full) {
            DatabaseHelper.getDatabaseHelper(context)
                    .updateCatalogPartialContent(catalogID, AbstractCatalogData.PartialContent.Full);
        }

        Resources resources = context.getResources();
        int timeout = resources.getInteger(R.integer.delay_medium);
        boolean debug = resources.getBoolean(R.bool.debug);

        // Blocks until page 1 is on disk; with online storage nothing is written locally, so it
        // does not wait. If the download thread failed, the download fails.
        while (!catalogID.checkPageExists(context, 1, thumbnail) && !(storage instanceof OnlineStorage)) {
            if (networksError) {
                throw new IOException(context.getString(R.string.log_error_writing_data));
            }
            // Polls at the delay_medium interval until the page-1 files appear or the download
            // thread sets networksError.
            ThreadUtilities.sleep(context, TAG, debug, timeout);
        }

        AnalyticsUtilities.getTracker().trackDownload(catalogID, authenticateReason);

        // Set only after page 1 is stored and the import is done, so pollers can open the catalog.
        isReadyToShowPage = true;

        Log.d(TAG, "Downloaded first page time " + (System.currentTimeMillis() - time));
    }

    /**
     * Writes every non-empty remote file of one page to its local location and returns whether all
     * writes succeeded. It always returns false for OnlineStorage, and callers ignore false in
     * that case.
     */
    private boolean downloadPageFiles(int page) throws IOException {
        boolean downloadOK = false;

        // Nothing is downloaded when the storage is online
        if (storage instanceof OnlineStorage) {
            return downloadOK;
        } else {
            downloadOK = true;
            for (int i = 0; i < remoteURLs.length; i++) {
                String file = catalogID.getLocalFileLocation(context, Bitmaps.getBitmap(localURLs[i]), page);
                if (StringHelper.isStringNonEmpty(remoteURLs[i])) {
                    // The template receives the page number as its format argument, so one
                    // template serves every page.
                    String url = String.format(remoteURLs[i], page);

                    if (downloadOK) {
                        // Once a write returns -1, downloadOK stays false and the remaining files
                        // of the page are not fetched at all. An IOException from opening the URL
                        // propagates to the caller.
                        if (storage.writeFile(URLHelper.getInputStream(url), file) != -1) {
                            downloadOK = true;
                        } else {
                            downloadOK = false;
                        }
                    }
                }
            }
        }
        return downloadOK;
    }

    private void setupNotification(CatalogID catalogID) {
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed during the download, and
        // FLAG_ONLY_ALERT_ONCE lets repeated updates avoid alerting again.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        notification.contentIntent = SpreadActivity.createPendingIntent(context, catalogID, true);
        notification.contentView = new RemoteViews(context.getPackageName(),
                R.layout.notification_download_progress);
        notification.contentView.setImageViewResource(R.id.status_icon,
                android.R.drawable.ic_menu_save);
        notification.contentView.setTextViewText(R.id.status_text,
                context.getString(R.string.downloading_prepare, getCatalogString(catalogID)));
        // The progress bar maximum is the catalog size in bytes, matching the byte-based values
        // passed to updateNotification.
        notification.contentView.setProgressBar(R.id.status_progress, catalogID.getBytes(), 0, false);
    }

    private String getCatalogString(CatalogID catalogID) {
        // Shows the app name and the catalog's published date, converted from YYYYMMDD into the
        // library date pattern for the configured locale.
        return context.getString(R.string.app_name) + " - "
                + DateHelper.convertYYYYMMDD2Format(catalogID.getPublished(),
                context.getString(R.string.library_date),
                context.getString(R.string.custom_locale));
    }

    private void updateNotification(CatalogID catalogID, int progress) {
        final int bytesInMegabyte = context.getResources().getInteger(R.integer.bytes_in_megabyte);
        // Converts bytes to megabytes for the text. Example: with 1,048,576 bytes per megabyte,
        // 1,250,000 bytes shows as about 1.19 MB.
        float progressMB = ((float) progress / (float) bytesInMegabyte);
        notification.contentIntent = SpreadActivity.createPendingIntent(context, catalogID, true);
        notification.contentView.setTextViewText(R.id.status_text,
                context.getString(R.string.downloading_catalog_progress,
                        getCatalogString(catalogID), progressMB, megaBytes));
        notification.contentView.setProgressBar(R.id.status_progress, catalogID.getBytes(),
                progress, false);
    }
}
