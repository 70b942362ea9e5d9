/*
 * Handles a single map source for query, update and delete, working against a shared
 * MapSourceDatabase. The source id is read from the last path segment and passed on as a string.
 * Selection arguments are ignored by all three operations.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;

import com.rallabex.maps.provider.db.MapSourceDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class MapSourcePlugin extends ContentProviderPlugin {

    private final MapSourceDatabase mMapSourceDatabase;

    public MapSourcePlugin(MapSourceDatabase mapSourceDatabase) {
        mMapSourceDatabase = mapSourceDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A path ending in 5 queries source 5; an empty segment list throws
        // IndexOutOfBoundsException.
        return mMapSourceDatabase.getMapSource(pathSegments.get(pathSegments.size() - 1));
    }

    @Override
    public int update(List<String> pathSegments, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        String mapSourceId = pathSegments.get(pathSegments.size() - 1);
        return mMapSourceDatabase.updateMapSource(mapSourceId, contentValues);
    }

    @Override
    public int delete(List<String> pathSegments, String selection, String[] selectionArgs) {
        String mapSourceId = pathSegments.get(pathSegments.size() - 1);
        // Deletes by id alone; the caller's selection is not applied.
        return mMapSourceDatabase.deleteMapSource(mapSourceId);
    }
}
