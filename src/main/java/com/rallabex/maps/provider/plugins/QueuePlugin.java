/*
 * Fronts the tile download queue. A query returns the whole queue, an insert queues a tile and
 * returns the request URI plus the new row id, and a delete dequeues rows. Unlike the other delete
 * handlers here, delete passes the caller's selection and arguments on unchanged.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.rallabex.maps.provider.db.DownloadQueueDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class QueuePlugin extends ContentProviderPlugin {

    private final DownloadQueueDatabase mDownloadQueueDatabase;

    public QueuePlugin(DownloadQueueDatabase downloadQueueDatabase) {
        mDownloadQueueDatabase = downloadQueueDatabase;
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return mDownloadQueueDatabase.getQueueCursor();
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(mDownloadQueueDatabase.queueTile(values)));
    }

    @Override
    public int delete(List<String> pathSegments, String selection, String[] selectionArgs) {
        // Which rows a null selection removes is left to dequeueTile.
        return mDownloadQueueDatabase.dequeueTile(selection, selectionArgs);
    }
}
