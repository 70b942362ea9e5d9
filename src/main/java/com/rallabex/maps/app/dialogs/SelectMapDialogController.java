/*
 * Shows the map sources in a RecyclerView and reports the tapped one to the AppController. init
 * wires up the list and starts a cursor loader on MAP_SOURCES_URI, whose results fill the
 * SelectMapCursorAdapter. A tap turns the cursor row into a CardCursor, passes its id and map name
 * to onMapSelected, and then dismisses the dialog. Each row also shows how many tiles are cached
 * for its map. Its view holder owns a TileCounter that counts the tiles off the main thread and
 * counts again when the observed tile list changes. The counter listens only while the row is
 * attached to the window.
 */
package com.rallabex.maps.app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.adapters.CursorRecyclerViewAdapter;
import com.rallabex.maps.app.AppController;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardBinder;
import com.rallabex.maps.app.cards.CardRepository;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.DividerItemDecoration;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.contracts.TilesCacheContract;
import com.rallabex.maps.provider.cursors.CardCursor;

import java.util.Observable;
import java.util.Observer;

public class SelectMapDialogController implements DialogController {
    public static final String TAG = "tag_select_map_dialog_controller";
    /**
     * Layout id, which is also passed as the loader id in init.
     */
    static final int LAYOUT = R.layout.view_select_map_dialog;
    private final AppController mAppController;

    private SelectMapCursorAdapter mSelectMapCursorAdapter;
    private RecyclerView mRecyclerView;

    public SelectMapDialogController(AppController appController) {
        this.mAppController = appController;
    }

    @Override
    public void init(View view, final DialogInterface.OnDismissListener dismissListener, Bundle savedInstanceState) {
        Analytics.trackEvent(TAG);
        mRecyclerView = view.findViewById(R.id.dialog_list);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), R.drawable.decoration_divider));

        // The adapter starts with no cursor; the loader started at the end of init supplies one.
        mSelectMapCursorAdapter = new SelectMapCursorAdapter(view.getContext(), null, new CursorRecyclerViewAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClicked(int position, Cursor cursor) {
                onMapClicked(cursor);
                // Dismisses only after the selection has been reported, passing null in place of a
                // DialogInterface.
                dismissListener.onDismiss(null);
            }
        });
        mRecyclerView.setAdapter(mSelectMapCursorAdapter);

        // LAYOUT doubles as the loader id, so it must stay distinct from the ids of other loaders
        // on the same LoaderManager.
        Utils.initCursorLoader(mAppController.getLoaderManager(), view.getContext(), mSelectMapCursorAdapter, MapSourceContract.MAP_SOURCES_URI, LAYOUT);
    }

    private void onMapClicked(Cursor cursor) {
        // Wraps the clicked row with the same map-source schema that the rows are bound with, so
        // the id and name match what the user saw.
        CardCursor mapCursor = CardRepository.MAP_SOURCE_SCHEMA.createCardCursor(cursor);
        mAppController.onMapSelected(mapCursor.getId(), mapCursor.getValueForName(MapSourceContract.PROPERTY_MAP_NAME));
    }

    @Override
    public void onDestroy() {
        mRecyclerView.setAdapter(null);
    }

    @Override
    public void update(Object data) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    private class SelectMapCursorAdapter extends CursorRecyclerViewAdapter<SelectMapCursorAdapter.ViewHolder> {
        private final Context mContext;

        SelectMapCursorAdapter(Context context, Cursor cursor, OnRecyclerItemClickListener onItemClickListener) {
            super(cursor, onItemClickListener);
            this.mContext = context;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
            viewHolder.bind(cursor);
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // A row's TileCounter listens for content changes only while the row is attached, and
            // onViewDetachedFromWindow undoes this. This relies on bind having already created the
            // counter, since RecyclerView binds a row before attaching it.
            holder.subscribe();
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.unsubscribe();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_map_selector_list_item, parent, false);
            return new ViewHolder(itemView);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mFirstTextLabel;
            private final TextView mSecondTextView;
            private final ImageView mIcon;
            private final TextView mIconLetter;

            /**
             * Counter for the map currently bound to this row. It is null until the first bind and
             * replaced on every bind.
             */
            private TileCounter mTileCounterObservable;

            ViewHolder(View itemView) {
                super(itemView);

                mFirstTextLabel = itemView.findViewById(android.R.id.text1);
                mSecondTextView = itemView.findViewById(android.R.id.text2);
                this.mIcon = itemView.findViewById(android.R.id.icon);
                this.mIconLetter = itemView.findViewById(R.id.map_selection_item_icon_letter);
            }

            void bind(Cursor cursor) {
                Card card = CardRepository.MAP_SOURCE_SCHEMA.createCard(cursor);
                CardBinder.bind(mFirstTextLabel, card.getProperty(MapSourceContract.PROPERTY_MAP_NAME));

                // A recycled row still holds the previous map's counter, so that counter's content
                // observer is unregistered before the new counter replaces it.
                if (mTileCounterObservable != null) {
                    mTileCounterObservable.destroy();
                }

                // The counter watches the tile-list URI for changes but counts rows from the
                // tile-count URI. Both URIs are built from only the last path segment of the
                // card's URI.
                this.mTileCounterObservable = new TileCounter(mContext, makeTileListUri(card.getUri()), makeTileCountUri(card.getUri()));
                CardBinder.bind(new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        // The counter delivers the row count as an Integer, which is unboxed here
                        // into the cached-tiles string; a count of 42, for example, fills that
                        // string's placeholder with 42.
                        mSecondTextView.setText(mContext.getResources().getString(R.string.card_cached_tiles_counter, (int) arg));
                    }
                }, mTileCounterObservable);

                // Starts the first count now, because the content observer fires only on later
                // changes.
                mTileCounterObservable.onUpdateObservers();

                String value = card.getProperty(MapSourceContract.PROPERTY_MAP_NAME).getValue();
                mFirstTextLabel.setText(value);
                // An empty map name leaves the letter empty.
                mIconLetter.setText(value.substring(0, Math.min(1, value.length())));
            }

            private Uri makeTileCountUri(Uri uri) {
                return TilesCacheContract.getTileCountUri(uri.getLastPathSegment());
            }

            private Uri makeTileListUri(Uri uri) {
                return TilesCacheContract.getTileListUri(uri.getLastPathSegment());
            }

            public void unsubscribe() {
                this.mTileCounterObservable.unregister();
            }

            public void subscribe() {
                this.mTileCounterObservable.register();
            }
        }
    }
}
