/*
 * Wraps a cursor so that each column name is resolved to an index once and then read back from a
 * map. The boolean and _id readers build on that lookup.
 */
package com.rallabex.provider.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the typed cursors: looks each column index up once per name.
 */
public class CursorWrapperBase extends CursorWrapper {

    private final Map<String, Integer> mColumnIndexes = new HashMap<>();

    public CursorWrapperBase(Cursor cursor) {
        super(cursor);
    }

    public int getCachedColumnIndexOrThrow(String columnName) {
        Integer index = mColumnIndexes.get(columnName);
        if (index == null) {
            // Throws IllegalArgumentException for an unknown column, so a name that fails is never
            // cached.
            index = getColumnIndexOrThrow(columnName);
            mColumnIndexes.put(columnName, index);
        }
        return index;
    }

    /**
     * Any non-zero value is true.
     */
    public boolean getBoolean(int columnIndex) {
        return getInt(columnIndex) != 0;
    }

    public long getId() {
        // The cursor's projection has to include the _id column.
        return getLong(getCachedColumnIndexOrThrow(BaseColumns._ID));
    }
}
