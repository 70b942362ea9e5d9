/*
 * Keeps app settings in a SQLite table that starts with one row. onCreate makes the table and
 * seeds that row with both flags set to 1. onUpgrade takes a version 1 database to version 2 by
 * adding the metric-units column. Reads return the whole table, and updates apply to every row,
 * which is just the seeded one when no other rows are added.
 */
package com.rallabex.maps.provider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.rallabex.maps.provider.contracts.ConfigurationContract;

public class AppConfigurationDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old version; only the step from
     * 1 to 2 is written.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "app_configuration.db";

    private static final String TAG = "tag_app_configuration_database";

    public AppConfigurationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + ConfigurationContract.TABLE_NAME +
                " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                ConfigurationContract.Columns.IS_DOWNLOAD_ON_MOBILE + " INTEGER," +
                ConfigurationContract.Columns.IS_METRIC_UNITS + " INTEGER" +
                ");");

        // Seeds the settings row; _id is left out, so SQLite assigns it as the rowid.
        ContentValues cv = new ContentValues();
        cv.put(ConfigurationContract.Columns.IS_DOWNLOAD_ON_MOBILE, 1);
        cv.put(ConfigurationContract.Columns.IS_METRIC_UNITS, 1);
        sqLiteDatabase.insert(ConfigurationContract.TABLE_NAME, null, cv);
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // With DATABASE_VERSION at 2, version 1 is the only older version to handle; any other
        // oldVersion leaves the schema as it is.
        if (oldVersion == 1) {
            upgradeTo2(sqLiteDatabase);
        }
    }

    private void upgradeTo2(SQLiteDatabase sqLiteDatabase) {
        // The column must exist before the UPDATE below can set it; in existing rows it starts out
        // NULL.
        sqLiteDatabase.execSQL("ALTER TABLE " + ConfigurationContract.TABLE_NAME +
                " ADD COLUMN " + ConfigurationContract.Columns.IS_METRIC_UNITS + " INTEGER");

        // No WHERE clause, so every existing row gets metric units on, the same default that
        // onCreate seeds.
        sqLiteDatabase.execSQL("UPDATE " + ConfigurationContract.TABLE_NAME +
                " SET " + ConfigurationContract.Columns.IS_METRIC_UNITS + "=1");
    }

    public Cursor getAppConfigurationRecord() {
        SQLiteDatabase db = getReadableDatabase();
        // Returns all columns of all rows in no set order; the caller must close the cursor.
        return db.query(ConfigurationContract.TABLE_NAME,
                null, null, null, null, null, null);
    }

    public int updateConfigurationRecord(ContentValues cv) {
        // A null where clause updates every row; the return value is the number of rows changed.
        return getWritableDatabase().update(ConfigurationContract.TABLE_NAME,
                cv, null, null);
    }
}
