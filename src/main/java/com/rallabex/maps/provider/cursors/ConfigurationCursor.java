/*
 * Reads the two settings flags, download on mobile and metric units, from the current row of a
 * cursor over the configuration table, looking each column up by name.
 */
package com.rallabex.maps.provider.cursors;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.rallabex.maps.provider.contracts.ConfigurationContract;
import com.rallabex.provider.cursor.CursorWrapperBase;

public class ConfigurationCursor extends CursorWrapperBase {

    public ConfigurationCursor(@NonNull Cursor cursor) {
        super(cursor);
    }

    /**
     * The column is found by name, so the wrapped cursor's projection must include
     * is_download_on_mobile.
     */
    public boolean isDownloadOnMobile() {
        return getBoolean(getCachedColumnIndexOrThrow(
                ConfigurationContract.Columns.IS_DOWNLOAD_ON_MOBILE
        ));
    }

    public boolean isMetricUnits() {
        return getBoolean(getCachedColumnIndexOrThrow(
                ConfigurationContract.Columns.IS_METRIC_UNITS
        ));
    }

}
