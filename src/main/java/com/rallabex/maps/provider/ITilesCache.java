/*
 * Declares the operations of a tile cache: add an image by key, query by key, list, count and
 * release.
 */
package com.rallabex.maps.provider;

import android.database.Cursor;

public interface ITilesCache {
    long addBitmap(String key, byte[] bitmap);
    Cursor findTiles(String key);
    Cursor getTileList();
    Cursor getTileCount();
    void release();
}
