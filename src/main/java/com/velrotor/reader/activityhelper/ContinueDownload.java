/*
 * Runs a download start for one catalog ID if its activity is still reachable. It asks the
 * download client how many tasks are running and either posts a long toast saying the limit is
 * reached or starts the download service. The activity is held softly, so a pending task does not
 * by itself keep it from being reclaimed.
 */
package com.velrotor.reader.activityhelper;

import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.CatalogID;
import com.velrotor.reader.model.network.Client;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class ContinueDownload implements Runnable {
    private final SoftReference<AbstractServerActivity> activitySoftReference;
    private final CatalogID catalogID;

    public ContinueDownload(final AbstractServerActivity activity, final CatalogID catalogID) {
        activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
        this.catalogID = catalogID;
    }

    @Override
    public void run() {
        AbstractServerActivity activity = activitySoftReference.get();
        // Nothing happens if the activity has already been reclaimed.
        if (activity != null) {
            int longWaitTime = activity.getResources().getInteger(R.integer.long_wait_time);
            int numberOfActiveDownloads = activity.getResources().getInteger(R.integer.number_of_active_downloads);
            Client client = Client.connectToClient(activity, longWaitTime);
            // A null client skips the limit check and the download starts anyway; with a limit of
            // 3, a client reporting 3 running tasks blocks the start, and 2 lets it through.
            if (client != null && client.getRunningTasks() >= numberOfActiveDownloads) {
                String message = activity.getString(R.string.max_downloads_already_running, numberOfActiveDownloads);
                // The toast goes through the activity's handler, so it is shown on that handler's
                // thread and not on the thread calling run.
                activity.getHandler().post(new UIHelper.DisplayToast(activity, message, Toast.LENGTH_LONG));
            } else {
                try {
                    DownloadUtilities.startDownloadService(activity, catalogID);
                } catch (IOException e) {
                    // A failed start is only logged; the user sees no message for it.
                    Log.w(LibraryActivity.TAG, activity.getString(R.string.log_error_downloading_content), e);
                }
            }
        }
    }

}
