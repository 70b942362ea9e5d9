package com.rallabex.maps.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.coderminus.maps.R;
import com.rallabex.maps.app.utils.LocationUtils;
import com.rallabex.maps.app.utils.LogUtils;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.utils.Mercator;

/**
 * This class implements a single map layer, responsible for drawing
 * user location mark and accuracy circle.
 */
public class LocationMapLayer extends BaseLayeredViewLayer {
	private final String TAG = "tag_location_map_layer";

	private final Paint mPaint = new Paint();
    /** paint for drawing accuracy circle */
	private final Paint accuracyPaint = new Paint();
	private final Paint accuracyPaintStroke = new Paint();
    /** matrix for bitmap rotation */
	private final Matrix matrix = new Matrix();
	private final Bitmap mNavigationMark;
	private final Bitmap noBearingNavigationMark;
	private @Nullable Bitmap currentPos = null;
    /** offset coordinates of current location in pixels */
	private int mLocationOffsetX;
	private int mLocationOffsetY;
    /** offset coordinates of view */
	private int mOffsetX;
	private int mOffsetY;
	private int mZoom;
	private final float mScaleDensity;
	private final Context mContext;
	private Location mLocation;
    /** current location accuracy */
	private float mLocationAccuracy;

    /**
     * This method constructs new object
     * @param context link to the context where this overlay view will be placed
     * @param markerID ID of resource with bitmap that will be used as marker
     *                 and rotated by the bearing
     * @param markerOnRoadId ID of resource with bitmap that will be used as
     *                       marker when no bearing is available
     * @param scaleDensity float that represents scale density for device
     */
	public LocationMapLayer(@NonNull Context context, int markerID, int markerOnRoadId, float scaleDensity) {
		super(context.getString(R.string.layers_current_location));
		switchVisibility();

		mContext = context;
		accuracyPaint.setARGB(20, 50, 50, 150);
		accuracyPaint.setAntiAlias(true);
		accuracyPaintStroke.setARGB(50, 50, 50, 150);
		accuracyPaintStroke.setAntiAlias(true);
		accuracyPaintStroke.setStyle(Paint.Style.STROKE);

		mNavigationMark = BitmapFactory.decodeResource(context.getResources(), markerID);
		noBearingNavigationMark = BitmapFactory.decodeResource(context.getResources(), markerOnRoadId);
		mScaleDensity = scaleDensity;
	}

    @Override
	public void draw(@NonNull Canvas canvas, int zoom, int offsetX, int offsetY) {
		mOffsetX = offsetX;
		mOffsetY = offsetY;
		// The marker sits where the view offset minus the location's world-pixel offset lands, so
		// both must be in the same density-scaled pixel space.
		int pX = offsetX - mLocationOffsetX;
		int pY = offsetY - mLocationOffsetY;

		// The radius uses the latitude recovered from the stored pixel Y, with the tile size
		// scaled by density to match how the offset was computed in updateZoom.
		double latRadius = Mercator.YtoLat(mLocationOffsetY, mZoom, Utils.TILE_SIZE * mScaleDensity);
		float metersRadius = LocationUtils.getPixelsForMeters(mLocationAccuracy, latRadius, mZoom, mScaleDensity);
		canvas.drawCircle(pX, pY, metersRadius, accuracyPaint);
		canvas.drawCircle(pX, pY, metersRadius, accuracyPaintStroke);
		// Stays null until modifyNavigationMark runs, so only the accuracy circle is drawn before
		// the first heading update.
		if (currentPos != null)
			canvas.drawBitmap(currentPos, pX - currentPos.getWidth() / 2, pY - currentPos.getHeight() / 2, mPaint);
	}

    @Override
	public void setMeasure(int width, int height) {
        // not used
	}

    /**
     * This method modifies the marker to display correct bearing if heading is available
     * @param heading the heading to display, -1 if there is none
     * @param accuracy current accuracy in position
     */
	public void modifyNavigationMark(float heading, float accuracy) {
        mLocationAccuracy = accuracy;
		matrix.reset();
		// Exactly -1 is the "no heading" signal; any other value, including other negatives, is
		// treated as a rotation in degrees.
		if (heading != -1) {
			matrix.postRotate(heading, mNavigationMark.getWidth() / 2, mNavigationMark.getHeight() / 2);
			// A new rotated bitmap is allocated on every call with a heading; the source marker is
			// never changed.
			currentPos = Bitmap.createBitmap(mNavigationMark, 0, 0, mNavigationMark.getWidth(), mNavigationMark.getHeight(), matrix, true);
		} else {
			currentPos = noBearingNavigationMark;
		}
	}

    @Override
	public void updateZoom(int zoom) {
		mZoom = zoom;
		// With no location yet, only the zoom is stored and the offsets keep their previous
		// values.
		if (mLocation != null) {
			LogUtils.i(mContext, TAG, "updateZoom():location=" + mLocation.toString());
			double X = Mercator.lonToX(mLocation.getLongitude(), zoom, Utils.TILE_SIZE);
			double Y = Mercator.latToY(mLocation.getLatitude(), zoom, Utils.TILE_SIZE);
			// Projection runs at a 256-pixel tile size and the result is then scaled by density,
			// e.g. X=1000 at density 2 gives offset 2000.
			mLocationOffsetX = (int) (X * this.mScaleDensity);
			mLocationOffsetY = (int) (Y * this.mScaleDensity);
			LogUtils.i(mContext, TAG, "updateZoom():scaleDensity=" + this.mScaleDensity);
			LogUtils.i(mContext, TAG, "updateZoom():calculated offset:zoom=" + zoom + " X=" + mLocationOffsetX + " Y=" + mLocationOffsetY);
		}
	}

    @Override
	public void reset() {
        // not used
	}

	/**
	 * Specifies new location.
	 * @param zoom current zoom level
	 * @param location new location
	 */
	public void setLocation(int zoom, Location location) {
		mLocation = location;
		// Offsets are recomputed at once so the next draw uses the new position.
		updateZoom(zoom);
	}

	/**
	 * This method checks whether the current location marker is currently on
	 * map screen or not.
	 *
	 * @param width view width in pixels
	 * @param height view height in pixels
	 * @return true if it is, false otherwise
	 */
	public boolean isMarkerOnScreen(int width, int height) {
		// The marker is visible when offset minus location lies in the range 0 to width or height,
		// exclusive at both ends; the view offsets come from the last draw call.
		if (mLocationOffsetX < mOffsetX && mLocationOffsetY < mOffsetY) {
			if (mLocationOffsetX > mOffsetX - width && mLocationOffsetY > mOffsetY - height)
				return true;
		}
		return false;
	}
}
