package com.rallabex.maps.app.strategies;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.view.Tile;

import java.util.List;

/**
 * Defines a policy where to search and how to return a finding Bitmap.
 */
public interface BitmapFindStrategy {
    /**
     * Returns the Bitmap referenced by the tile, or null if not found.
     * Note: if some kind of asynchronity is involved, this call can return immediately with null, but someday,
     * a bitmap will be found.
     */
    @Nullable Bitmap findBitmap(Tile tile);

    /**
     * Stores a bitmap found for the tile, where the strategy supports it.
     */
    void cache(Tile tile, Bitmap bitmap);

    /**
     * Looks up a batch of tiles; results are not returned from this call.
     */
    void findBitmaps(List<Tile> tiles);
}
