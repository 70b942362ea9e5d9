/*
 * Counts the rows that a content URI returns and pushes the count to java.util.Observer listeners,
 * counting again whenever a second URI reports a change. onUpdateObservers runs the query in an
 * AsyncTask and notifies listeners on the main thread. register and unregister attach and detach
 * the ContentObserver. The count is 0 when the query returns null.
 */
package com.rallabex.maps.app.dialogs;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.Observable;

class TileCounter extends Observable {
    private final Context mContext;
    private final Uri mObserveUri;
    private final Uri mQueryUri;
    private final ContentObserver mContentObserver;

    public TileCounter(Context context, Uri observeUri, Uri queryUri) {
        this.mContext = context;
        this.mObserveUri = observeUri;
        this.mQueryUri = queryUri;

        // The Handler binds to the Looper of the constructing thread, so the counter must be
        // created on a thread that has a Looper, and change callbacks arrive on that thread.
        this.mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                onUpdateObservers();
            }
        };
    }

    public void onUpdateObservers() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Cursor query = mContext.getContentResolver().query(mQueryUri, null, null, null, null);
                int res = 0;
                if (query != null) {
                    res = query.getCount();
                    query.close();
                }
                return res;
            }

            @Override
            protected void onPostExecute(Integer i) {
                // setChanged is required here; without it, notifyObservers skips every observer.
                setChanged();
                notifyObservers(i);
            }
        }.execute();
    }

    /**
     * Does the same as unregister. SelectMapDialogController calls it before it drops a counter on
     * rebind.
     */
    public void destroy() {
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    public void register() {
        // Passing true also reports changes to URIs that lie below mObserveUri.
        mContext.getContentResolver().registerContentObserver(mObserveUri, true, mContentObserver);
    }
}
