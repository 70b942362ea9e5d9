/*
 * Keeps a list of track records, each wrapped with two Path objects. It converts their points from
 * latitude and longitude to pixel coordinates for a zoom level. setZoom passes every track through
 * setTrackZoom, which projects with Mercator at Utils.TILE_SIZE and multiplies by the screen
 * density given to the constructor.
 */
package com.rallabex.maps.app.models;

import android.graphics.Path;
import android.support.annotation.NonNull;

import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.provider.db.tracks.TrackPoint;
import com.rallabex.maps.provider.db.tracks.TrackRecord;
import com.rallabex.utils.Mercator;

import java.util.ArrayList;
import java.util.List;

public class TracksModel {

    private final List<TrackRecordWrapper> mTracks = new ArrayList<>();
    private final float mScaleDensity;

    public TracksModel(float scaleDensity) {
        this.mScaleDensity = scaleDensity;
    }

    public void setTrackZoom(@NonNull TrackRecord track, int zoom) {
        for (TrackPoint point : track.points) {
            // Points already at this zoom keep their pixel values, so a repeated call for the same
            // zoom does no projection work.
            if (point.zoom != zoom) {
                point.zoom = zoom;
                // The density-scaled value is truncated to int, so 300.9 becomes 300.
                point.x = (int) (mScaleDensity * Mercator.lonToX(point.lon, zoom, Utils.TILE_SIZE));
                point.y = (int) (mScaleDensity * Mercator.latToY(point.lat, zoom, Utils.TILE_SIZE));
            }
        }
    }

    public int size() {
        return mTracks.size();
    }

    public TrackRecordWrapper getTrackWrapper(int i) {
        return mTracks.get(i);
    }

    public void setZoom(int zoom) {
        for (TrackRecordWrapper trackWrapper : mTracks) {
            setTrackZoom(trackWrapper.track, zoom);
        }
    }

    public void clear(){
        mTracks.clear();
    }

    public void addTrack(TrackRecord track) {
        mTracks.add(new TrackRecordWrapper(track));
    }

    /**
     * Returns the live list, so changes made through it change this model.
     */
    public List<TrackRecordWrapper> getTrackWrappers() {
        return mTracks;
    }

    public class TrackRecordWrapper {
        public TrackRecord track;
        public Path gpsPaths;
        public Path tempGpsPaths;

        public TrackRecordWrapper(TrackRecord track) {
            this.track = track;
            this.gpsPaths = new Path();
            this.tempGpsPaths = new Path();
        }
    }
}
