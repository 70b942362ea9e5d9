/*
 * Gives typed access to a track point row. Longitude, latitude and altitude are read as doubles
 * and time as a long, each from the current row by a column name from
 * TracksContract.PointsColumns.
 */
package com.rallabex.maps.provider.cursors;

import android.database.Cursor;

import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.provider.cursor.CursorWrapperBase;

public class TrackPointsCursor extends CursorWrapperBase {

    public TrackPointsCursor(Cursor cursor) {
        super(cursor);
    }

    public double getLon() {
        return getDouble(getCachedColumnIndexOrThrow(TracksContract.PointsColumns.LON));
    }

    public double getLat() {
        return getDouble(getCachedColumnIndexOrThrow(TracksContract.PointsColumns.LAT));
    }

    public double getAlt() {
        return getDouble(getCachedColumnIndexOrThrow(TracksContract.PointsColumns.ALT));
    }

    public long getTime() {
        return getLong(getCachedColumnIndexOrThrow(TracksContract.PointsColumns.TIME));
    }

}
