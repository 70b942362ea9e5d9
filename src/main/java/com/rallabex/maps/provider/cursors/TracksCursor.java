/*
 * Queries and reads the track list. query fetches every track from the track list URI, and the
 * getters read the title and the selected flag of the current row.
 */
package com.rallabex.maps.provider.cursors;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.provider.cursor.CursorWrapperBase;

public class TracksCursor extends CursorWrapperBase {
    public TracksCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Passes null for projection, selection, arguments and sort order, so every column of every
     * track comes back in the provider's default order.
     */
    public static @Nullable TracksCursor query(@NonNull ContentResolver resolver) {
        return new TracksCursor(resolver.query(TracksContract.getTrackListUri(),
                    null,
                    null,
                    null,
                    null));
    }

    public boolean isSelected() {
        // Stored as an integer; any nonzero value counts as selected, so 1 and -1 both give true.
        return getInt(getCachedColumnIndexOrThrow(TracksContract.TracksColumns.IS_SELECTED)) != 0;
    }

    public String getTrackName() {
        return getString(getCachedColumnIndexOrThrow(TracksContract.TracksColumns.TITLE));
    }
}
