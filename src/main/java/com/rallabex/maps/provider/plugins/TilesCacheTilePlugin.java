/*
 * Reads and stores single cached tiles of a map source. Both query and insert take the source id
 * from the third-to-last path segment, parsed as an int, and the tile key from the last segment.
 * Insert stores the bytes under the values' image key and answers with the request URI plus the
 * tile key.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.rallabex.maps.provider.contracts.TilesCacheContract;
import com.rallabex.maps.provider.db.MapSourceDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class TilesCacheTilePlugin extends ContentProviderPlugin {

    private final MapSourceDatabase mMapSourceDatabase;

    public TilesCacheTilePlugin(MapSourceDatabase mapSourceDatabase) {
        mMapSourceDatabase = mapSourceDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int id = Integer.parseInt(pathSegments.get(pathSegments.size() - 3));
        // The tile key is passed on as the raw segment text, without parsing.
        return mMapSourceDatabase.findTiles(id, pathSegments.get(pathSegments.size() - 1));
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> pathSegments = uri.getPathSegments();
        int id = Integer.parseInt(pathSegments.get(pathSegments.size() - 3));
        String tileKey = pathSegments.get(pathSegments.size() - 1);
        // A missing image key gives null bytes, which are passed on as they are.
        mMapSourceDatabase.addBitmap(id, tileKey, values.getAsByteArray("image"));
        return Uri.withAppendedPath(uri, tileKey);
    }

    @Override
    public String getType() {
        return TilesCacheContract.CONTENT_TYPE;
    }
}
