/*
 * A broadcast receiver that, on each broadcast it receives, asks NetworkUtils for the current
 * connectivity status, keeps it and passes it to an optional listener.
 */
package com.rallabex.maps.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallabex.utils.NetworkUtils;

public class LocalNetworkChangeReceiver extends BroadcastReceiver {
    private final OnNetworkStatusChangedListener mOnNetworkStatusChangedListener;
    /**
     * Zero until the first broadcast arrives.
     */
    private int mNetworkStatus;

    public static interface OnNetworkStatusChangedListener {
        public void onStatusChanged(int newStatus);
    }

    public LocalNetworkChangeReceiver(OnNetworkStatusChangedListener listener) {
        mOnNetworkStatusChangedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mNetworkStatus = NetworkUtils.getConnectivityStatus(context);
        if (mOnNetworkStatusChangedListener != null) {
            mOnNetworkStatusChangedListener.onStatusChanged(mNetworkStatus);
        }
    }

    public static boolean isConnectedToWifi(int status) {
        // Takes a status value as passed to onStatusChanged or returned by getLastStatus.
        return status == NetworkUtils.TYPE_WIFI;
    }

    public int getLastStatus() {
        return mNetworkStatus;
    }

}
