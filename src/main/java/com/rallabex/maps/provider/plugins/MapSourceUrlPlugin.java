/*
 * Updates or deletes one URL belonging to a map source. The path ends in the source id, one more
 * segment and then the URL id, so the source id is third from the end.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;

import com.rallabex.maps.provider.db.MapSourceDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class MapSourceUrlPlugin extends ContentProviderPlugin {

    private final MapSourceDatabase mMapSourceDatabase;

    public MapSourceUrlPlugin(MapSourceDatabase mapSourceDatabase) {
        mMapSourceDatabase = mapSourceDatabase;
    }

    @Override
    public int update(List<String> pathSegments, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        // For segments ending 3, any, 12, the source is 3 and the URL is 12.
        String mapSourceId = pathSegments.get(pathSegments.size() - 3);
        String urlId = pathSegments.get(pathSegments.size() - 1);
        return mMapSourceDatabase.updateMapSourceUrl(mapSourceId, urlId, contentValues);
    }

    @Override
    public int delete(List<String> pathSegments, String selection, String[] selectionArgs) {
        // Delete uses only the URL id; the source id in the path is not checked.
        String urlId = pathSegments.get(pathSegments.size() - 1);
        return mMapSourceDatabase.deleteUrl(urlId);
    }
}
