/*
 * Returns every track on query and inserts a track row on insert. The insert answers with the
 * request URI plus the new row id, so a caller that reads the last segment gets that id.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.rallabex.maps.provider.db.TracksDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

/**
 * Serves the track list from the TracksDatabase that the provider shares among the track plugins.
 */
public class TrackListPlugin extends ContentProviderPlugin {

    @NonNull
    private final TracksDatabase mTracksDatabase;

    public TrackListPlugin(TracksDatabase tracksDatabase) {
        mTracksDatabase = tracksDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Path, projection, selection and sort order are all ignored; every query returns the full
        // list.
        return mTracksDatabase.getTracksCursor();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(mTracksDatabase.insertTrack(values)));
    }

}
