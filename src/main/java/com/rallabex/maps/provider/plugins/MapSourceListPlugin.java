/*
 * Serves the whole list of map sources and adds new ones, using a MapSourceDatabase that is passed
 * in rather than built here. Queries ignore their path and filter arguments.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.rallabex.maps.provider.db.MapSourceDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class MapSourceListPlugin extends ContentProviderPlugin {

    private final MapSourceDatabase mMapSourceDatabase;

    public MapSourceListPlugin(MapSourceDatabase mapSourceDatabase) {
        mMapSourceDatabase = mapSourceDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return mMapSourceDatabase.getMapSources();
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // The new row id is appended to the request URI; for example, new id 7 yields the request
        // URI plus /7.
        return Uri.withAppendedPath(uri,
                Long.toString(mMapSourceDatabase.insertMapSource(contentValues)));
    }
}
