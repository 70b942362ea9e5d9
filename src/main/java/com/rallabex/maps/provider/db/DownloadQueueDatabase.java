/*
 * Stores the download queue as (tile key, server ID) pairs in SQLite. A unique index on the pair,
 * together with replace in queueTile, keeps each tile for a given server to one row. Callers can
 * read the whole queue, count one server's entries through a CountMatrixCursor, and remove entries
 * by a selection.
 */
package com.rallabex.maps.provider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.provider.CountMatrixCursor;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;

public class DownloadQueueDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "downloadQueue.db";
    private static final String QUEUE_INDEX_NAME = "queue_index";

    public static final String TABLE_QUEUE = "queue";

    public DownloadQueueDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_QUEUE + " (" +
                DownloadQueueContract.TILE_KEY + " INTEGER," +
                DownloadQueueContract.SERVER_ID + " INTEGER);");
        // This index is what makes replace in queueTile drop a duplicate pair instead of adding a
        // second row.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX " + QUEUE_INDEX_NAME
                + " ON " + TABLE_QUEUE + " (" +
                DownloadQueueContract.TILE_KEY + "," +
                DownloadQueueContract.SERVER_ID + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public long queueTile(ContentValues cv) {
        // Replace deletes any row with the same tile key and server ID before inserting, so
        // queueing tile 42 for server 3 twice leaves one row. It returns the new row ID, or -1 on
        // error.
        return getWritableDatabase().replace(TABLE_QUEUE, null, cv);
    }

    public Cursor getQueueCursor() {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(TABLE_QUEUE, null, null, null, null, null, null);
    }

    public Cursor getServerQueueCountCursor(String serverID) {
        return new CountMatrixCursor(getCount(serverID));
    }

    /**
     * Fetches every matching row and counts them from the cursor, closing the cursor before
     * returning.
     */
    private long getCount(String serverID) {
        String countQuery = "SELECT  * FROM " + TABLE_QUEUE + " where "
                + DownloadQueueContract.SERVER_ID + "=?;";
        SQLiteDatabase db = getReadableDatabase();
        // The server ID is bound as an argument rather than joined into the SQL text.
        Cursor cursor = db.rawQuery(countQuery, new String[] {String.valueOf(serverID)});
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    public int dequeueTile(String whereClause, @Nullable String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        // When whereArgs is null, the whereClause is ignored and every queued row is deleted.
        // Otherwise both are passed on, as with DownloadQueueContract.DELETE_WHERE, which takes
        // the tile key and then the server ID.
        return whereArgs != null ?
                db.delete(TABLE_QUEUE, whereClause, whereArgs) :
                db.delete(TABLE_QUEUE, null, null);
    }
}
