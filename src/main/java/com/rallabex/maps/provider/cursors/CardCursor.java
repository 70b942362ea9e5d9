/*
 * Wraps a cursor and reads its rows through a map from names to real column names, then copies
 * rows into a MatrixCursor. createMatrixCursor builds the column list, and toMatrixCursorRow
 * builds the row at the current position. Both walk the same map's keys, so each value lines up
 * with its column as long as the map is not changed between the two calls.
 */
package com.rallabex.maps.provider.cursors;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.rallabex.provider.cursor.CursorWrapperBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CardCursor extends CursorWrapperBase {

    /**
     * Keys are lookup names; values are the column names in the wrapped cursor.
     */
    private final Map<String, String> mProjection;

    public CardCursor(Cursor cursor, Map<String, String> projection) {
        super(cursor);
        mProjection = projection;
    }

    public String getValueForName(String name) {
        // Translates the name to a column through the map, then reads that column of the current
        // row as a string.
        return getString(getCachedColumnIndexOrThrow(mProjection.get(name)));
    }

    public MatrixCursor createMatrixCursor() {
        List<String> columnNames = new ArrayList<>();
        // _id goes first, to match the ID that toMatrixCursorRow puts at index 0.
        columnNames.add(BaseColumns._ID);
        for (String n : mProjection.keySet()) {
            columnNames.add(mProjection.get(n));
        }
        return new MatrixCursor(columnNames.toArray(new String[] {}));
    }

    public String[] toMatrixCursorRow() {
        List<String> stringList = new ArrayList<>();
        // Reads the current row, so the cursor must already sit on a row.
        stringList.add(Long.toString(getId()));
        for (String n : mProjection.keySet()) {
            stringList.add(getValueForName(n));
        }
        return stringList.toArray(new String[] {});
    }
}
