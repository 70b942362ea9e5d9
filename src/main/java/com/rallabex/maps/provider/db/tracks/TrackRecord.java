/*
 * Models one track row and moves it between forms using the same column keys. A Cursor row or a
 * Bundle can be read into a record, and a record can be written out as a Bundle or as
 * ContentValues. It also builds the per-track URI under the track list URI that updates and
 * deletes address. The points list starts empty, and none of these conversions fill it or write it
 * out.
 */
package com.rallabex.maps.provider.db.tracks;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.provider.contracts.TracksContract;

import java.util.ArrayList;
import java.util.List;

public class TrackRecord {

    /**
     * Set only by the constructor. toContentValues leaves it out, so an update reaches the row
     * through getUpdateUri instead.
     */
    public final long id;
    @Nullable
    public String name;
    @Nullable
    public String description;
    @Nullable
    public String date;
    @Nullable
    public String distance;
    public boolean isSelected;

    @NonNull
    public List<TrackPoint> points = new ArrayList<>();

    public TrackRecord(long _id) {
        id = _id;
    }

    @NonNull
    public static TrackRecord newInstance(@NonNull Cursor cursor) {
        TrackRecord trackRecord = new TrackRecord(cursor.getLong(cursor.getColumnIndex("_id")));
        trackRecord.name = cursor.getString(cursor.getColumnIndex("title"));
        trackRecord.description = cursor.getString(cursor.getColumnIndex("description"));
        trackRecord.date = cursor.getString(cursor.getColumnIndex("date"));
        trackRecord.distance = cursor.getString(cursor.getColumnIndex("distance"));
        // Only a stored value of exactly 1 reads as selected; 0 or any other integer gives false.
        trackRecord.isSelected = cursor.getInt(cursor.getColumnIndex("is_selected")) == 1;
        return trackRecord;
    }

    @NonNull
    public static TrackRecord newInstance(@NonNull Bundle bundle) {
        // Bundle.getLong gives 0 when the key is missing, so a Bundle without an id yields a
        // record with id 0.
        TrackRecord trackRecord = new TrackRecord(bundle.getLong("_id"));
        trackRecord.name = bundle.getString("title");
        trackRecord.description = bundle.getString("description");
        trackRecord.date = bundle.getString("date");
        trackRecord.distance = bundle.getString("distance");
        trackRecord.isSelected = bundle.getBoolean("is_selected");
        return trackRecord;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("_id", id);
        bundle.putString("title", name);
        bundle.putString("description", description);
        bundle.putString("date", date);
        bundle.putString("distance", distance);
        bundle.putBoolean("is_selected", isSelected);
        return bundle;
    }
    
    public Uri getUpdateUri() {
        return Uri.withAppendedPath(TracksContract.getTrackListUri(), Long.toString(id));
    }

    @NonNull
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();
        content.put("title", name);
        content.put("description", description);
        content.put("date", date);
        content.put("distance", distance);
        // Written as a boolean, while the Cursor factory reads this column back as an int and
        // compares it with 1.
        content.put("is_selected", isSelected);
        return content;
    }

    /**
     * Builds the same URI shape as getUpdateUri, but takes any id without needing a record.
     */
    public static Uri getDeleteUri(long trackId) {
        return Uri.withAppendedPath(TracksContract.getTrackListUri(), Long.toString(trackId));
    }
}
