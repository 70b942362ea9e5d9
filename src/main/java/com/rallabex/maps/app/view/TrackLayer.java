/*
 * Draws GPS tracks on the map: every track the track list marks as selected, plus one track being
 * recorded. Each is drawn as a stroked line with start and stop markers. Track points are loaded
 * from the tracks content provider on background AsyncTasks. They are then handed to the main
 * thread, where they replace the TracksModel or the current track and their paths are rebuilt.
 * Paths hold negated point coordinates, so each draw shifts them by the map offset into temporary
 * paths, skips any whose bounds miss the view, and strokes the rest. Content observers reload the
 * selected tracks when the track list changes and the current track when its points change, until
 * release unregisters them.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.coderminus.maps.R;
import com.rallabex.maps.app.MapStateProvider;
import com.rallabex.maps.app.models.TracksModel;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.cursors.TrackPointsCursor;
import com.rallabex.maps.provider.cursors.TracksCursor;
import com.rallabex.maps.provider.db.tracks.TrackPoint;
import com.rallabex.maps.provider.db.tracks.TrackRecord;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;

public class TrackLayer extends BaseLayeredViewLayer {

    private static final String TAG = "track_layer";
    private final Paint mTrackPaint = new Paint();
    /**
     * Default paint for the start and stop marker bitmaps.
     */
    private final Paint mPaint = new Paint();
    /**
     * Reused for each track in draw; it is overwritten with that track's offset path bounds just
     * before the visibility test in drawTrack.
     */
    private final RectF mBounds = new RectF();

    @NonNull
    private final Context mContext;
    /**
     * Used only for its width and height, to centre the start and stop markers on their points.
     */
    private final Bitmap mMapMarker;
    private final Bitmap mTrackStopMarker;
    private final Bitmap mTrackStartMarker;
    private final float mScaleDensity;

    /**
     * Track being recorded; it stays null until the first updateCurrentTrack load finishes, and
     * each later load replaces it.
     */
    private TrackRecord mCurrentTrack;
    /**
     * Current track path in negated point coordinates; mTempCurrentGpsPath is the scratch path
     * that draw fills with its offset copy.
     */
    private Path mCurrentGpsPath;
    private Path mTempCurrentGpsPath;

    /**
     * Last zoom passed to updateZoom; new loads read it so that a freshly built model starts at
     * that zoom.
     */
    private int mZoom;
    /**
     * Offsets seen by the last draw, which updateZoom and reloadSelectedTracks pass on.
     */
    private int mOffsetX;
    private int mOffsetY;
    /**
     * Canvas size from setMeasure, used to cull tracks outside the view; both values are 0 until
     * setMeasure is called.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Not final because reloadSelectedTracks swaps in a freshly built model on the main thread.
     */
    private TracksModel mTracksModel;
    private ContentObserver mCurrentTrackObserver;
    private final ContentObserver mTrackListObserver;
    /**
     * Id whose points mCurrentTrackObserver reloads, set by startMonitoringTrack.
     */
    private long mCurrentTrackId;
    private final MapStateProvider mMapStateProvider;

    public TrackLayer(@NonNull Context context, float scaleDensity, MapStateProvider mapStateProvider) {
        super(context.getString(R.string.layers_title_gps_track));
        this.switchVisibility();

        mContext = context;
        mMapStateProvider = mapStateProvider;
        mScaleDensity = scaleDensity;
        // Starts empty; the reloadSelectedTracks call at the end of the constructor fills it
        // asynchronously.
        mTracksModel = new TracksModel(scaleDensity);

        // ARGB 230, 0, 176, 243 is a mostly opaque blue. Round joins and caps keep the bends and
        // ends of the 25-pixel line smooth.
        mTrackPaint.setARGB(230, 0, 176, 243);
        mTrackPaint.setStrokeWidth(25);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setDither(true);
        mTrackPaint.setStrokeJoin(Paint.Join.ROUND);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setAntiAlias(true);

        Paint poiPaint = new Paint();
        poiPaint.setARGB(50, 50, 50, 150);
        poiPaint.setAntiAlias(true);
        poiPaint.setStyle(Paint.Style.STROKE);

        mMapMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_maps_indicator_current_position);
        mTrackStopMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_track_stop);
        mTrackStartMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_track_start);

        mCurrentGpsPath = new Path();
        mTempCurrentGpsPath = new Path();

        // Each new Handler binds to the constructing thread's looper, so onChange runs there. The
        // constructor therefore has to run on a thread that has a looper, such as the main thread.
        mCurrentTrackObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (mCurrentTrackId == -1) {
                    throw new RuntimeException("How did it happen mCurrentTrack is -1?");
                }

                // Every change notification reloads the whole track, not just the new points.
                updateCurrentTrack(mCurrentTrackId);
            }
        };

        mTrackListObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                reloadSelectedTracks();
            }
        };

        // notifyForDescendants is true, so changes to URIs below the track list URI also trigger a
        // reload.
        mContext.getContentResolver().registerContentObserver(TracksContract.getTrackListUri(), true, mTrackListObserver);
        reloadSelectedTracks();
    }

    private void updateCurrentTrack(final long trackId) {
        // The track is loaded off the main thread, but it is scaled, stored and its path rebuilt in
        // onPostExecute on the main thread where draw and updateZoom read it.
        new AsyncTask<Void, Void, TrackRecord>() {
            @Override
            protected TrackRecord doInBackground(Void... params) {
                return loadTrack(trackId);
            }

            @Override
            protected void onPostExecute(TrackRecord track) {
                mCurrentTrack = track;
                mTracksModel.setTrackZoom(mCurrentTrack, mZoom);
                // updatePath only appends, so the old segments are cleared before the path is
                // rebuilt from the new track.
                mCurrentGpsPath.reset();
                updatePath(mCurrentGpsPath, mCurrentTrack);
                // Asks the map to redraw so the newly loaded track appears.
                mMapStateProvider.invalidate();
            }
        }.execute();
    }

    @Override
    public void draw(@NonNull Canvas canvas, int zoom, int offsetX, int offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;

        for (TracksModel.TrackRecordWrapper wrapper : mTracksModel.getTrackWrappers()) {
            // Path.offset with a destination writes the shifted copy into tempGpsPaths and leaves
            // gpsPaths untouched, so the stored path never builds up offsets across frames.
            wrapper.gpsPaths.offset(offsetX, offsetY, wrapper.tempGpsPaths);
            wrapper.tempGpsPaths.computeBounds(mBounds, true);
            drawTrack(canvas, offsetX, offsetY, wrapper.track, wrapper.tempGpsPaths, mBounds);
        }

        // The current track is drawn after the selected tracks, so it appears on top of them.
        mCurrentGpsPath.offset(offsetX, offsetY, mTempCurrentGpsPath);
        mTempCurrentGpsPath.computeBounds(mBounds, true);
        drawTrack(canvas, offsetX, offsetY, mCurrentTrack, mTempCurrentGpsPath, mBounds);
    }

    @Override
    public void setMeasure(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void updateZoom(int zoomLevel) {
        mZoom = zoomLevel;

        if (mCurrentTrack != null) {
            mTracksModel.setTrackZoom(mCurrentTrack, zoomLevel);
            mCurrentGpsPath.reset();
            updatePath(mCurrentGpsPath, mCurrentTrack);
        }
        mTracksModel.setZoom(zoomLevel);
        updateGpsPath(mOffsetX, mOffsetY);
    }

    @Override
    public void reset() {
        mTracksModel.clear();
    }

    public void reinitialize(int zoom, int offsetX, int offsetY) {
        // Recalculate the track positions to the current canvas coordinates
        for (TracksModel.TrackRecordWrapper wrapper : mTracksModel.getTrackWrappers()) {
            wrapper.gpsPaths.offset(offsetX, offsetY, wrapper.tempGpsPaths);
        }
    }

    private void drawTrack(@NonNull Canvas canvas, int offsetX, int offsetY,
                           @NonNull TrackRecord trackRecord, @NonNull Path gpsPath, @NonNull RectF bounds) {
        int canvasWidth = mWidth;
        int canvasHeight = mHeight;
        // Returns without drawing when the path bounds do not overlap the rectangle from (0,0) to
        // the measured width and height.
        if (!bounds.intersects(0, 0, canvasWidth, canvasHeight)) {
            return;
        }

        // An empty track draws nothing. A non-empty one has at least one point, so indexes 0 and
        // size-1 are valid.
        if (trackRecord.points.size() > 0) {
            canvas.drawPath(gpsPath, mTrackPaint);

            // Screen position is offset minus point, matching the negated path. For example,
            // offsetX 500, point x 120 and a 40-pixel-wide marker put the bitmap's left edge at
            // 500 - 120 - 20 = 360. The halving is integer division.
            float startMarkerX = offsetX - trackRecord.points.get(0).x - mMapMarker.getWidth() / 2;
            float startMarkerY = offsetY - trackRecord.points.get(0).y - mMapMarker.getHeight() / 2;
            canvas.drawBitmap(mTrackStartMarker, startMarkerX, startMarkerY, mPaint);

            // The stop marker uses the last point; for a one-point track it lands exactly on the
            // start marker.
            float stopMarkerX = offsetX - trackRecord.points.get(trackRecord.points.size() - 1).x - mMapMarker.getWidth() / 2;
            float stopMarkerY = offsetY - trackRecord.points.get(trackRecord.points.size() - 1).y - mMapMarker.getHeight() / 2;
            canvas.drawBitmap(mTrackStopMarker, stopMarkerX, stopMarkerY, mPaint);
        }
    }

    /**
     * Rebuilds each selected track's stored path from its points; the map offset is applied later,
     * in draw.
     */
    private void updateGpsPath(int offsetX, int offsetY) {
        for (TracksModel.TrackRecordWrapper wrapper : mTracksModel.getTrackWrappers()) {
            TrackRecord track = wrapper.track;

            wrapper.gpsPaths.reset();
            updatePath(wrapper.gpsPaths, track);
        }
    }

    /**
     * Appends a moveTo at the first point and a lineTo for each later point, using negated
     * coordinates so that draw's offset yields offset minus point. An empty track adds nothing,
     * and a single point adds only a move, so no line gets stroked.
     */
    private void updatePath(@NonNull Path gpsPath, @NonNull TrackRecord track) {
        for (int index = 0; index < track.points.size(); index++) {
            if (index == 0) {
                gpsPath.moveTo(-track.points.get(index).x, -track.points.get(index).y);
            } else {
                gpsPath.lineTo(-track.points.get(index).x, -track.points.get(index).y);
            }
        }
    }

    /**
     * Builds a new TracksModel on a background thread from only the selected tracks, then swaps it
     * in on the main thread. A later call does not cancel one already running; whichever
     * onPostExecute runs last leaves its model in place.
     */
    public void reloadSelectedTracks() {
        new AsyncTask<Void, Void, TracksModel>() {
            @Override
            protected TracksModel doInBackground(Void... params) {
                TracksCursor tracksCursor = TracksProviderHelper.getTrackListCursor(mContext.getContentResolver());
                TracksModel tracksModel = new TracksModel(mScaleDensity);
                try {
                    while (tracksCursor.moveToNext()) {
                        if (tracksCursor.isSelected()) {
                            tracksModel.addTrack(loadTrack(tracksCursor.getId()));
                        }
                    }
                    // Applies the zoom as read at load time, so the paths built in onPostExecute
                    // match that zoom.
                    tracksModel.setZoom(mZoom);
                } finally {
                    // Closed in finally, so the cursor is released even if loadTrack throws.
                    tracksCursor.close();
                }
                return tracksModel;
            }

            @Override
            protected void onPostExecute(TracksModel tracksRecords) {
                mTracksModel = tracksRecords;
                // Paths are built on the main thread, only after the new model has replaced the
                // old one.
                updateGpsPath(mOffsetX, mOffsetY);
                mMapStateProvider.invalidate();
            }
        }.execute();
    }

    @NonNull
    private TrackRecord loadTrack(final long trackId) {
        Cursor trackPointsCursor = mContext.getContentResolver().query(TracksContract.getPointsUri(trackId), null, null, null, null);
        assert trackPointsCursor != null;
        TrackPointsCursor trackPoints = new TrackPointsCursor(trackPointsCursor);

        TrackRecord trackRecord = new TrackRecord(trackId);
        try {
            while (trackPoints.moveToNext()) {
                double trackPointX = trackPoints.getLon();
                double trackPointY = trackPoints.getLat();
                double trackPointAltitude = trackPoints.getAlt();
                long trackPointTime = trackPoints.getTime();
                trackRecord.points.add(new TrackPoint(trackPointX, trackPointY, trackPointAltitude, trackPointTime));
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        } finally {
            trackPointsCursor.close();
        }

        return trackRecord;
    }

    /**
     * Only registers for change notifications; the track itself is first loaded when its points
     * next change.
     */
    public void startMonitoringTrack(long currentTrackId) {
        mCurrentTrackId = currentTrackId;
        mContext.getContentResolver().registerContentObserver(TracksContract.getPointsUri(mCurrentTrackId), true, mCurrentTrackObserver);
    }

    /**
     * Stops reloading the current track, but mCurrentTrack and its path are kept and still drawn.
     */
    public void stopMonitoringTrack() {
        mContext.getContentResolver().unregisterContentObserver(mCurrentTrackObserver);
    }

    /**
     * Removes the observers registered by the constructor and startMonitoringTrack, when the layer
     * is discarded.
     */
    public void release() {
        mContext.getContentResolver().unregisterContentObserver(mTrackListObserver);
        stopMonitoringTrack();
    }
}
