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
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the catalog downloads: one DownloadCatalogTask per catalog, keyed by the catalog's
 * database id. Started with the catalog to download (startDownloadService); a Client binds to it
 * to follow the downloads.
 */
public class DownloaderService extends Service {

    private static final String TAG = DownloaderService.class.toString();

    private static final String EXTRA_CATALOG = "com.velrotor.reader.download.catalog";
    private static final String EXTRA_VERSION = "com.velrotor.reader.download.version";
    private static final String EXTRA_AUTHENTICATE = "com.velrotor.reader.download.authenticate";

    /**
     * The running tasks, and for each finished one whether its first page could be shown. Android
     * keeps one instance of a service per process; these are static so the tasks stay one set
     * whichever instance a client is bound to.
     */
    private static final Map<Long, Download> tasks = new HashMap<Long, Download>();
    private static final Map<Long, Boolean> finished = new HashMap<Long, Boolean>();

    private final IBinder binder = new LocalBinder();
    private Handler handler;

    /**
     * Starts the download of a stored catalog: the pages that are not in the storage yet, and
     * the content XML when page 1 is among them. oldVersion is the version of the content the
     * database holds. The page files' names follow the screen layout (Screen.getImageID), as the
     * checks of the kiosk do; the display metrics are not needed for them.
     */
    public static void startDownloadService(Context context, CatalogID catalogID, int oldVersion,
                                            DisplayMetrics displayMetrics,
                                            AuthenticateParser authenticateParser) {
        synchronized (tasks) {
            finished.remove(catalogID.getDatabaseID());
        }
        Intent intent = new Intent(context, DownloaderService.class);
        intent.putExtra(EXTRA_CATALOG, catalogID);
        intent.putExtra(EXTRA_VERSION, oldVersion);
        intent.putExtra(EXTRA_AUTHENTICATE, authenticateParser);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_CATALOG)) {
            CatalogID catalogID = (CatalogID) intent.getSerializableExtra(EXTRA_CATALOG);
            AuthenticateParser authenticateParser = (AuthenticateParser) intent.getSerializableExtra(EXTRA_AUTHENTICATE);
            int oldVersion = intent.getIntExtra(EXTRA_VERSION, -1);
            if (catalogID != null && authenticateParser != null) {
                startTask(catalogID, oldVersion, authenticateParser);
            }
        }
        synchronized (tasks) {
            if (tasks.isEmpty()) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    private void startTask(CatalogID catalogID, int oldVersion, AuthenticateParser authenticateParser) {
        long id = catalogID.getDatabaseID();
        Bitmaps thumbnail = Screen.getImageID(getResources());
        DownloadCatalogTask task;
        synchronized (tasks) {
            if (tasks.containsKey(id)) {
                Log.d(TAG, "Already downloading " + catalogID.getPayload());
                return;
            }
            task = new DownloadCatalogTask(this, thumbnail, authenticateParser, oldVersion, handler);
            tasks.put(id, new Download(task, catalogID, thumbnail));
            finished.remove(id);
        }
        Compatibility.get().startTask(task, catalogID);
    }

    /**
     * Drops the task of the catalog with this database id (called by the task when it ends). The
     * service stops when no task is left.
     */
    public void removeTask(long id) {
        synchronized (tasks) {
            Download download = tasks.remove(id);
            if (download != null) {
                boolean firstPageReady = download.task.isReadyToShowPage()
                        || download.catalogID.checkPageExists(getApplicationContext(), 1, download.thumbnail);
                finished.put(id, firstPageReady);
            }
            if (tasks.isEmpty()) {
                stopSelf();
            }
        }
    }

    /**
     * The running task of the catalog with this database id, or null.
     */
    public DownloadCatalogTask getTask(long id) {
        synchronized (tasks) {
            Download download = tasks.get(id);
            return download == null ? null : download.task;
        }
    }

    /**
     * True when the task of the catalog ended since its download was started, with its first page
     * ready to be shown.
     */
    public boolean isFinishedWithFirstPage(long id) {
        synchronized (tasks) {
            return Boolean.TRUE.equals(finished.get(id));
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
     * Gives a client in this process the service itself.
     */
    public class LocalBinder extends Binder {
        public DownloaderService getService() {
            return DownloaderService.this;
        }
    }

    private static final class Download {
        final DownloadCatalogTask task;
        final CatalogID catalogID;
        final Bitmaps thumbnail;

        Download(DownloadCatalogTask task, CatalogID catalogID, Bitmaps thumbnail) {
            this.task = task;
            this.catalogID = catalogID;
            this.thumbnail = thumbnail;
        }
    }

    /**
     * Downloads a provisional off the main thread: authenticates it, starts its download and
     * waits for its first page; then opens it in the reader when asked to. On failure the
     * server's message (if any) is shown and the activity's spinner stops.
     */
    public static class StartDownloadService implements Runnable {

        private final AbstractServerActivity activity;
        private final Provisional provisional;
        private final boolean billingSupported;
        private final int startPage;
        private final boolean forceDownload;
        private final boolean openOnSuccess;

        public StartDownloadService(AbstractServerActivity activity, Provisional provisional,
                                    boolean billingSupported, int startPage,
                                    boolean forceDownload, boolean openOnSuccess) {
            this.activity = activity;
            this.provisional = provisional;
            this.billingSupported = billingSupported;
            this.startPage = startPage;
            this.forceDownload = forceDownload;
            this.openOnSuccess = openOnSuccess;
        }

        @Override
        public void run() {
            final StringBuilder message = new StringBuilder();
            boolean success = false;
            Log.d(TAG, "Download " + provisional.getPayload() + " (billing supported: " + billingSupported + ")");
            try {
                success = DownloadUtilities.startDownloadService(activity, provisional, message, forceDownload);
            } catch (IOException e) {
                Log.e(TAG, activity.getString(R.string.log_error_downloading_content), e);
            }

            Handler handler = activity.getHandler();
            if (success && openOnSuccess) {
                handler.post(new SpreadActivity.StartSpreadActivity(activity, provisional, null, startPage));
            } else {
                final boolean failed = !success;
                handler.post(new Runnable() {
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
