/*
 * Builds the URIs, match paths and column names for a queue of tiles waiting to be downloaded,
 * keyed by tile key and server ID. All URIs hang under the provider's base URI, and the selections
 * use the same two column names.
 */
package com.rallabex.maps.provider.contracts;

import android.net.Uri;

public class DownloadQueueContract {

    private static final String COUNT = "count";
    private static final String QUEUE = "queue";

    public static final String QUEUE_MATCH_PATH = QUEUE;
    /**
     * Expands to "queue/#/count"; the '#' matches a numeric segment, so a count URI matches only
     * when the server ID given is all digits.
     */
    public static final String COUNT_MATCH_PATH = QUEUE + "/#/" + COUNT;

    private static final Uri CONTENT_URI_BASE =
            Uri.parse(MapSourceContract.BASE_URI.toString() + "/" + QUEUE_MATCH_PATH);

    public static final String SERVER_ID = "server_id";
    public static final String TILE_KEY = "tile_key";
    public static final String WHERE_SERVER_ID = SERVER_ID + "=?";

    /**
     * Two placeholders, so the arguments must come as tile key first, then server ID.
     */
    public static final String DELETE_WHERE = TILE_KEY + " = ? AND " + SERVER_ID + " = ?";

    public static Uri getQueueUri()
    {
        return CONTENT_URI_BASE;
    }

    public static Uri getServerQueueCountUri(String serverID)
    {
        // For serverID "5" this yields base/queue/5/count.
        return Uri.withAppendedPath(CONTENT_URI_BASE, serverID + "/" + COUNT);
    }

}
