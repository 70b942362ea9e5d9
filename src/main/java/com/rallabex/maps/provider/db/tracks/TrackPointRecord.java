package com.rallabex.maps.provider.db.tracks;

import android.content.ContentValues;
import android.support.annotation.NonNull;

/**
 * lat, lon and alt are read as Double, as the REAL columns store them; any key missing from the
 * values leaves its field null.
 */
public class TrackPointRecord {

    public Long id;
    public Long trackId;
    public Double lat;
    public Double lon;
    public Double alt;
    public Long time;

    @NonNull
    public static TrackPointRecord newInstance(@NonNull ContentValues contentValues) {
        TrackPointRecord trackPointRecord = new TrackPointRecord();
        trackPointRecord.id = contentValues.getAsLong("_id");
        trackPointRecord.trackId = contentValues.getAsLong("track_id");
        trackPointRecord.lat = contentValues.getAsDouble("lat");
        trackPointRecord.lon = contentValues.getAsDouble("lon");
        trackPointRecord.alt = contentValues.getAsDouble("alt");
        trackPointRecord.time = contentValues.getAsLong("time");
        return trackPointRecord;
    }
}
