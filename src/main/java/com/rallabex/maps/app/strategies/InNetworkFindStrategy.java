/*
 * Passes tile lookups to a PersistentRequestQueue built on the content resolver instead of
 * returning bitmaps. findBitmap queues one tile, and findBitmaps queues a whole list in one batch.
 */
package com.rallabex.maps.app.strategies;

import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.utils.PersistentRequestQueue;
import com.rallabex.maps.app.view.Tile;

import java.util.List;

/**
 * This strategy queues requests for the tiles to be fetched from the network.
 */
public class InNetworkFindStrategy implements BitmapFindStrategy {
    private PersistentRequestQueue mRequestQueue;

    public InNetworkFindStrategy(ContentResolver contentResolver) {
        mRequestQueue = new PersistentRequestQueue(contentResolver, null, 1000L);
    }


    @Override
    @Nullable
    public Bitmap findBitmap(@NonNull Tile tile) {
        mRequestQueue.add(tile);

        // Always null: this method only queues the tile.
        return null;
    }

    @Override
    public void cache(Tile tile, Bitmap bitmap) {
    }

    @Override
    public void findBitmaps(List<Tile> tiles) {
        try {
            mRequestQueue.add(tiles);
        } catch (RemoteException | OperationApplicationException e) {
            // The checked provider exceptions from the batch become an unchecked one, because the
            // interface method declares none.
            throw new RuntimeException("Batch insertion of tile requests failed!");
        }
    }
}
