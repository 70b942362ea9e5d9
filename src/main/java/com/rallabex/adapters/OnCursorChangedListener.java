/*
 * Callback that hands over a replacement Cursor; the recycler adapter accepts null to clear its
 * data.
 */
package com.rallabex.adapters;

import android.database.Cursor;

public interface OnCursorChangedListener {
    void onCursorChanged(Cursor cursor);
}
