/*
 * Exposes the app configuration record through the provider plugin interface. Every query returns
 * that record's cursor, and every update passes the values on; path, projection, selection and
 * sort arguments are ignored. The plugin builds and owns its own AppConfigurationDatabase from the
 * context.
 */
package com.rallabex.maps.provider.plugins;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallabex.maps.provider.db.AppConfigurationDatabase;
import com.rallabex.provider.ContentProviderPlugin;

import java.util.List;

public class ConfigurationPlugin extends ContentProviderPlugin {

    private final AppConfigurationDatabase mAppConfigurationDatabase;

    public ConfigurationPlugin(Context context) {
        mAppConfigurationDatabase = new AppConfigurationDatabase(context);
    }

    @Override
    public Cursor query(List<String> pathSegments, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return mAppConfigurationDatabase.getAppConfigurationRecord();
    }

    @Override
    public int update(List<String> pathSegments, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        // The selection is not applied, so which rows change is decided by
        // updateConfigurationRecord alone.
        return mAppConfigurationDatabase.updateConfigurationRecord(contentValues);
    }
}
