/*
 * Holds one process-wide ContentResolver in a static field. init must run before getInstance,
 * which throws a RuntimeException until a resolver is set. A later init replaces the stored
 * resolver.
 */
package com.rallabex.maps.app;

import android.content.ContentResolver;

public class AppContentResolver {
    private static ContentResolver mContentResolver;

    public static ContentResolver getInstance() {
        if (mContentResolver == null) {
            throw new RuntimeException("AppContentResolver not initialized");
        }
        return mContentResolver;
    }

    public static void init(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }
}
