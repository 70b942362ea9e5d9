/*
 * For an on-screen tile, asks the content-provider strategy for its parent tile one zoom level
 * lower. If the parent is missing, the parent is queued with the network strategy and the same
 * search repeats one level further down, until a cached ancestor is found or zoom 0 is passed. On
 * the way back, the found bitmap is scaled and cut once per level. Off-screen tiles get null with
 * no lookup.
 */
package com.rallabex.maps.app.strategies;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.MapStateProvider;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.utils.BitmapScaler;

import java.util.List;

/**
 * Builds a bitmap for an on-screen tile by scaling up and cropping
 * a bitmap of a lower zoom level.
 */
public class ResizeFromExistingTilesFindStrategy implements BitmapFindStrategy {
    private final BitmapFindStrategy mContentProviderFindStrategy;
    private final BitmapFindStrategy mNetworkFindStrategy;
    private final AppConfiguration mConfiguration;
    private final MapStateProvider mMapStateProvider;
    private final TileScaler tileScaler = new TileScaler();

    public ResizeFromExistingTilesFindStrategy(BitmapFindStrategy contentProviderFindStrategy,
                                               BitmapFindStrategy networkFindStrategy,
                                               AppConfiguration configuration,
                                               MapStateProvider mapStateProvider) {
        mContentProviderFindStrategy = contentProviderFindStrategy;
        mNetworkFindStrategy = networkFindStrategy;
        mConfiguration = configuration;
        mMapStateProvider = mapStateProvider;
    }

    @Override
    public
    @Nullable
    Bitmap findBitmap(@NonNull Tile tile) {
        Bitmap bitmap = null;

        if (mConfiguration.isOnScreen(tile, mMapStateProvider.getOffsetX(), mMapStateProvider.getOffsetY())) {
            bitmap = createBestResizedBitmap(tile);
            // Every on-screen tile gets Long.MAX_VALUE as its cached date, even when no bitmap
            // could be built.
            tile.cachedDate = Long.MAX_VALUE;
        }

        return bitmap;
    }

    @Override
    public void cache(Tile tile, Bitmap bitmap) {

    }

    @Override
    public void findBitmaps(List<Tile> tiles) {

    }

    private Bitmap createBestResizedBitmap(@NonNull Tile tile) {
        Bitmap resizedBitmap = null;

        Tile scalingCandidateTile = calculateCandidateForResize(tile);
        if (scalingCandidateTile != null) {
            Bitmap scalingCandidateBitmap = getBestBitmapForResize(scalingCandidateTile);
            Thread.yield();

            if (scalingCandidateBitmap != null) {
                resizedBitmap = tileScaler.scale(scalingCandidateBitmap, scalingCandidateTile, tile.mapX, tile.mapY);
            }
        }

        return resizedBitmap;
    }

    @Nullable
    private Tile calculateCandidateForResize(@NonNull Tile tile) {
        // Calculating minus zoom Tile
        return generateMinusZoomTile(tile);
    }

    private Tile generateMinusZoomTile(@NonNull Tile tile) {
        Tile minusZoomTile;
        // Zoom 0 has no lower level, which ends the recursion through getBestBitmapForResize.
        if (tile.zoom == 0) {
            minusZoomTile = null;
        } else {
            // Halving map coordinates and offsets gives the parent tile, so zoom 4 at (9, 6)
            // becomes zoom 3 at (4, 3).
            minusZoomTile = new Tile(tile.zoom - 1, tile.mapX / 2, tile.mapY / 2, tile.serverId);
            minusZoomTile.offsetX = tile.offsetX / 2;
            minusZoomTile.offsetY = tile.offsetY / 2;
        }

        return minusZoomTile;
    }

    /**
     * Gets best Bitmap for the given Tile.
     * It checks the content provider strategy first; otherwise it requests the tile
     * from the network and tries to build it from a lower zoom level.
     */
    @Nullable
    private Bitmap getBestBitmapForResize(@NonNull Tile minusZoomTile) {
        Bitmap minusZoomBitmap;
        // Check cache

        minusZoomBitmap = mContentProviderFindStrategy.findBitmap(minusZoomTile);

        // Recursive call and if possible go to less zoom
        if (minusZoomBitmap == null) {
            // Its return value is not used here; the level below is tried straight away.
            mNetworkFindStrategy.findBitmap(minusZoomTile);
            // Each level with no cached bitmap queues one network request, so a miss starting from
            // a zoom 5 tile can queue tiles at zooms 4 down to 0.
            minusZoomBitmap = createBestResizedBitmap(minusZoomTile);
        }
        return minusZoomBitmap;
    }


    private class TileScaler {
        @Nullable
        Bitmap bitmap = null;

        @Nullable
        public Bitmap scale(@NonNull Bitmap minusZoomBitmap, @NonNull Tile minusZoomTile, int mapX, int mapY) {
            return scaleUpAndChop(minusZoomBitmap, minusZoomTile.mapX, minusZoomTile.mapY, mapX, mapY, minusZoomTile);
        }

        @Nullable
        private Bitmap scaleUpAndChop(@NonNull Bitmap minusZoomBitmap, int minusMapX, int minusMapY, int mapX, int mapY, Tile minusZoomTile) {

            // The parity of the child coordinates picks the quarter: an odd mapX takes the right
            // half and an odd mapY the lower half, so (9, 6) cuts at x offset TILE_SIZE and y
            // offset 0.
            int xIncrement = mapX % 2;
            int yIncrement = mapY % 2;

            bitmap = BitmapScaler.scaleTo(minusZoomBitmap, 512, 512);

            if (bitmap != null) {
                // Chopping
                bitmap = Bitmap.createBitmap(bitmap, xIncrement * Utils.TILE_SIZE, yIncrement * Utils.TILE_SIZE, Utils.TILE_SIZE, Utils.TILE_SIZE);
            }

            return bitmap;
        }
    }
}
