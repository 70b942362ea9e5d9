package com.rallabex.maps.service;

import com.rallabex.maps.app.view.Tile;

/**
 * Receives service events on the handler thread of the connection's messenger.
 */
public interface TileDownloadServiceListener {

    /**
     * Called when the tile download service finished downloading a tile
     * from the remote server.
     * @param tile The tile which has been downloaded
     * @param queueSize The total number of tile download requests in the queue.
     */
    void onTileCached(Tile tile, int queueSize);

    /**
     * Called as the service scans through all given tiles.
     * @param counter The number of processed tiles so far.
     */
    void onCalculateCacheProgress(int counter);

}
