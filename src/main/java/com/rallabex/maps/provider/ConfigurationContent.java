/*
 * Reads and writes app settings through the configuration URI, using the supplied ContentResolver.
 * Each getter runs a fresh query and reads only the first row.
 */
package com.rallabex.maps.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.rallabex.maps.provider.contracts.ConfigurationContract;
import com.rallabex.maps.provider.cursors.ConfigurationCursor;

public class ConfigurationContent {

    private final ContentResolver mContentResolver;

    public ConfigurationContent(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Returns false when there is no row. The cursor is closed either way.
     */
    public boolean isDownloadOnMobile() {
        Cursor cursor = mContentResolver.query(ConfigurationContract.CONFIGURATION_URI, null, null, null, null);
        ConfigurationCursor configurationCursor = new ConfigurationCursor(cursor);

        boolean isDownloadOnMobile = false;

        if (configurationCursor.moveToFirst()) {
            isDownloadOnMobile = configurationCursor.isDownloadOnMobile();
        }
        configurationCursor.close();

        return isDownloadOnMobile;
    }

    /**
     * No selection is given, so the provider behind the URI decides which rows change. The key is
     * passed as a literal column name.
     */
    public void setDownloadOnMobile(boolean isDownloadOnMobile) {
        ContentValues values = new ContentValues();
        values.put("is_download_on_mobile", isDownloadOnMobile);

        mContentResolver.update(ConfigurationContract.CONFIGURATION_URI, values, null, null);
    }

    /**
     * Same pattern as isDownloadOnMobile: returns false when the query yields no row, and closes
     * the cursor before returning.
     */
    public boolean isMetricUnits() {
        Cursor cursor = mContentResolver.query(ConfigurationContract.CONFIGURATION_URI, null, null, null, null);
        ConfigurationCursor configurationCursor = new ConfigurationCursor(cursor);

        boolean isMetricUnits = false;

        if (configurationCursor.moveToFirst()) {
            isMetricUnits = configurationCursor.isMetricUnits();
        }
        configurationCursor.close();

        return isMetricUnits;
    }

    public void setUseMetricUnits(boolean useMetricUnits) {
        ContentValues values = new ContentValues();
        values.put("is_metric_units", useMetricUnits);

        mContentResolver.update(ConfigurationContract.CONFIGURATION_URI, values, null, null);
    }
}
