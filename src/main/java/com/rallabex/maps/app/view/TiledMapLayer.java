/*
 * Draws the base map as a grid of tile bitmaps taken from a TilesBitmapProvider. A fixed array of
 * 25 Tile slots is handed to Utils.resetTiles with zoom, offset, scaled tile size and map id
 * whenever zoom, offset or tile scale changes. draw then walks the slots, skips tiles outside the
 * size given by setMeasure, and stretches each available bitmap to the scaled tile size; a tile
 * with no bitmap yet is simply not drawn. setMeasure has to come before drawing, since a width and
 * height of zero make every tile count as off screen. reset empties the provider, points it at the
 * configured map id and lays the tiles out again.
 */
package com.rallabex.maps.app.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.TilesBitmapProvider;
import com.rallabex.maps.app.utils.Utils;

public class TiledMapLayer extends BaseLayeredViewLayer {
    private final TilesBitmapProvider mBitmapProvider;

    private double mTileSize;

    private int mZoom;
    private int mOffsetX;
    private int mOffsetY;
    private final Paint mPaint;
    @NonNull
    private Tile[] mTiles = new Tile[25];
    private int mWidth;
    private int mHeight;
    /**
     * Multiplies mTileSize in the layout, the visibility test and the destination size; 1 means
     * tiles are drawn at their base size.
     */
    private float mTileScale = 1;
    /**
     * Set by setTileScale so that draw lays the tiles out again even when zoom and offset are
     * unchanged.
     */
    private boolean mIsScaleChanged = false;
    @NonNull
    private Rect mDstRect = new Rect();
    private final AppConfiguration mConfiguration;

    public TiledMapLayer(TilesBitmapProvider tilesBitmapProvider, double tileSize, AppConfiguration configuration) {
        super("Map Tiles");
        switchVisibility();

        mBitmapProvider = tilesBitmapProvider;
        mTileSize = tileSize;
        mConfiguration = configuration;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Filtering smooths bitmaps stretched by a tile scale other than 1.
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
    }

    @Override
    public void draw(@NonNull Canvas canvas, int zoom, int offsetX, int offsetY) {
        // Layout is redone only when the view state differs from the last one laid out, so plain
        // redraws reuse the tile offsets.
        if (mZoom != zoom || mOffsetX != offsetX || mOffsetY != offsetY || mIsScaleChanged) {
            Utils.resetTiles(mTiles, zoom, offsetX, offsetY, mTileSize * mTileScale, this.mConfiguration.getCurrentMapId());

            mZoom = zoom;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }
        for (Tile localTile : mTiles) {
            if (isOnScreen(localTile, offsetX, offsetY)) {
                Bitmap bitmap = mBitmapProvider.getTileBitmap(localTile);
                if (bitmap != null) {
                    // Tile offsets are relative to the view offset; e.g. tile offsetX -256 with
                    // view offsetX 300 gives left 44, and with mTileSize 256 and scale 1.5 the
                    // right edge is 44 + 384 = 428.
                    mDstRect.left = localTile.offsetX + offsetX;
                    mDstRect.top = localTile.offsetY + offsetY;
                    // The destination takes the scaled tile size, as the tile layout does.
                    mDstRect.right = mDstRect.left + (int) (mTileSize * mTileScale);
                    mDstRect.bottom = mDstRect.top + (int) (mTileSize * mTileScale);

                    canvas.drawBitmap(bitmap, null, mDstRect, mPaint);
                }
            }
        }
    }

    private boolean isOnScreen(@Nullable Tile tile, int offsetX, int offsetY) {
        if (tile == null) {
            return false;
        }
        int x = tile.offsetX + offsetX;
        int y = tile.offsetY + offsetY;
        // A tile spans from x to x plus the scaled size and counts as visible if that range
        // touches the view; e.g. x -300 with size 256 ends at -44 and is skipped.
        return (x + mTileSize * mTileScale) >= 0 && x < mWidth && (y + mTileSize * mTileScale) >= 0 && y < mHeight;
    }

    @Override
    public void setMeasure(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void updateZoom(int zoom) {
    }

    @Override
    public void reset() {
        mBitmapProvider.reset();
        mBitmapProvider.setCurrentMapId(mConfiguration.getCurrentMapId());
        // mZoom is still 0 before the first layout, so no layout is done then, and none at zoom
        // level 0 either.
        if (mZoom != 0)
            Utils.resetTiles(mTiles, mZoom, mOffsetX, mOffsetY, mTileSize * mTileScale, this.mConfiguration.getCurrentMapId());
    }

    /**
     * Uses the offsets of the last layout rather than an offset passed by the caller.
     */
    public boolean isOnScreen(@NonNull Tile tile) {
        return isOnScreen(tile, mOffsetX, mOffsetY);
    }
    /**
     * Setting the current value again does nothing, so it causes no extra layout.
     */
    public void setTileScale(float newScaleValue) {
        if (mTileScale != newScaleValue) {
            mTileScale = newScaleValue;
            mIsScaleChanged = true;
        }
    }
}
