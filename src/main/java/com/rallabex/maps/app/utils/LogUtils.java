/*
 * Writes developer log lines to the daily log file through CustomLogger, but only in builds with
 * DEVELOPER_MODE set; in other builds it does nothing.
 */
package com.rallabex.maps.app.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.rallabex.mapson.app.BuildConfig;

public class LogUtils {

    public static void i(Context context, String tag, String msg) {
        if (BuildConfig.DEVELOPER_MODE) {
            // Each call starts its own AsyncTask, so the file write runs on a background thread
            // rather than the caller's thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    CustomLogger.log(context, tag, msg);
                    return null;
                }
            }.execute();
        }
    }
}
