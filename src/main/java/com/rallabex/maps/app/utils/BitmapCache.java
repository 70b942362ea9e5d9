/*
 * Keeps up to 25 bitmaps keyed by layer id in an access-ordered LRUMap. When a 26th bitmap is put,
 * the one least recently read or written is dropped.
 */
package com.rallabex.maps.app.utils;

import android.graphics.Bitmap;

public class BitmapCache {

    private final LRUMap<Long, Bitmap> mMap = new LRUMap<>(9, 25);

    public boolean hasBitmap(long layerId) {
        return mMap.containsKey(layerId);
    }

    public void put(long layerId, Bitmap bitmap) {
        mMap.put(layerId, bitmap);
    }

    public Bitmap get(long layerId) {
        return mMap.get(layerId);
    }

    public void clear() {
        mMap.clear();
    }

    public void remove(long layerId) {
        mMap.remove(layerId);
    }
}
