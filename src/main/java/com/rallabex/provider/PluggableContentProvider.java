/*
 * Routes each content provider call to a registered plugin chosen by matching the URI against
 * patterns added at registration. Query, update and delete pass the URI's path segments to the
 * plugin; insert passes the whole URI. After each write, observers of that URI are notified, and
 * query cursors are set to watch the URI, so they refresh when a later write notifies it.
 */
package com.rallabex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.List;

public abstract class PluggableContentProvider extends ContentProvider {
    /**
     * Maps URI patterns to match ids; mPlugins maps those same ids to plugins, so both are filled
     * together at registration.
     */
    private final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    @NonNull
    private SparseArray<ContentProviderPlugin> mPlugins = new SparseArray<>();

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProviderPlugin plugin = findPluginForUri(uri);
        List<String> pathSequence = uri.getPathSegments();
        Cursor result = plugin.query(pathSequence, projection, selection, selectionArgs, sortOrder);
        // Without a context there is no resolver, so the cursor is returned without change
        // notification.
        if (getContext() != null) {
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return result;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        ContentProviderPlugin plugin = findPluginForUri(uri);
        // findPluginForUri throws for an unmatched URI, so an unknown URI raises
        // IllegalArgumentException here rather than returning null.
        return (plugin != null) ? plugin.getType() : null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        ContentProviderPlugin plugin = findPluginForUri(uri);
        Uri newRecordUri = plugin.insert(uri, values);

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return newRecordUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        ContentProviderPlugin plugin = findPluginForUri(uri);
        List<String> pathSequence = uri.getPathSegments();
        int deletedCount = plugin.delete(pathSequence, selection, selectionArgs);

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deletedCount;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentProviderPlugin plugin = findPluginForUri(uri);
        List<String> pathSequence = uri.getPathSegments();
        int updatedCount = plugin.update(pathSequence, values, selection, selectionArgs);

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return updatedCount;
    }

    @Deprecated
    public void registerPlugin(String authority, @NonNull ContentProviderPlugin plugin) {
        // Ids start at 1000 and grow with the plugin count: the first plugin gets 1000, the second
        // 1001.
        int matchId = mPlugins.size() + 1000;
        plugin.addMatchPath(authority, URI_MATCHER, matchId);

        mPlugins.put(matchId, plugin);
    }

    public void registerPlugin(String authority, ContentProviderPlugin plugin, String matchPath) {
        int matchId = mPlugins.size() + 1000;
        URI_MATCHER.addURI(authority, matchPath, matchId);

        mPlugins.put(matchId, plugin);
    }

    private ContentProviderPlugin findPluginForUri(Uri uri) {
        int match = URI_MATCHER.match(uri);
        // Any call with an unregistered URI fails here with IllegalArgumentException.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        } else {
            return mPlugins.get(match);
        }
    }
}
