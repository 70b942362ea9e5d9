/*
 * Reads the recording state row: the current track ID, whether recording is on, the distance
 * covered as a float and the start time as a long. Each column is found by its name from
 * TracksContract.CurrentStateColumns.
 */
package com.rallabex.maps.provider.cursors;

import android.database.Cursor;

import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.provider.cursor.CursorWrapperBase;

public class TracksStateCursor extends CursorWrapperBase {
    public TracksStateCursor(Cursor cursor) {
        super(cursor);
    }

    public long getTrackId() {
        return getLong(getCachedColumnIndexOrThrow(TracksContract.CurrentStateColumns.TRACK_ID));
    }

    /**
     * Unlike TracksCursor.isSelected, which compares an int with zero, this relies on the base
     * class getBoolean.
     */
    public boolean getIsRecording() {
        return getBoolean(getCachedColumnIndexOrThrow(TracksContract.CurrentStateColumns.IS_RECORDING));
    }

    public float getTrackDistance() {
        return getFloat(getCachedColumnIndexOrThrow(TracksContract.CurrentStateColumns.TRACK_DISTANCE));
    }

    public long getTrackStartTime() {
        return getLong(getCachedColumnIndexOrThrow(TracksContract.CurrentStateColumns.TRACK_START_TIME));
    }
}
