/*
 * Stores recorded tracks, their points and a recording-state row in a local SQLite database.
 * onCreate makes the three tables and inserts the state row with is_recording set to 0.
 * updateState rewrites every row of that table, since it passes no selection. Points link to
 * tracks by track_id, and deleteTrack removes the points before the track. onUpgrade only adds
 * columns, one version at a time, and each query method returns a cursor that the caller must
 * close.
 */
package com.rallabex.maps.provider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

public class TracksDatabase extends SQLiteOpenHelper {

    @SuppressWarnings("unused")
    private static final String TAG = "TracksDatabase";

    private static final String DATABASE_NAME = "tracks.db";
    private static final int DATABASE_VERSION = 5;

    private static final String TRACKS_TABLE_NAME = "tracks";
    private static final String POINTS_TABLE_NAME = "points";
    private static final String CURRENT_STATE_TABLE_NAME = "current_state";


    public TracksDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public Cursor getCurrentStateCursor() {
        final SQLiteDatabase database = getReadableDatabase();
        return database.query(CURRENT_STATE_TABLE_NAME, null, null, null, null, null, null);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TRACKS_TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "description TEXT,"
                + "date TEXT,"
                + "is_selected INTEGER,"
                + "distance REAL"
                + ");");
        db.execSQL("CREATE TABLE " + POINTS_TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "track_id INTEGER,"
                + "lon REAL,"
                + "lat REAL,"
                + "alt REAL,"
                + "time INTEGER"
                + ");");

        db.execSQL("CREATE TABLE " + CURRENT_STATE_TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "is_recording INTEGER,"
                + "track_id INTEGER,"
                + "track_distance REAL,"
                + "track_start_time INTEGER"
                +");");

        // The state row is created only here, so later code updates it instead of inserting; a
        // fresh install starts with is_recording 0 and the other state columns null.
        insertStateRecord(db);
    }

    private void insertStateRecord(@NonNull SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("is_recording", 0);
        db.insert(CURRENT_STATE_TABLE_NAME, null, values);
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, @SuppressWarnings("UnusedParameters") int newVersion) {
        // The checks use <=, so a version 1 database runs all four steps in order while a version
        // 4 one runs only upgradeFrom4to5; the tables must already exist, because the steps only
        // add columns.
        if (oldVersion <= 1) {upgradeFrom1to2(db);}
        if (oldVersion <= 2) {upgradeFrom2to3(db);}
        if (oldVersion <= 3) {upgradeFrom3to4(db);}
        if (oldVersion <= 4) {upgradeFrom4to5(db);}
    }

    private void upgradeFrom4to5(SQLiteDatabase db) {
        // Existing state rows get null in both new columns until updateState writes them.
        db.execSQL("ALTER TABLE "+CURRENT_STATE_TABLE_NAME+" ADD COLUMN track_distance REAL;");
        db.execSQL("ALTER TABLE "+CURRENT_STATE_TABLE_NAME+" ADD COLUMN track_start_time INTEGER;");
    }

    private void upgradeFrom3to4(@NonNull SQLiteDatabase db) {
        // Existing tracks get a null distance until a value is written.
        db.execSQL("ALTER TABLE "+TRACKS_TABLE_NAME+" ADD COLUMN distance REAL;");
    }

    private void upgradeFrom2to3(@NonNull SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+TRACKS_TABLE_NAME+" ADD COLUMN date TEXT;");
    }

    private void upgradeFrom1to2(@NonNull SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+POINTS_TABLE_NAME+" ADD COLUMN alt REAL;");
        db.execSQL("ALTER TABLE "+POINTS_TABLE_NAME+" ADD COLUMN time INTEGER;");
    }

    public Cursor getTracksCursor() {
        final SQLiteDatabase database = getReadableDatabase();
        return database.query(TRACKS_TABLE_NAME, null, null, null, null, null, null);
    }

    public Cursor getPointsCursor(String id) {
        final SQLiteDatabase database = getReadableDatabase();
        // No ORDER BY is given, so points come back in whatever order SQLite returns them.
        return database.query(POINTS_TABLE_NAME, null, "track_id=?", new String[] {id}, null, null, null);
    }

    public int updateTrack(String id, ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        return database.update(TRACKS_TABLE_NAME, values, "_id=?", new String[]{id});
    }

    public int deleteTrack(String id) {
        final SQLiteDatabase database = getWritableDatabase();
        // Points are deleted first so none are left pointing at a missing track; the return value
        // counts only track rows removed, 0 for an unknown id.
        database.delete(POINTS_TABLE_NAME, "track_id=?", new String[]{id});
        return database.delete(TRACKS_TABLE_NAME, "_id=?", new String[]{id});
    }

    public long insertTrack(ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        return database.insert(TRACKS_TABLE_NAME, null, values);
    }

    public long insertPoint(ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        return database.insert(POINTS_TABLE_NAME, null, values);
    }

    public int updateState(ContentValues values) {
        final SQLiteDatabase database = getWritableDatabase();
        // The null where clause updates every row of current_state; onCreate creates a single row,
        // so this works as a single-record write.
        return database.update(CURRENT_STATE_TABLE_NAME, values, null, null);
    }

    public Cursor getTrackCursor(String id) {
        final SQLiteDatabase database = getReadableDatabase();
        return database.query(TRACKS_TABLE_NAME, null, "_id=?", new String[]{id}, null, null, null);
    }
}
