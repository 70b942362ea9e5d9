/*
 * Stores map tile images in a single SQLite table keyed by tile key, in a file under a
 * caller-given folder. The database opens on first use through the synchronized getDatabase. For a
 * new file at version 0, getDatabase creates the folder, the table and a unique index on key, then
 * marks the database as version 1. Adds go through replace, so the index makes a second add for
 * the same key overwrite the earlier row. Lookups, listing and counting all read the same
 * connection.
 */
package com.rallabex.maps.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.utils.Utils;

import java.io.File;
import java.util.Date;

public class FastInDbTilesCache implements ITilesCache {

    /**
     * The database file name
     */
    private static final String DATABASE_NAME = "fastCache.db";

    /**
     * The database version
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_TILES = "tiles";
    private static final String TILES_INDEX_NAME = "tiles_index";

    public static final class TilesColumns implements BaseColumns {
        public static final String KEY = "key";
        public static final String IMAGE = "image";
        public static final String DATE = "date";

        private TilesColumns() {}
    }

    @Nullable
    private SQLiteDatabase db = null;
    private final String mDbPath;

    public FastInDbTilesCache(String dbPath) {
        mDbPath = dbPath;
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (db == null) {
            try {
                Utils.ensureFolderExists(mDbPath);
                // The file name is appended to mDbPath with no separator, so mDbPath has to end
                // with one; for example, cache/ gives cache/fastCache.db.
                db = SQLiteDatabase.openDatabase((mDbPath + DATABASE_NAME), null, SQLiteDatabase.CREATE_IF_NECESSARY);
                int version = db.getVersion();

                // A newly created file reports version 0, which runs onCreate through onUpgrade.
                // setVersion then records 1, so later opens skip this step.
                if (version < DATABASE_VERSION) {
                    onUpgrade(db, version, DATABASE_VERSION);
                    db.setVersion(DATABASE_VERSION);
                }
            } catch (Exception ex) {
                // Any failure to create the folder or to open or set up the database becomes an
                // unchecked exception carrying the path and the message.
                throw new RuntimeException("Failed to open database at <" + mDbPath + "> Exception: " + ex.getMessage());
            }
        }

        return db;
    }

    @Override
    public long addBitmap(String key, byte[] bitmap) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();

        values.put(TilesColumns.KEY, key);
        values.put(TilesColumns.IMAGE, bitmap);
        // The date is stored as epoch milliseconds taken at the moment of the add.
        values.put(TilesColumns.DATE, new Date().getTime());

        // Because of the unique index on key, replace deletes any row with the same key before
        // inserting. It returns the new row id, or -1 on error.
        return db.replace(TABLE_TILES, null, values);
    }

    @Override
    public Cursor findTiles(String key) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_TILES);

        SQLiteDatabase db = getDatabase();
        qb.appendWhere(TilesColumns.KEY + "=");
        // The key is added as an escaped SQL string literal, so quotes inside it are escaped
        // rather than ending the literal. A null key becomes the text null.
        qb.appendWhereEscapeString(String.valueOf(key));

        // Run the query
        return qb.query(db, new String[]{TilesColumns.KEY, TilesColumns.IMAGE, TilesColumns.DATE}, null, null, null, null, null);
    }

    @Override
    public Cursor getTileList() {
        SQLiteDatabase db = getDatabase();
        return db.query(TABLE_TILES, null, null, null, null, null, null);
    }

    @Override
    public Cursor getTileCount() {
        // The count is computed at once and carried only by getCount of the returned cursor, which
        // has no rows.
        return new CountMatrixCursor(getCount());
    }

    @Override
    public void release() {
        // getDatabase opens the database first if it was not open yet.
        SQLiteDatabase db = this.getDatabase();
        db.close();
    }

    public long getCount() {
        return DatabaseUtils.queryNumEntries(getDatabase(), TABLE_TILES);
    }

    public void onCreate(@NonNull SQLiteDatabase db) {
        // Key is declared INTEGER, so SQLite applies integer affinity to the keys it stores.
        db.execSQL("CREATE TABLE " + TABLE_TILES + " ("
                + TilesColumns.KEY + " INTEGER,"
                + TilesColumns.IMAGE + " BLOB,"
                + TilesColumns.DATE + " INTEGER"
                + ");");

        db.execSQL("CREATE UNIQUE INDEX " + TILES_INDEX_NAME + " ON " + TABLE_TILES + " (" + TilesColumns.KEY + ");");
    }

    private void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 0) {
            onCreate(db);
        }

        if (oldVersion == 1) {
            onUpgradeFrom1To2(db);
        }
    }

    private void onUpgradeFrom1To2(SQLiteDatabase db) {

    }

    public long getDbSize() {
        // Size in bytes of the main database file, opening the database first if needed.
        return new File(getDatabase().getPath()).length();
    }
}
