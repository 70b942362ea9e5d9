/*
 * Reads, updates and deletes one track, addressed by the id in the last path segment, against the
 * shared TracksDatabase. The id is passed on as a string, and selection arguments are never
 * applied.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.rallabex.maps.provider.db.TracksDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class TrackPlugin extends ContentProviderPlugin {

    private final TracksDatabase mTracksDatabase;

    public TrackPlugin(TracksDatabase tracksDatabase) {
        mTracksDatabase = tracksDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String trackId = pathSegments.get(pathSegments.size() - 1);
        return mTracksDatabase.getTrackCursor(trackId);
    }

    @Override
    public int update(@NonNull List<String> pathSegments,
                      ContentValues contentValues, String selection, String[] selectionArgs) {
        String trackId = pathSegments.get(pathSegments.size() - 1);
        // For a path ending in 42, only track 42 receives the values, whatever selection is
        // passed.
        return mTracksDatabase.updateTrack(trackId, contentValues);
    }

    @Override
    public int delete(@NonNull List<String> pathSegments, String selection, String[] selectionArgs) {
        String trackId = pathSegments.get(pathSegments.size() - 1);
        // Deletes by id alone, whatever selection the caller gives.
        return mTracksDatabase.deleteTrack(trackId);
    }
}
