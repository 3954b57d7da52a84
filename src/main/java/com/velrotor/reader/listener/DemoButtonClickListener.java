package com.velrotor.reader.listener;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.OpenProvisional;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONException;

/**
 * Opens the newest demo issue of a customer, the same way the kiosk opens an issue: read it when
 * it is stored, else download it. An empty customer means the chosen region.
 */
public class DemoButtonClickListener implements View.OnClickListener {

    private static final String TAG = DemoButtonClickListener.class.toString();

    private final SoftReference<AbstractServerActivity> activitySoftReference;
    private final String customer;

    public DemoButtonClickListener(AbstractServerActivity activity, String customer) {
        activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
        this.customer = customer;
    }

    @Override
    public void onClick(View view) {
        final AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            activity.setSpinnerState(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Context context = activity.getApplicationContext();
                    try {
                        // Without a customer, getNewestDemo itself tells the user and returns null.
                        Provisional provisional = DownloadUtilities.getNewestDemo(context, activity.getHandler(), customer);
                        if (provisional != null) {
                            // The activity answers the dialogs OpenProvisional may show, so it is
                            // the callback when it can be.
                            OpenProvisional.OpenProvisionalCallback callback = activity instanceof OpenProvisional.OpenProvisionalCallback
                                    ? (OpenProvisional.OpenProvisionalCallback) activity : null;
                            new OpenProvisional(activity, callback, provisional).run();
                        } else {
                            showResult(activity, 0);
                        }
                    } catch (IOException e) {
                        Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
                        showResult(activity, R.string.no_network);
                    } catch (JSONException e) {
                        Log.e(TAG, context.getString(R.string.log_error_parsing_json), e);
                        showResult(activity, R.string.error_downloading);
                    }
                }
            }).start();
        }
    }

    /**
     * Stops the spinner and shows the message, if any (0 for none).
     */
    private static void showResult(final AbstractServerActivity activity, final int messageId) {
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
}
