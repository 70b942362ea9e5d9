/*
 * Names the content URI, table and columns for an app settings store whose table holds two integer
 * flags, download-on-mobile and metric units, next to the _id column.
 */
package com.rallabex.maps.provider.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

public class ConfigurationContract {

    public static final String MATCH_PATH = "configuration";

    /**
     * Resolves to the provider's base URI followed by "/configuration".
     */
    public static final Uri CONFIGURATION_URI =
            Uri.parse(MapSourceContract.BASE_URI.toString() + "/" + MATCH_PATH);


    public static final String CONFIGURATION = "configuration";

    public static final String TABLE_NAME = "app_configuration";

    public static final String WHERE = "where " + BaseColumns._ID + "=0";


    /**
     * Column names for the settings table; _id comes from BaseColumns.
     */
    public static final class Columns implements BaseColumns {

        public static final String IS_DOWNLOAD_ON_MOBILE = "is_download_on_mobile";

        public static final String IS_METRIC_UNITS = "is_metric_units";

    }

}
