/*
 * Lists the points of one track and adds new points. For queries, the track id sits second from
 * the end of the path.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.rallabex.maps.provider.db.TracksDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class TrackPointListPlugin extends ContentProviderPlugin {

    @NonNull
    private final TracksDatabase mTracksDatabase;

    public TrackPointListPlugin(TracksDatabase tracksDatabase) {
        mTracksDatabase = tracksDatabase;
    }

    @Override
    public Cursor query(@NonNull List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A path with fewer than two segments throws IndexOutOfBoundsException.
        String trackId = pathSegments.get(pathSegments.size() - 2);
        return mTracksDatabase.getPointsCursor(trackId);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The path's track id is not used on insert, so the values must carry their own track_id,
        // as addPointToTrack in TracksProviderHelper puts in.
        return Uri.withAppendedPath(uri, Long.toString(mTracksDatabase.insertPoint(values)));
    }

}
