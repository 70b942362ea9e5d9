/*
 * Reduces the active network to a small code: wifi, mobile, or 0 when there is no usable
 * connection.
 */
package com.rallabex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * These are the app's own codes. ConnectivityManager uses 0 for mobile, and 0 means no
     * connection here.
     */
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * TYPE_WIFI or TYPE_MOBILE for a connected active network, otherwise 0.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none. Connected types other than
        // wifi and mobile, such as ethernet, also give 0.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return 0;
    }
}
