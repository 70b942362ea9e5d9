/*
 * Returns the tile count for one cached map source. The source id is the second-to-last path
 * segment parsed as an int, so a non-numeric segment throws NumberFormatException before any query
 * runs.
 */
package com.rallabex.maps.provider.plugins;

import android.database.Cursor;

import com.rallabex.maps.provider.db.MapSourceDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class TilesCacheTileCountPlugin extends ContentProviderPlugin {

    private final MapSourceDatabase mMapSourceDatabase;

    public TilesCacheTileCountPlugin(MapSourceDatabase mapSourceDatabase) {
        this.mMapSourceDatabase = mapSourceDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int id = Integer.parseInt(pathSegments.get(pathSegments.size() - 2));
        return mMapSourceDatabase.getTileCount(id);
    }
}
