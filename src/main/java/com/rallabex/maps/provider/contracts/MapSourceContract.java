/*
 * Defines the provider authority and the base URI that the other contracts build on. It also
 * defines URIs, match paths, selections and column names for map sources and for the tile server
 * URLs that belong to each source. Helper methods nest URIs: a source ID, then its URL list, then
 * a single URL ID. The PROPERTY_ strings are text labels, distinct from the column names.
 */
package com.rallabex.maps.provider.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

public class MapSourceContract {

    public static final String PROPERTY_MAP_NAME = "Map name";
    public static final String PROPERTY_CACHE_PATH = "Cache path";
    public static final String PROPERTY_FUNCTION = "Map function";
    public static final String PROPERTY_SERVER_URL = "URL";
    public static final String PROPERTY_SERVER_ID = "Map ID";

    public static final String AUTHORITY = "com.coderminus.maps.provider";
    public static final String MAP_SOURCES = "maps";
    public static final String MAP_SOURCE_URLS = "urls";
    /**
     * Root content URI for the authority; DownloadQueueContract, TilesCacheContract,
     * TracksContract and ConfigurationContract all derive their URIs from it.
     */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri MAP_SOURCES_URI = Uri.withAppendedPath(BASE_URI, MAP_SOURCES);

    /**
     * Uses map_id from TileServersColumns, so it filters URL rows by their owning map source.
     */
    public static final String WHERE_MAP_ID = TileServersColumns.MAP_ID + "=?";
    public static final String WHERE_ID = BaseColumns._ID + "=?";
    /**
     * Expands to "map_id=? AND _id=?", so the arguments must come as map source ID, then URL row
     * ID.
     */
    public static final String WHERE_MAP_ID_AND_URL_ID = WHERE_MAP_ID + " AND " + WHERE_ID;

    public static final String MAP_SOURCE_LIST_MATCH_PATH = MAP_SOURCES;

    /**
     * In these match paths '#' stands for a numeric segment: "maps/#" is one source, "maps/#/urls"
     * is its URL list and "maps/#/urls/#" is one URL.
     */
    public static final String MAP_SOURCE_URL_LIST_MATCH_PATH =
            MAP_SOURCES + "/#/" + MAP_SOURCE_URLS;
    public static final String MAP_SOURCE_MATCH_PATH =
            MAP_SOURCES + "/#";
    public static final String MAP_SOURCE_URL_MATCH_PATH =
            MAP_SOURCES + "/#/" + MAP_SOURCE_URLS + "/#";


    public static Uri getUrlListUri(long mapSourceId)
    {
        return Uri.withAppendedPath(MAP_SOURCES_URI, Long.toString(mapSourceId) + "/" + MAP_SOURCE_URLS);
    }

    public static Uri getUrlUri(long mapSourceId, long urlId)
    {
        // Builds on getUrlListUri, so getUrlUri(7, 2) yields base/maps/7/urls/2.
        return Uri.withAppendedPath(getUrlListUri(mapSourceId), Long.toString(urlId));
    }

    public static Uri getMapSourceUri(long mapSourceId)
    {
        return Uri.withAppendedPath(MAP_SOURCES_URI, Long.toString(mapSourceId));
    }

    /**
     * Columns of a map source row; the private constructor stops instantiation.
     */
    public static final class MapsColumns implements BaseColumns {
        private MapsColumns() {}

        public static final String CACHER = "cacher";
        public static final String FUNCTION = "function";
        public static final String IS_CACHING_ENABLED = "is_caching_enabled";
        public static final String TITLE = "title";
        public static final String USER_AGENT = "user_agent";
        public static final String CACHE_PATH = "cache";

    }

    /**
     * Columns of a tile server URL row; map_id holds the owning map source's ID, which
     * WHERE_MAP_ID filters on.
     */
    public static final class TileServersColumns implements BaseColumns {
        private TileServersColumns() {}

        public static final String MAP_ID = "map_id";
        public static final String URL = "url";

    }

}
