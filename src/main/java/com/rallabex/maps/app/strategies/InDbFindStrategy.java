/*
 * Looks up a tile's image in the tiles content provider by server id and tile key. It decodes the
 * stored blob into a Bitmap and copies the stored date onto the tile.
 */
package com.rallabex.maps.app.strategies;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.provider.contracts.TilesCacheContract;

import java.util.List;

/**
 * This strategy checks if the tile exists in the local content provider instance.
 */
public class InDbFindStrategy implements BitmapFindStrategy {
    private final ContentResolver mContentResolver;

    public InDbFindStrategy(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public @Nullable Bitmap findBitmap(@NonNull Tile tile) {
        Bitmap image = null;

        Uri uri = TilesCacheContract.getTileUri(tile.serverId, tile.key);
        Cursor c = mContentResolver.query(uri, null, null, null, null);
        assert c != null;
        // Only the first matching row is used; with no row the method returns null and leaves
        // tile.cachedDate unchanged.
        if (c.moveToNext()) {
            byte[] blob = c.getBlob(c.getColumnIndex("image"));
            // BitmapFactory returns null for bytes it cannot decode, so a row that is stored but
            // unreadable also gives null.
            image = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            tile.cachedDate =c.getLong(c.getColumnIndex("date"));
        }

        // The cursor is closed on both the hit and the miss path before returning.
        c.close();

        return image;
    }

    @Override
    public void cache(Tile tile, Bitmap bitmap) {
    }

    @Override
    public void findBitmaps(List<Tile> tiles) {

    }
}
