/*
 * Binds to the DownloaderService and answers questions about its catalog tasks by reading the
 * service's task maps through the local binder. connectToClient starts the bind and, off the main
 * thread, blocks on a one-shot latch that onServiceConnected releases. The service reference is
 * kept in a volatile field that the queries read and that a disconnect or doUnbindService clears.
 * Callers check isConnected, since the bind may still be pending when the client is returned.
 */
package com.velrotor.reader.model.network;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A binding to the DownloaderService; the client connectToClient returns may still be unconnected
 * (isConnected). Unbind with doUnbindService.
 */
public class Client implements CatalogDownloaderClient, ServiceConnection {

    private static final String TAG = Client.class.toString();

    private final Context context;
    private final CountDownLatch connectionLatch = new CountDownLatch(1);
    /**
     * Volatile because the main thread sets it in the connection callbacks while other threads
     * call the queries.
     */
    private volatile DownloaderService service;
    private volatile boolean bound = false;

    private Client(Context context) {
        this.context = context;
    }

    public static Client connectToClient(Activity activity) {
        return connectToClient(activity, activity.getResources().getInteger(R.integer.long_wait_time));
    }

    /**
     * Binds to the service, waiting waitTime ms at most for the connection, but not on the main
     * thread, which delivers it.
     */
    public static Client connectToClient(Activity activity, int waitTime) {
        Client client = new Client(activity.getApplicationContext());
        client.bound = client.context.bindService(new Intent(client.context, DownloaderService.class),
                client, Context.BIND_AUTO_CREATE);
        // The main looper delivers onServiceConnected, so waiting on it could never be released
        // and would only stall for the full waitTime; a failed bind has nothing to wait for.
        if (client.bound && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                client.connectionLatch.await(waitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; the client is then
                // returned unconnected.
                Thread.currentThread().interrupt();
            }
        }
        return client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof DownloaderService.LocalBinder) {
            service = ((DownloaderService.LocalBinder) binder).getService();
        }
        // Counted down even for a binder of another type, so a waiting caller returns at once
        // instead of at the timeout.
        connectionLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    @Override
    public boolean isDownloaderTaskRunning(CatalogID catalogID) {
        return ask(catalogID, false);
    }

    @Override
    public boolean isCatalogReadyToDownload(CatalogID catalogID) {
        return ask(catalogID, true);
    }

    /**
     * Whether the catalog's task runs (ready: has its first page ready); a task that already ended
     * with its first page ready counts as both, for callers polling less often than it lasts.
     */
    private boolean ask(CatalogID catalogID, boolean ready) {
        // Copied to a local so a disconnect that nulls the field between the check and the use
        // cannot cause a NullPointerException.
        DownloaderService downloaderService = service;
        if (downloaderService == null) {
            return false;
        }
        DownloadCatalogTask task = downloaderService.getTask(catalogID.getDatabaseID());
        if (task == null) {
            // No live task: for example, a catalog whose task ended with page 1 ready answers true
            // to both queries until startDownloadService clears that mark.
            return downloaderService.isFinishedWithFirstPage(catalogID.getDatabaseID());
        }
        return ready ? task.isReadyToShowPage() : task.isRunning();
    }

    @Override
    public int getRunningTasks() {
        DownloaderService downloaderService = service;
        return downloaderService == null ? 0 : downloaderService.getNumberOfTasks();
    }

    @Override
    public void doUnbindService() {
        if (bound) {
            // Cleared first so a second call does not unbind again.
            bound = false;
            try {
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Downloader service was not bound");
            }
        }
        service = null;
    }
}
