package com.velrotor.reader.listener;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.OpenProvisional;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;

import org.json.JSONException;

/**
 * Opens the newest demo issue of a customer (empty: the chosen region) the way the kiosk opens an
 * issue: read it when it is stored, else download it.
 */
public class DemoButtonClickListener implements View.OnClickListener {

    private static final String TAG = DemoButtonClickListener.class.toString();

    private final AbstractServerActivity activity;
    private final String customer;

    public DemoButtonClickListener(AbstractServerActivity activity, String customer) {
        this.activity = activity;
        this.customer = customer;
    }

    @Override
    public void onClick(View view) {
        // Shown before the work, which runs on a new thread so the UI thread is not blocked by the
        // network.
        activity.setSpinnerState(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();
                // 0 means no toast.
                int message = 0;
                try {
                    // Without a customer, getNewestDemo tells the user itself and returns null.
                    Provisional provisional = DownloadUtilities.getNewestDemo(context, activity.getHandler(), customer);
                    if (provisional != null && activity instanceof ImageContainerParent) {
                        // The kiosk opens it as a tapped issue, so its own callback answers the dialogs.
                        activity.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Back on the handler's thread, where views may be touched.
                                activity.setSpinnerState(false);
                                ((ImageContainerParent) activity).onItemClick(provisional);
                            }
                        });
                        return;
                    }
                    // run() is called directly, so OpenProvisional works on this worker thread.
                    if (provisional != null) {
                        // The activity answers the dialogs OpenProvisional may show.
                        new OpenProvisional(activity, activity instanceof OpenProvisional.OpenProvisionalCallback
                                ? (OpenProvisional.OpenProvisionalCallback) activity : null, provisional).run();
                        return;
                    }
                } catch (IOException | JSONException e) {
                    Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
                    // An IOException is taken as no network, a JSONException as a bad server
                    // answer.
                    message = e instanceof IOException ? R.string.no_network : R.string.error_downloading;
                }
                // A final copy for the runnable; when getNewestDemo returned null without an
                // error, 0 only hides the spinner.
                final int messageId = message;
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.setSpinnerState(false);
                        if (messageId != 0) {
                            Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
