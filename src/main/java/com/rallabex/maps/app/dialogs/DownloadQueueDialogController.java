/*
 * Lists the active map sources with live counts of their queued tile downloads, and lets the user
 * clear the download queue, either wholly or per source. init wires the reset button and a
 * RecyclerView, then starts a loader on the map-source table. Each finished load is filtered to
 * active sources on a background AsyncTask before it reaches the adapter. Each row builds a
 * TileCounter for its source and pushes its current count once on bind. After that it listens for
 * changes only while the row is attached to the window. onDestroy detaches the adapter and
 * destroys the loader started in init.
 */
package com.rallabex.maps.app.dialogs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.adapters.CursorRecyclerViewAdapter;
import com.rallabex.maps.app.AppViewHolder;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardBinder;
import com.rallabex.maps.app.cards.CardRepository;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.CardContainerView;
import com.rallabex.maps.provider.contracts.DownloadQueueContract;
import com.rallabex.maps.provider.contracts.MapSourceContract;

import java.util.Observable;
import java.util.Observer;

/**
 * The controller is also the loader callback object, so onCreateLoader, onLoadFinished and
 * onLoaderReset run on it for the loader id chosen in init.
 */
public class DownloadQueueDialogController implements DialogController,
                                                      LoaderManager.LoaderCallbacks<Cursor> {

   public static final String TAG = "tag_download_queue_dialog_controller";
   public static final int LAYOUT = R.layout.view_queue_progress_dialog;
   /**
    * Receives both clear actions: the call with no argument clears the whole queue, and the call
    * with a URI clears one map source.
    */
   private final AppViewHolder.Controller mController;
   private final ContentResolver          mContentResolver;
   private final Context                  mContext;
   private final LoaderManager            mLoaderManager;
   private       DownloadQueueProgressAdapter mListAdapter;
   private       RecyclerView                 mRecyclerView;
   private       int                          mLoaderId;

   public DownloadQueueDialogController(final AppViewHolder.Controller controller,
                                        final ContentResolver contentResolver,
                                        final Context context,
                                        final LoaderManager loaderManager) {
      mController = controller;
      mContentResolver = contentResolver;
      mContext = context;
      mLoaderManager = loaderManager;
   }

   @Override public void init(@NonNull final View dialogView,
                              @NonNull final DialogInterface.OnDismissListener dismissListener,
                              Bundle savedInstanceState) {
      Analytics.trackEvent(TAG);

      TextView resetButton = dialogView.findViewById(android.R.id.button1);
      resetButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(final View v) {
            // Clears the whole queue first and then closes the dialog through the hosting
            // fragment.
            mController.onClearCacheQueueClicked();
            dismissListener.onDismiss(null);
         }
      });

      mRecyclerView = dialogView.findViewById(R.id.dialog_list);
      RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(dialogView.getContext());
      mRecyclerView.setLayoutManager(layoutManager);
      // The adapter starts without a cursor; rows appear only after the first filtered load
      // reaches onPostExecute.
      mListAdapter = new DownloadQueueProgressAdapter(null,
                                                      new CardContainerView.OnMenuButtonClickListener
                                                            () {
         @Override public void onMenuClicked(@NonNull final View menuView, final Card card) {
            // A row button clears only the queue of that row's map source, identified by the
            // card's URI, and leaves the dialog open.
            mController.onClearCacheQueueClicked(card.getUri());
         }
      });
      mRecyclerView.setAdapter(mListAdapter);
      // A new id on each init starts a fresh loader instead of reusing one from an earlier dialog;
      // onDestroy destroys it with the dialog.
      mLoaderId = Utils.makeUniqueIntId();
      mLoaderManager.initLoader(mLoaderId, null, this);
   }

   @Override public void onDestroy() {
      // Both fields used here are set in init, so this relies on init having run; the loader is
      // destroyed by the id stored there.
      mRecyclerView.setAdapter(null);
      mLoaderManager.destroyLoader(mLoaderId);
   }

   @Override public void update(final Object arg) {

   }

   @Override public void onSaveInstanceState(final Bundle outState) {

   }

   @Override public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
      // No projection, selection or sort order is given, so every column of every map source row
      // is loaded, and filtering happens afterwards.
      return new CursorLoader(mContext, MapSourceContract.MAP_SOURCES_URI, null, null, null, null);
   }

   /**
    * CursorLoader delivers again when the observed data changes, and each delivery starts its own
    * filtering task.
    */
   @Override public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
      /**
       * Keep only the active map sources in the data.
       *
       * The operation is running in AsyncTask because of database access needed
       */
      new AsyncTask<Void, Void, Cursor>() {
         @Override protected Cursor doInBackground(final Void... params) {
            return ProviderHelper.filterByActiveMapSources(mContentResolver, cursor);
         }

         @Override protected void onPostExecute(final Cursor cursor) {
            // onPostExecute runs on the main thread, where the adapter may be changed.
            mListAdapter.onCursorChanged(cursor);
         }
      }.execute();
   }

   @Override public void onLoaderReset(final Loader<Cursor> loader) {
      // Drops the adapter's cursor once the loader's data is no longer valid, for example after
      // destroyLoader in onDestroy.
      mListAdapter.onCursorChanged(null);
   }

   private class DownloadQueueProgressAdapter extends CursorRecyclerViewAdapter< DownloadQueueProgressAdapter.ViewHolder> {
      private final CardContainerView.OnMenuButtonClickListener mOnMenuButtonClickListener;

      DownloadQueueProgressAdapter(final Cursor cursor,
                                       final CardContainerView.OnMenuButtonClickListener onClickListener) {
         super(cursor, null);
         mOnMenuButtonClickListener = onClickListener;
      }

      @Override public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(
               R.layout.view_download_queue_list_item,
               parent,
               false);
         return new ViewHolder(view);
      }

      @Override public void onBindViewHolder(final ViewHolder holder, final Cursor cursor) {
         holder.bind(cursor);
      }

      @Override public void onViewAttachedToWindow(final ViewHolder holder) {
         super.onViewAttachedToWindow(holder);
         // A row listens for queue changes only while it is attached to the window; unsubscribe on
         // detach keeps off-screen rows from holding registrations.
         holder.subscribe();
      }

      @Override public void onViewDetachedFromWindow(final ViewHolder holder) {
         super.onViewDetachedFromWindow(holder);
         holder.unsubscribe();
      }

      class ViewHolder extends RecyclerView.ViewHolder {

         private final TextView mFirstTextLabel;
         private final TextView mSecondTextView;
         private final View     mClearQueueButton;
         /**
          * Replaced on every bind, so subscribe and unsubscribe act on the counter for the row's
          * current source. RecyclerView binds a row before attaching it, which makes this field
          * non-null when subscribe runs.
          */
         private       TileCounter  mTileCounterObservable;


         ViewHolder(final View itemView) {
            super(itemView);
            mFirstTextLabel = itemView.findViewById(android.R.id.text1);
            mSecondTextView = itemView.findViewById(android.R.id.text2);
            mClearQueueButton = itemView.findViewById(android.R.id.button2);
         }

         public void bind(final Cursor cursor) {
            // Builds a card for the map source at the cursor's current position; the card's URI
            // identifies the source further down.
            final Card card = CardRepository.MAP_SOURCE_SCHEMA.createCard(cursor);
            mFirstTextLabel.setText(card.getProperty(MapSourceContract.PROPERTY_MAP_NAME).getValue());

            // The counter gets the whole-queue URI and this source's count URI. The count URI is
            // built from the last path segment of the card's URI, so a card URI ending in /7 gives
            // the count URI for source 7.
            mTileCounterObservable = new
                  TileCounter(mContext,
                              DownloadQueueContract.getQueueUri(),
                              DownloadQueueContract.getServerQueueCountUri(card.getUri()
                                                                               .getLastPathSegment()));

            // The observer expects an Integer count and shows it through the
            // card_queued_tiles_counter string.
            CardBinder.bind(new Observer() {
               @Override public void update(final Observable observable, final Object arg) {
                  mSecondTextView.setText(mContext.getResources().getString(R.string
                                                                                  .card_queued_tiles_counter,
                                                                            (Integer) arg));
               }
            }, mTileCounterObservable);
            // Pushes a first count at bind time, so the row shows a number without waiting for a
            // queue change.
            mTileCounterObservable.onUpdateObservers();

            mClearQueueButton.setOnClickListener(new View.OnClickListener() {
               @Override public void onClick(final View v) {
                  // The click passes the clear button itself as the menu view, together with the
                  // row's card.
                  mOnMenuButtonClickListener.onMenuClicked(v, card);
               }
            });
         }

         public void subscribe() {
            mTileCounterObservable.register();
         }

         public void unsubscribe() {
            mTileCounterObservable.unregister();
         }
      }
   }
}
