package com.rallabex.maps.provider.db.tracks;

import android.content.ContentValues;
import android.support.annotation.NonNull;

/**
 * lat, lon and alt are read as Integer, so a stored value is read in integer form; any key missing
 * from the values leaves its field null.
 */
public class TrackPointRecord {

    public Long id;
    public Long trackId;
    public Integer lat;
    public Integer lon;
    public Integer alt;
    public Long time;

    @NonNull
    public static TrackPointRecord newInstance(@NonNull ContentValues contentValues) {
        TrackPointRecord trackPointRecord = new TrackPointRecord();
        trackPointRecord.id = contentValues.getAsLong("_id");
        trackPointRecord.trackId = contentValues.getAsLong("track_id");
        trackPointRecord.lat = contentValues.getAsInteger("lat");
        trackPointRecord.lon = contentValues.getAsInteger("lon");
        trackPointRecord.alt = contentValues.getAsInteger("alt");
        trackPointRecord.time = contentValues.getAsLong("time");
        return trackPointRecord;
    }
}
