/*
 * Draws one point-of-interest marker bitmap centred on a stored longitude and latitude. setPoi
 * stores the coordinates and calls updateZoom, which turns them into Mercator pixel offsets scaled
 * by the device density. draw places the marker from those offsets and ignores its own zoom
 * argument, so the position follows whatever zoom was last given to setPoi or updateZoom.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.coderminus.maps.R;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.utils.Mercator;

public class PoiMapLayer extends BaseLayeredViewLayer {
    private final Paint mPaint = new Paint();
    private final Bitmap mCurrentPoiMark;
    private final float mScaleDensity;

    private int mLocationOffsetX;
    private int mLocationOffsetY;
    private double mCurrentPoiLon;
    private double mCurrentPoiLat;

    public PoiMapLayer(@NonNull Context context, float scaleDensity) {
        super(context.getString(R.string.layers_poi));
        switchVisibility();

        mScaleDensity = scaleDensity;

        mCurrentPoiMark = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_poi_mark);
    }

    @Override
    public void draw(Canvas canvas, int zoom, int offsetX, int offsetY) {
        // The screen position is the view offset minus the point's offset; e.g. offsetX 1000 and
        // mLocationOffsetX 900 put the marker centre at x 100.
        int pX = offsetX - mLocationOffsetX;
        int pY = offsetY - mLocationOffsetY;
        if (mCurrentPoiMark != null) {
            canvas.drawBitmap(mCurrentPoiMark, pX - mCurrentPoiMark.getWidth() / 2, pY - mCurrentPoiMark.getHeight() / 2, mPaint);
        }
    }

    @Override
    public void setMeasure(int width, int height) {
        // not used
    }

    @Override
    public void updateZoom(int zoom) {
        // Mercator pixels at the base tile size are multiplied by the density to match the scaled
        // map, and the int cast drops the fraction.
        mLocationOffsetX = (int) (Mercator.lonToX(mCurrentPoiLon, zoom, Utils.TILE_SIZE) * mScaleDensity);
        mLocationOffsetY = (int) (Mercator.latToY(mCurrentPoiLat, zoom, Utils.TILE_SIZE) * mScaleDensity);

    }

    @Override
    public void reset() {
        // not used
    }

    /**
     * Until this or updateZoom runs, both pixel offsets stay zero.
     */
    public void setPoi(int zoom, double currentPoiLon, double currentPoiLat) {
        mCurrentPoiLon = currentPoiLon;
        mCurrentPoiLat = currentPoiLat;
        updateZoom(zoom);
    }
}
