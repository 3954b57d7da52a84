/*
 * Reports whether the device has a connected active network and of which type, read from
 * ConnectivityManager's active NetworkInfo; both availability checks rest on getConnectionType's
 * -1.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's active network.
 */
public final class NetworksUtility {

    private NetworksUtility() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectionType(context) != -1;
    }

    public static boolean noNetworkAvailable(Context context) {
        return !isNetworkAvailable(context);
    }

    public static int getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // -1 covers a missing connectivity service, no active network, and a network that is
        // present but not connected; otherwise the result is a ConnectivityManager TYPE_ constant
        // such as TYPE_WIFI.
        return (networkInfo != null && networkInfo.isConnected()) ? networkInfo.getType() : -1;
    }
}
