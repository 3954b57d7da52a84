package com.velrotor.reader.billing.utilities;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the in-app billing service check: no billing service is available to this app,
 * so the check always answers that billing is not supported.
 */
public class CheckBillingSupported implements Runnable {

    private static final String TAG = CheckBillingSupported.class.toString();

    private final BillingSupportedCallback callback;

    /**
     * The context is not kept because the check does not use it.
     */
    public CheckBillingSupported(Context context, BillingSupportedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.d(TAG, "Billing is not supported");
        // A null callback is allowed, and the check then only logs.
        if (callback != null) {
            callback.setBillingSupported(false);
        }
    }
}
