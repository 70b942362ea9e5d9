/*
 * Answers a query with the download queue count for one server. The server's key is taken as a
 * string from the second-to-last path segment.
 */
package com.rallabex.maps.provider.plugins;

import android.database.Cursor;

import com.rallabex.maps.provider.db.DownloadQueueDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class QueueCountPerServerPlugin extends ContentProviderPlugin {

    private final DownloadQueueDatabase mQueueDatabase;

    public QueueCountPerServerPlugin(DownloadQueueDatabase queueDatabase) {
        mQueueDatabase = queueDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A path with fewer than two segments throws IndexOutOfBoundsException.
        return mQueueDatabase.getServerQueueCountCursor(pathSegments.get(pathSegments.size() - 2));
    }
}
