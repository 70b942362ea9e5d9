/*
 * Starts, stops and detects the TrackRecorderService; recording counts as on exactly when that
 * service is running.
 */
package com.rallabex.maps.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.rallabex.maps.service.TrackRecorderService;

public class TrackRecorder {
    private final Context mContext;
    private static final String SERVICE_NAME = "com.rallabex.maps.service.TrackRecorderService";

    public TrackRecorder(Context context) {
        mContext = context;
    }

    /**
     * start and stop use an explicit Intent; stopService ends the service however many times start
     * was called.
     */
    public void start() {
        mContext.startService(new Intent(mContext, TrackRecorderService.class));
    }

    public boolean isRecording() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service for a class name equal to SERVICE_NAME, which must stay in
        // step with TrackRecorderService's fully qualified name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SERVICE_NAME.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        mContext.stopService(new Intent(mContext, TrackRecorderService.class));
    }
}
