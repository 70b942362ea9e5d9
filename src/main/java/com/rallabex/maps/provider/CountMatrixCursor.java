/*
 * Reports a count through the Cursor interface. It has no columns or rows, but getCount returns
 * the number given, narrowed to int.
 */
package com.rallabex.maps.provider;

import android.database.MatrixCursor;

public class CountMatrixCursor extends MatrixCursor {
    private final long mCount;

    public CountMatrixCursor(long count) {
        super(new String[0]);
        this.mCount = count;
    }

    @Override
    public int getCount() {
        return (int) mCount;
    }
}
