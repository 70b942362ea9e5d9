/*
 * Loads every row and column at one URI on a background thread and keeps watching that data. The
 * returned cursor is registered with the loader's ForceLoadContentObserver, so a change to the
 * data behind it makes the loader load again.
 */
package com.rallabex.maps.app.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.Loader;

/* package */  class FilteredCursorLoader extends AsyncTaskLoader<Cursor> {
   private final Loader<Cursor>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();
   private final Uri mUri;
   Cursor mCursor;

   public FilteredCursorLoader(Context context, Uri uri) {
      super(context);
      mUri = uri;
   }

   @Override public Cursor loadInBackground() {
      Cursor cursor = ContentResolverCompat.query(getContext().getContentResolver(),
                                                  mUri,
                                                  null,
                                                  null,
                                                  null, null, null);
      if(cursor != null) {
         try {
            // Ensure the cursor window is filled
            cursor.getCount();
            // The observer is registered only after counting. If either step throws, the cursor is
            // closed before the exception propagates, so it does not stay open.
            cursor.registerContentObserver(mObserver);
         } catch(RuntimeException ex) {
            cursor.close();
            throw ex;
         }
      }
      return cursor;
   }

}
