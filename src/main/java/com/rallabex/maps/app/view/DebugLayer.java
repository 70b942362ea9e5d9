/*
 * Draws a debug grid over the map. Each tile in a 25-slot buffer gets a square outline labelled
 * with its zoom and map coordinates, its cached date when set, and the formatted position of its
 * bottom-right corner. Utils.resetTiles rebuilds the buffer only when zoom or offsets change
 * between draw calls. Tiles passed to updateTile are held in an LRU map by key and drawn in place
 * of the matching grid tile, so their extra data shows at the grid's current screen position.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextPaint;

import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.utils.LRUMap;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.utils.DisplayUtils;
import com.rallabex.utils.Mercator;

public class DebugLayer extends BaseLayeredViewLayer {

    private final Paint mPaint = new Paint();
    private final Path mStrokePath = new Path();
    private final double mTileSize;

    @NonNull
    private Tile[] mFakeTilesBuffer = new Tile[25];
    private final LRUMap<Long, Tile> mUpdatedTiles = new LRUMap<>(9, 25);
    private int mZoom;
    private int mOffsetX;
    private int mOffsetY;
    @NonNull
    private final TextPaint mTextPaint;
    private final int mTextOffset;
    private final int mTextOffsetStep;
    private final Context mContext;
    private final AppConfiguration mConfiguration;

    public DebugLayer(Context context, double tileSize, AppConfiguration configuration) {
        super("Debug Grid");

        mContext = context;
        mTileSize = tileSize;
        mConfiguration = configuration;

        mPaint.setARGB(250, 127, 127, 127);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStrokeWidth(6f);
        mTextPaint.setShadowLayer(1f, 1f, 1f, Color.parseColor("#000000"));
        mTextPaint.setTextSize(15.0f * mConfiguration.getDisplayScaledDensity());
        mTextPaint.setColor(Color.parseColor("#888888"));
        mTextOffset = (int) DisplayUtils.convertFromDPToPixels(context, 20);
        mTextOffsetStep = (int) DisplayUtils.convertFromDPToPixels(context, 20);
    }

    @Override
    public void updateZoom(int zoom) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void draw(@NonNull Canvas canvas, int zoom, int offsetX, int offsetY) {
        // Caching the last zoom and offsets skips rebuilding the buffer on repeated frames.
        // drawFakeTile reads these fields, so they must be updated before the loop.
        if (mZoom != zoom || mOffsetX != offsetX || mOffsetY != offsetY) {
            Utils.resetTiles(mFakeTilesBuffer, zoom, offsetX, offsetY, mTileSize, -1);
            mZoom = zoom;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }

        for (Tile tile : mFakeTilesBuffer) {
            if (mUpdatedTiles.containsKey(tile.key)) {
                Tile updatedTile = mUpdatedTiles.get(tile.key);
                // A stored tile keeps stale screen offsets, so the grid tile's current offsets are
                // copied onto it before drawing.
                updatedTile.offsetX = tile.offsetX;
                updatedTile.offsetY = tile.offsetY;
                drawFakeTile(canvas, offsetX, offsetY, updatedTile);
            } else {
                drawFakeTile(canvas, offsetX, offsetY, tile);
            }
        }
    }

    private void drawFakeTile(@NonNull Canvas canvas, int offsetX, int offsetY, @NonNull Tile tile) {
        // Example: offsetX 100, tile.offsetX 256 and tileSize 256 give left 356 and right 612. The
        // tile size is truncated to an int.
        int left = offsetX + tile.offsetX;
        int right = left + (int) mTileSize;
        int top = offsetY + tile.offsetY;
        int bottom = top + (int) mTileSize;

        mStrokePath.reset();

        mStrokePath.moveTo(left, top);
        mStrokePath.lineTo(right, top);
        mStrokePath.lineTo(right, bottom);
        mStrokePath.lineTo(left, bottom);
        mStrokePath.lineTo(left, top);
        mStrokePath.close();
        canvas.drawPath(mStrokePath, mPaint);

        canvas.drawText(tile.zoom + "," + tile.mapX + "," + tile.mapY, left + mTextOffset, top + mTextOffset, mTextPaint);

        // Tiles whose cachedDate is 0 or Long.MAX_VALUE get no second line; the others print the
        // date one text step below the label.
        if (tile.cachedDate != 0 && tile.cachedDate != Long.MAX_VALUE) {
            canvas.drawText(Utils.longDateToString(mContext, tile.cachedDate), left + mTextOffset, top + mTextOffset + mTextOffsetStep, mTextPaint);
        }

        // Converts the corner's screen position, taken relative to the stored offsets, to latitude
        // and longitude at the current zoom. The Location only carries these values into
        // formatPosition.
        double tileBottomLat = Mercator.YtoLat(mOffsetY - bottom, mZoom, mTileSize);
        double tileRightLon = Mercator.XtoLon(mOffsetX - right, mZoom, mTileSize);
        Location fakeLocation = new Location("debug");
        fakeLocation.setLatitude(tileBottomLat);
        fakeLocation.setLongitude(tileRightLon);

        // The position text starts four text offsets left of the corner and sits one above it,
        // next to the circle that marks the corner.
        canvas.drawText(mConfiguration.formatPosition(fakeLocation), right - mTextOffset * 4, bottom - mTextOffset, mTextPaint);
        canvas.drawCircle(right, bottom, 8f, mTextPaint);
    }

    public void updateTile(@NonNull Tile tile) {
        mUpdatedTiles.put(tile.key, tile);
    }

    @Override
    public void setMeasure(int measuredWidth, int measuredHeight) {

    }

}
