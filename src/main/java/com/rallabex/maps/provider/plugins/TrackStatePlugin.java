/*
 * Exposes track state as a content-provider plugin: reads return the database's current-state
 * cursor, and writes pass the values straight to its state update, ignoring all filtering
 * arguments.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.rallabex.maps.provider.db.TracksDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class TrackStatePlugin extends ContentProviderPlugin {
    @NonNull
    private final TracksDatabase mTracksDatabase;

    public TrackStatePlugin(TracksDatabase tracksDatabase) {
        mTracksDatabase = tracksDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Path, projection, selection and sort order are not used, so every query gets the same
        // state cursor.
        return mTracksDatabase.getCurrentStateCursor();
    }

    @Override
    public int update(List<String> pathSegments, ContentValues values, String selection, String[] selectionArgs) {
        return mTracksDatabase.updateState(values);
    }
}
