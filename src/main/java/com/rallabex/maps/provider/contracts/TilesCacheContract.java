/*
 * Builds URIs for cached map tiles grouped by tile server, all under base/servers/<id>: one tile,
 * a server's tile list and a server's tile count. Each helper's output lines up with one of the
 * three match paths.
 */
package com.rallabex.maps.provider.contracts;

import android.net.Uri;

public class TilesCacheContract {

    private static final String SERVERS = "servers";
    private static final String TILES = "tiles";
    private static final String COUNT = "count";

    /**
     * Both '#' segments must be digits, so the server ID and the tile key have to be plain
     * non-negative numbers to match.
     */
    public static final String TILE_MATCH_PATH = SERVERS + "/#/" + TILES + "/#";
    public static final String TILE_LIST_MATCH_PATH = SERVERS + "/#/" + TILES;
    public static final String TILE_COUNT_MATCH_PATH = SERVERS + "/#/" + COUNT;

    private static final Uri CONTENT_URI_BASE
            = Uri.parse(MapSourceContract.BASE_URI.toString() + "/" + SERVERS);

    /**
     * MIME type for a single-item cursor, following the vnd.android.cursor.item convention.
     */
    public static final String CONTENT_TYPE
            = "vnd.android.cursor.item/vnd.rallabex.maps.tilecache_items";

    public static Uri getTileUri(int serverID, long tileKey) {
        // getTileUri(3, 42) yields base/servers/3/tiles/42.
        return Uri.withAppendedPath(CONTENT_URI_BASE,
                serverID + "/" + TILES + "/" + tileKey);
    }

    /**
     * Takes the server ID as a string, unlike getTileUri, so the result matches
     * TILE_COUNT_MATCH_PATH only if that string is all digits.
     */
    public static Uri getTileCountUri(String serverID) {
        return Uri.withAppendedPath(CONTENT_URI_BASE,
                serverID + "/" + COUNT);
    }

    /**
     * Yields ".../servers/<id>/tiles", matching TILE_LIST_MATCH_PATH.
     */
    public static Uri getTileListUri(String serverID) {
        return Uri.withAppendedPath(CONTENT_URI_BASE,
                serverID + "/" + TILES);
    }
}
