/*
 * Lists tile requests for prefetching: 25 tiles at the start zoom, filled by Utils.resetTiles, and
 * for each accepted tile its descendants down to stopZoom, in depth-first order. The listener's
 * answer steers the walk: false on a start tile ends generation, and false on a descendant skips
 * its remaining siblings while the parent's siblings continue.
 */
package com.rallabex.maps.app.utils;

import android.support.annotation.NonNull;

import com.rallabex.maps.app.view.Tile;

public class TileRequestGenerator {

    public interface TileRequestListener {
        boolean onNextTile(Tile tile);
    }

    private final Tile[] mTiles = new Tile[25];

    private final int mZoom;
    private final int mStopZoom;

    public TileRequestGenerator(int zoom, int offsetX, int offsetY, double tileSize, int serverId, int stopZoom) {
        this.mZoom = zoom;
        this.mStopZoom = stopZoom;

        Utils.resetTiles(mTiles, zoom, offsetX, offsetY, tileSize, serverId);
    }

    public void generate(@NonNull TileRequestListener listener) {
        for (Tile tile: mTiles) {
            if (listener.onNextTile(tile))
                queueNextZoomAheadRecursively(tile, mZoom, mStopZoom, listener);
            else
                break;
        }
    }

    private void queueNextZoomAheadRecursively(@NonNull Tile tile, int queriedZoomLevel, int stopLevel,
                                                 @NonNull TileRequestListener listener) {
        // Example with zoom 10 and stopZoom 12: children at 11 and grandchildren at 12, then stop,
        // so each accepted start tile yields up to 4 + 16 = 20 descendants; beyond 18 no children
        // are made, capping descendants at zoom 19.
        if (queriedZoomLevel >= stopLevel || queriedZoomLevel > 18)
            return;

        int nextZoomLevel = queriedZoomLevel + 1;

        // Child coordinates double the parent's: parent (5,3) gives (10,6), (11,6), (10,7) and
        // (11,7), visited in that order.
        Tile nextTileLT = new Tile(nextZoomLevel, tile.mapX * 2,
                tile.mapY * 2, tile.serverId);

        if (listener.onNextTile(nextTileLT)) {
            queueNextZoomAheadRecursively(nextTileLT, nextZoomLevel, stopLevel, listener);
        } else
            return;

        Tile nextTileRT = new Tile(nextZoomLevel, tile.mapX * 2 + 1,
                tile.mapY * 2, tile.serverId);

        if (listener.onNextTile(nextTileRT)) {
            queueNextZoomAheadRecursively(nextTileRT, nextZoomLevel, stopLevel, listener);
        } else
            return;

        Tile nextTileLD = new Tile(nextZoomLevel, tile.mapX * 2,
                tile.mapY * 2 + 1, tile.serverId);

        if (listener.onNextTile(nextTileLD)) {
            queueNextZoomAheadRecursively(nextTileLD, nextZoomLevel, stopLevel, listener);
        } else
            return;

        Tile nextTileRD = new Tile(nextZoomLevel, tile.mapX * 2 + 1,
                tile.mapY * 2 + 1, tile.serverId);

        if (listener.onNextTile(nextTileRD)) {
            queueNextZoomAheadRecursively(nextTileRD, nextZoomLevel, stopLevel, listener);
        }

    }

}
