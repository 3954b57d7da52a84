/*
 * Runnable that fetches the Provisional list for one customer, folder and date, then passes it to
 * the owning activity through AvailableDataCallBack. The constructor checks that the activity
 * implements that callback, so run can cast without further checks. On success filterAndSort is
 * called before provisionalsReady, both with the same list and both on the thread that runs this
 * Runnable. An IOException during the fetch instead posts work to the activity's handler that
 * reopens LibraryActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the activity.
 */
package com.velrotor.reader.model.network;

import android.content.Intent;
import android.util.Log;

import com.velrotor.reader.LibraryActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.List;

public class AvailableDataDownloader implements Runnable {

    private final static String TAG = AvailableDataDownloader.class.toString();
    private final Bias bias;

    public interface AvailableDataCallBack {
        void filterAndSort(List<Provisional> provisionals);

        void provisionalsReady(List<Provisional> provisionals, String firstEditionDate);
    }

    private final AbstractServerActivity activity;
    private final String customer;
    private final String folderId;
    private final String date;

    public AvailableDataDownloader(AbstractServerActivity activity, String customer, String folderId, String date, Bias bias) {
        super();
        this.activity = activity;
        this.customer = customer;
        this.folderId = folderId;
        this.date = date;
        this.bias = bias;
        // Checked at construction so a wrong activity fails when the downloader is created, not
        // later inside the background run.
        checkActivity();
    }

    public void run() {

        List<Provisional> fetchedProvisionals = null;
        try {
            fetchedProvisionals = Provisional.getProvisionals(activity.getApplicationContext(), customer, folderId, date, bias);
            Log.d(TAG, activity.getString(R.string.log_debug_downloaded_size,
                    fetchedProvisionals.size()));

            // A download interrupted for a newer one hands on nothing.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Cannot throw ClassCastException, because checkActivity in the constructor already
            // rejected activities lacking the interface.
            AvailableDataCallBack callback = (AvailableDataCallBack) activity;
            // Both callbacks run on this worker thread, not posted; filterAndSort gets the list
            // first and may reorder or trim it before provisionalsReady receives the same list
            // object with the requested date.
            callback.filterAndSort(fetchedProvisionals);

            callback.provisionalsReady(fetchedProvisionals, date);
        } catch (IOException e) {
            startOfflineActivity();
        }
    }

    private void startOfflineActivity() {
        String kioskSource = StringHelper.getKioskSourceLog(activity);
        Log.w(TAG, activity.getString(R.string.log_error_opening_url, kioskSource));

        // The activity switch, spinner reset and finish are posted through the activity's handler
        // rather than run on this worker thread.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                LibraryActivity.startLibraryActivity(activity, true, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.setSpinnerState(false);
                activity.finish();
            }
        });
    }

    /**
     * Method to check if the activity implements AvailableDataCallBack and
     * fail if it is not.
     */
    private void checkActivity() {
        if (!(activity instanceof AvailableDataCallBack)) {
            throw new IllegalArgumentException("Activity is not implementing " + AvailableDataCallBack.class.toString());
        }
    }

}
