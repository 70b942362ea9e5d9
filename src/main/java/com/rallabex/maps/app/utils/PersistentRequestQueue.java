/*
 * Implements a tile request queue stored in a content provider. add and clear write rows through
 * the ContentResolver. take reads from a cached cursor that starts after the last row and walks
 * backwards, so the last rows of the query come out first. A ContentObserver re-queries that
 * cursor when the queue URI changes, at most once per MIN_PROCESSING_INTERVAL unless the queue
 * looks empty; otherwise it only marks mNeedsRefresh. The cursor position serves as the remaining
 * count, and registerObserver must run before take, which uses mCursor without a null check.
 */
package com.rallabex.maps.app.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;
import com.rallabex.thread.RequestQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PersistentRequestQueue implements RequestQueue<Tile> {

    public interface OnSizeChangedListener {
        void onSizeChanged(int size);
    }

    private final OnSizeChangedListener mOnSizeChangedListener;
    /**
     * Static, so each constructor overwrites it and all instances share the last lagInterval
     * passed; the unit is milliseconds, compared against Date time.
     */
    private static long MIN_PROCESSING_INTERVAL = 3000;

    private final ContentResolver mContentResolver;
    private final ContentObserver mContentObserver;

    /**
     * Wall-clock time of the last observer-driven re-query; removeTileRequest sets it to 0 so the
     * next change always passes the interval test.
     */
    private long mLastQueryTime;

    private Cursor mCursor;
    /**
     * Set when a change arrived inside the interval and the re-query was skipped, so the cursor
     * may hold rows that are already gone.
     */
    private boolean mNeedsRefresh;

    public PersistentRequestQueue(@NonNull ContentResolver contentResolver,
                                  OnSizeChangedListener onSizeChangedListener, long lagInterval) {

        this.mContentResolver = contentResolver;
        this.mOnSizeChangedListener = onSizeChangedListener;

        MIN_PROCESSING_INTERVAL = lagInterval;
        
        // A Handler built with no arguments binds to the constructing thread's Looper, so onChange
        // runs on that thread.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                synchronized (PersistentRequestQueue.this) {
                    long currentTime = generateCurrentTime();
                    // Example with an interval of 3000: last query at 10000 and a change at 12000
                    // gives 2000, which is not over 3000, so the change is only flagged unless
                    // getSize is 0.
                    if (currentTime - mLastQueryTime > MIN_PROCESSING_INTERVAL
                            || getSize() == 0) {
                        reQueryCursor();
                        mLastQueryTime = currentTime;
                        mNeedsRefresh = false;
                        if (mOnSizeChangedListener != null)
                            mOnSizeChangedListener.onSizeChanged(getSize());
                    } else
                        mNeedsRefresh = true;
                    // Runs on both branches, waking one thread waiting on this queue's monitor
                    // even when the cursor was not refreshed.
                    PersistentRequestQueue.this.notify();
                }
            }

            @Override
            public void onChange(boolean selfChange) {
                this.onChange(selfChange, null);
            }
        };
    }

    @Override
    public synchronized void add(@NonNull Tile request) {
        ContentValues values = new ContentValues();
        values.put(DownloadQueueContract.TILE_KEY, request.key);
        values.put(DownloadQueueContract.SERVER_ID, request.serverId);
        mContentResolver.insert(DownloadQueueContract.getQueueUri(), values);
    }

    @Override
    public synchronized void clear() {
        mContentResolver.delete(DownloadQueueContract.getQueueUri(), null, null);
    }

    @Override
    @Nullable
    public synchronized Tile take() {
        Tile result = null;
        // From position getCount the first moveToPrevious lands on the last row. Example with 3
        // rows: position 3, then take reads row 2 and leaves position 2, which getSize reports as
        // 2 remaining.
        if (mCursor.moveToPrevious()) {
            Long key = mCursor.getLong(mCursor.getColumnIndex(DownloadQueueContract.TILE_KEY));
            Integer serverId = mCursor.getInt(mCursor.getColumnIndex(DownloadQueueContract.SERVER_ID));

            result = Tile.newInstance(key, serverId);
            // The delete fires the observer, but the row stays in the current cursor snapshot
            // until a re-query.
            removeTileRequest(result);
        }
        return result;
    }

    @Override
    public synchronized boolean isEmpty() {
        // After take moves past row 0 the position is -1, so getSize returns -1 instead of 0;
        // isBeforeFirst catches that case.
        return getSize() == 0
                || !mCursor.isClosed() && mCursor.isBeforeFirst();
    }

    public void registerObserver() {
        registerObserver(true);
    }

    /**
     * With isUpdate false no cursor is loaded here; getSize or the first change notification loads
     * it later.
     */
    public void registerObserver(boolean isUpdate) {
        mContentResolver.registerContentObserver(
                DownloadQueueContract.getQueueUri(), true, mContentObserver);
        if (isUpdate)
            reQueryCursor();
    }

    private long generateCurrentTime() {
        return new Date().getTime();
    }

    /**
     * The query has no selection or sort order, so row order is the provider's default; parking
     * the cursor after the last row sets up the backward walk in take.
     */
    private void reQueryCursor() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        mCursor = mContentResolver.query(
                DownloadQueueContract.getQueueUri(), null, null, null, null);
        if (mCursor != null)
            mCursor.moveToPosition(mCursor.getCount());
    }

    public void unregisterObserver() {
        mContentResolver.unregisterContentObserver(mContentObserver);
        if (mCursor != null)
            mCursor.close();
    }

    private void removeTileRequest(@NonNull Tile tile) {
        Uri uri = DownloadQueueContract.getQueueUri();
        // When the queue is drained or a change was skipped, zeroing the timestamp lets the change
        // caused by this delete re-query at once.
        if (getSize() == 0 || mNeedsRefresh)
            mLastQueryTime = 0;
        mContentResolver.delete(uri,
                DownloadQueueContract.DELETE_WHERE,
                new String[]{Long.toString(tile.key), Integer.toString(tile.serverId)});

    }

    /**
     * The position equals the rows still below it; a missing or closed cursor is re-queried first,
     * which also resets the count to all rows.
     */
    public synchronized int getSize() {
        if (mCursor == null || mCursor.isClosed())
            reQueryCursor();
        return mCursor.getPosition();
    }

    /**
     * Builds one insert per tile and sends them in a single applyBatch call; an empty list sends
     * an empty batch, and provider failures propagate as the declared exceptions.
     */
    public void add(List<Tile> requests) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        for (Tile request : requests) {
            operations.add(ContentProviderOperation.newInsert(DownloadQueueContract.getQueueUri())
                    .withValue(DownloadQueueContract.TILE_KEY, request.key)
                    .withValue(DownloadQueueContract.SERVER_ID, request.serverId)
                    .withYieldAllowed(false)
                    .build());
        }
        mContentResolver.applyBatch("com.coderminus.maps.provider", operations);
    }

    /**
     * Deletes only the queued rows whose server matches serverId through WHERE_SERVER_ID; the
     * cursor updates only through the observer.
     */
    public void clear(String serverId) {
        mContentResolver.delete(DownloadQueueContract.getQueueUri(), DownloadQueueContract.WHERE_SERVER_ID, new String[]{serverId});
    }
}
