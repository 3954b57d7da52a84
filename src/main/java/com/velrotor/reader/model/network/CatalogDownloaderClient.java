package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.CatalogID;

/**
 * A connection to the DownloaderService, asking about the downloads it runs.
 */
public interface CatalogDownloaderClient {

    boolean isConnected();

    /**
     * True while the download task of the catalog runs (false before it starts).
     */
    boolean isDownloaderTaskRunning(CatalogID catalogID);

    /**
     * True once the catalog's first page is ready to be shown.
     */
    boolean isCatalogReadyToDownload(CatalogID catalogID);

    /**
     * How many download tasks the service holds now.
     */
    int getRunningTasks();

    /**
     * After this the client is unconnected.
     */
    void doUnbindService();
}
