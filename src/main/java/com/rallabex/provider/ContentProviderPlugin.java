/*
 * Base class for handlers that a pluggable content provider dispatches to: query, update, insert
 * and delete throw RuntimeException unless a subclass overrides them, getType returns null, and
 * addMatchPath adds nothing.
 */
package com.rallabex.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.List;

public abstract class ContentProviderPlugin {

    public Cursor query(List<String> pathSequence, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new RuntimeException("Query is not implemented by plugin");
    }

    public int update(List<String> pathSequence, ContentValues values, String selection, String[] selectionArgs) {
        throw new RuntimeException("Update is not implemented by plugin");
    }

    public String getType() {
        return null;
    }

    /**
     * Subclasses registered without an explicit match path must add their URI patterns here under
     * matchId, or no URI reaches them.
     */
    public void addMatchPath(String authority, UriMatcher matchTool, int matchId) {

    }

    @Nullable
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("Insert is not implemented by plugin");
    }

    public int delete(List<String> pathSequence, String selection, String[] selectionArgs) {
        throw new RuntimeException("Delete is not implemented by plugin");
    }
}
