package com.velrotor.reader.model.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the catalog downloads: one DownloadCatalogTask per catalog, keyed by the catalog's
 * database id. Started with the catalog to download (startDownloadService); a Client binds to it
 * to follow the downloads.
 */
public class DownloaderService extends Service {

    private static final String TAG = DownloaderService.class.toString();

    private static final String EXTRA_VERSION = "com.velrotor.reader.download.version";
    private static final String EXTRA_AUTHENTICATE = "com.velrotor.reader.download.authenticate";

    /**
     * The running tasks and their catalogs, and the ids of ended tasks whose first page could be
     * shown; static, so one set whichever instance a client is bound to.
     */
    private static final Map<Long, DownloadCatalogTask> tasks = new HashMap<Long, DownloadCatalogTask>();
    /**
     * Same keys as tasks; an entry is added and removed together with its task.
     */
    private static final Map<Long, CatalogID> catalogs = new HashMap<Long, CatalogID>();
    /**
     * All three collections are guarded by the tasks lock.
     */
    private static final Set<Long> finishedWithFirstPage = new HashSet<Long>();

    private final IBinder binder = new LocalBinder();

    /**
     * Starts the download of a stored catalog's missing pages (and content XML with page 1);
     * oldVersion is the stored content's version. The file names follow Screen.getImageID, so
     * displayMetrics is not needed.
     */
    public static void startDownloadService(Context context, CatalogID catalogID, int oldVersion,
                                            DisplayMetrics displayMetrics,
                                            AuthenticateParser authenticateParser) {
        // A new start clears an earlier finished state, so clients do not report the new download
        // ready before it is.
        synchronized (tasks) {
            finishedWithFirstPage.remove(catalogID.getDatabaseID());
        }
        Intent intent = new Intent(context, DownloaderService.class);
        intent.putExtra(Keys.CATALOG, catalogID);
        intent.putExtra(EXTRA_VERSION, oldVersion);
        intent.putExtra(EXTRA_AUTHENTICATE, authenticateParser);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a catalog or authenticate answer, starts no task.
        CatalogID catalogID = intent == null ? null : (CatalogID) intent.getSerializableExtra(Keys.CATALOG);
        AuthenticateParser authenticateParser = catalogID == null ? null
                : (AuthenticateParser) intent.getSerializableExtra(EXTRA_AUTHENTICATE);
        DownloadCatalogTask task = null;
        synchronized (tasks) {
            long id = catalogID == null ? -1 : catalogID.getDatabaseID();
            // A catalog already downloading is not started twice; this request's version and
            // answer are dropped.
            if (authenticateParser != null && !tasks.containsKey(id)) {
                task = new DownloadCatalogTask(this, Screen.getImageID(getResources()), authenticateParser,
                        intent.getIntExtra(EXTRA_VERSION, -1), new Handler(Looper.getMainLooper()));
                tasks.put(id, task);
                catalogs.put(id, catalogID);
                finishedWithFirstPage.remove(id);
            }
            // A start that added nothing, with no task running, stops the service again;
            // stopSelf(startId) leaves it running if a later start has arrived.
            if (tasks.isEmpty()) {
                stopSelf(startId);
            }
        }
        // Started after leaving the lock, since the task reaches back into the service through
        // removeTask.
        if (task != null) {
            Compatibility.get().startTask(task, catalogID);
        }
        // The system does not restart the service after killing it; the static maps would be empty
        // then anyway.
        return START_NOT_STICKY;
    }

    /**
     * Drops the catalog's task (called by the task when it ends); stops when no task is left.
     */
    public void removeTask(long id) {
        synchronized (tasks) {
            // An id with no task records nothing; only the stop check runs.
            DownloadCatalogTask task = tasks.remove(id);
            CatalogID catalogID = catalogs.remove(id);
            // The first page counts as ready when the task reached it or its file already exists.
            // catalogID is non-null whenever task is, as both are put together.
            if (task != null && (task.isReadyToShowPage()
                    || catalogID.checkPageExists(getApplicationContext(), 1, Screen.getImageID(getResources())))) {
                finishedWithFirstPage.add(id);
            }
            if (tasks.isEmpty()) {
                stopSelf();
            }
        }
    }

    public DownloadCatalogTask getTask(long id) {
        synchronized (tasks) {
            return tasks.get(id);
        }
    }

    /**
     * True when the catalog's task ended since its start with its first page ready.
     */
    public boolean isFinishedWithFirstPage(long id) {
        synchronized (tasks) {
            return finishedWithFirstPage.contains(id);
        }
    }

    public int getNumberOfTasks() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Same-process binding: the client receives the service object itself.
     */
    public class LocalBinder extends Binder {
        public DownloaderService getService() {
            return DownloaderService.this;
        }
    }

    /**
     * Downloads a provisional off the main thread, waiting for its first page, then opens it when
     * asked to. On failure the server's message (if any) is shown.
     */
    public static class StartDownloadService implements Runnable {

        private final AbstractServerActivity activity;
        private final Provisional provisional;
        private final int startPage;
        private final boolean forceDownload;
        private final boolean openOnSuccess;

        public StartDownloadService(AbstractServerActivity activity, Provisional provisional,
                                    boolean billingSupported, int startPage,
                                    boolean forceDownload, boolean openOnSuccess) {
            this.activity = activity;
            this.provisional = provisional;
            this.startPage = startPage;
            this.forceDownload = forceDownload;
            this.openOnSuccess = openOnSuccess;
        }

        @Override
        public void run() {
            final StringBuilder message = new StringBuilder();
            boolean success = false;
            try {
                // Blocks, so run this off the main thread; message collects the server's text on
                // failure.
                success = DownloadUtilities.startDownloadService(activity, provisional, message, forceDownload);
            } catch (IOException e) {
                Log.e(TAG, activity.getString(R.string.log_error_downloading_content), e);
            }
            // Both a failure and a success without opening end with the spinner off; the toast
            // appears only on failure with a message.
            if (success && openOnSuccess) {
                activity.getHandler().post(new SpreadActivity.StartSpreadActivity(activity, provisional, null, startPage));
            } else {
                final boolean failed = !success;
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (failed && message.length() > 0) {
                            Toast.makeText(activity, message.toString(), Toast.LENGTH_LONG).show();
                        }
                        activity.setSpinnerState(false);
                    }
                });
            }
        }
    }
}
