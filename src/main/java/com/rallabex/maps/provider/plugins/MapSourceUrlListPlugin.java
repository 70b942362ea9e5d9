/*
 * Lists the URLs of one map source and inserts new URL rows. For queries, the source id sits
 * second from the end of the path, so the path ends in the id followed by one more segment.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.rallabex.maps.provider.db.MapSourceDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class MapSourceUrlListPlugin extends ContentProviderPlugin {

    private final MapSourceDatabase mMapSourceDatabase;

    public MapSourceUrlListPlugin(MapSourceDatabase mapSourceDatabase) {
        mMapSourceDatabase = mapSourceDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String mapId = pathSegments.get(pathSegments.size() - 2);
        return mMapSourceDatabase.getUrls(mapId);
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // The path's source id is not passed on here, so any link to a source must come from the
        // values. The new row id is appended to the request URI.
        return Uri.withAppendedPath(uri,
                Long.toString(mMapSourceDatabase.insertUrl(contentValues)));
    }
}
