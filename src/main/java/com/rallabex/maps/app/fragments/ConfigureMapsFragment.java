/*
 * Settings screen that lists the map sources from the content provider as cards in a grid, filled
 * by a cursor loader. The overflow menu adds a source, restores the defaults from a bundled asset,
 * or imports a configuration from a file the user picks. Each card has its own menu with a delete
 * entry. Tapping a card, or creating a new one, opens its settings through the host
 * SettingsActivity. Import, restore and delete are each followed by a reset of the shared tile
 * download service connection.
 */
package com.rallabex.maps.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.coderminus.maps.R;
import com.rallabex.adapters.CursorRecyclerViewAdapter;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardRepository;
import com.rallabex.maps.app.cards.CardSchema;
import com.rallabex.maps.app.cards.UiSchema;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.CardContainerView;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.cursors.CardCursor;
import com.rallabex.maps.service.TileDownloadServiceConnection;
import com.rallabex.view.CustomPopupMenu;
import com.rallabex.view.PropertyView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ConfigureMapsFragment extends Fragment {
    public static final String TAG = "tag_configure_maps_fr";

    private SettingsActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configure_maps, container, false);
        Analytics.trackEvent(TAG);

        mActivity.setTitle(R.string.fragment_configure_maps_title);

        // Menu items use their title string ids as item ids, and onMenuItemClicked switches on
        // those ids.
        mActivity.getCustomActionBar().setOverflowMenu(new CustomPopupMenu.Builder()
                .add(R.drawable.ic_action_plus, R.string.menu_add_map_source)
                .add(R.drawable.ic_action_list, R.string.menu_restore_defaults)
                .add(R.drawable.ic_action_cache, R.string.menu_import_configuration)
        );

        mActivity.getCustomActionBar().setOnCustomOnMenuItemClickListener(new CustomPopupMenu.OnCustomMenuItemClickListener() {
            @Override
            public void onItemClick(int position, long itemId) {
                onMenuItemClicked((int) itemId);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.fragment_configure_maps_list);
        RecyclerView.LayoutManager layoutManager;

        boolean portrait = Utils.isPortrait(getActivity());
        // The grid has one column in portrait and two otherwise.
        layoutManager = new GridLayoutManager(getContext(), portrait ? 1 : 2);

        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with no cursor, and initCursorLoader receives it together with the
        // map sources uri to supply the rows. A row click wraps the cursor as a card cursor to
        // read the source id and opens that source's settings.
        MapConfigurationsCursorAdapter cursorAdapter = new MapConfigurationsCursorAdapter(null, CardRepository.getMapSourceSchema(),
                new CursorRecyclerViewAdapter.OnRecyclerItemClickListener() {
                    @Override
                    public void onItemClicked(int position, Cursor cursor) {
                        CardCursor sourceCursor = CardRepository.MAP_SOURCE_SCHEMA.createCardCursor(cursor);
                        mActivity.onMapConfigurationClicked(MapSourceContract.getMapSourceUri(sourceCursor.getId()));
                    }
                }, new CardContainerView.OnMenuButtonClickListener() {
                    @Override
                    public void onMenuClicked(@NonNull View buttonView, Card card) {
                        onCardMenuClicked(buttonView, card);
                    }
                }
        );

        recyclerView.setAdapter(cursorAdapter);
        Utils.initCursorLoader(getLoaderManager()
                , getActivity()
                , cursorAdapter
                , MapSourceContract.MAP_SOURCES_URI
                , R.layout.fragment_configure_maps);

        return view;
    }


    private void onMenuItemClicked(int menuItemId) {
        // Any id not matched here does nothing.
        switch (menuItemId) {
            case R.string.menu_add_map_source:
                onAddMapSource();
                break;
            case R.string.menu_restore_defaults:
                onRestoreDefaultMaps();
                break;
            case R.string.menu_export_configuration:
                onExportConfiguration();
                break;
            case R.string.menu_import_configuration:
                onImportConfiguration();
                break;
            default:
                //todo else handle!
        }
    }

    private void onExportConfiguration() {

    }

    private void onImportConfiguration() {
        // The picker accepts any file type and starts at the external storage root. Request code 0
        // is the one onActivityResult matches.
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
        getContentIntent.setDataAndType(uri, "*/*");
        startActivityForResult(Intent.createChooser(getContentIntent, "Select file with"), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one used by onImportConfiguration. The result code is not checked,
        // so a cancelled pick that still returns an Intent with a uri is handled too.
        if (requestCode == 0 && data != null && data.getData() != null) {
            Uri dataUri = data.getData();
            onImportConfigFilePicked(dataUri);
            // The connection is reset only after onImportConfigFilePicked returns.
            TileDownloadServiceConnection.getInstance().reset();
        }
    }

    /**
     * Reads the picked document through the content resolver and imports its maps on the calling
     * thread. A file that cannot be opened is only logged, and nothing is imported.
     */
    private void onImportConfigFilePicked(Uri dataUri) {
        try {
            InputStream stream = mActivity.getContentResolver().openInputStream(dataUri);
            ProviderHelper.addMapsFromStream(getContext(), stream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a SettingsActivity; any other activity ends in a
            // ClassCastException.
            mActivity = (SettingsActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + "not SettingsActivity");
        }
    }

    private void onRestoreDefaultMaps() {
        // The dialog is indeterminate and cannot be cancelled by the user. onPostExecute dismisses
        // it.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), "Import maps", "in progress...", true, false);
        // The task may outlive the fragment's attachment, e.g. on rotation, so it keeps the
        // application context.
        final Context context = getContext().getApplicationContext();
        AsyncTask<Void, Void, Void> importMapsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The defaults come from the maps_config.json asset. An IOException here is
                    // rethrown as an unchecked exception from the background thread.
                    InputStream inputStream = context.getAssets().open("maps_config.json");
                    ProviderHelper.addMapsFromStream(context, inputStream);
                } catch (IOException e) {
                    throw new RuntimeException("default maps json configuration corrupted!!!");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread once doInBackground has returned.
                TileDownloadServiceConnection.getInstance().reset();
                dialog.dismiss();
            }
        };

        importMapsTask.execute();

    }

    private void onAddMapSource() {
        // Builds an empty card with the map source columns and gives it a default name and cache
        // path. The card is saved through CardRepository before its uri is handed to the editor.
        Card newCard = CardRepository.createEmptyCard(CardRepository.MAP_SOURCE_SCHEMA.getDbProjection(), MapSourceContract.MAP_SOURCES_URI);
        newCard.getProperty(MapSourceContract.PROPERTY_MAP_NAME).setValue("New map");
        newCard.getProperty(MapSourceContract.PROPERTY_CACHE_PATH).setValue("/storage/emulated/0/coderminus.maps/test/");
        CardRepository.saveCard(getContext(), newCard, CardRepository.MAP_SOURCE_SCHEMA.getDbProjection());
        mActivity.onMapConfigurationClicked(newCard.getUri());
    }

    private void onCardMenuClicked(View view, final Card card) {

        // The card menu has a single entry, and its item id is the menu_delete string id checked
        // below.
        CustomPopupMenu.Builder menuBuilder = new CustomPopupMenu.Builder();
        menuBuilder.add(R.drawable.ic_action_delete, R.string.menu_delete);

        CustomPopupMenu popupMenu = new CustomPopupMenu(
                mActivity,
                menuBuilder.build(),
                R.layout.view_mapson_menu_list_item,
                R.drawable.img_box_with_shadow
        );

        popupMenu.setMenuItemClickListener(new CustomPopupMenu.OnCustomMenuItemClickListener() {
            @Override
            public void onItemClick(int position, long itemId) {
                if ((int) itemId == R.string.menu_delete) {
                    onDeleteMapSource(card.getUri());
                }
            }
        });

        popupMenu.showAsDropDown(view);
    }

    /**
     * Deletes the source row by its uri, then resets the download service connection as import and
     * restore do.
     */
    private void onDeleteMapSource(Uri uri) {
        mActivity.getContentResolver().delete(uri, null, null);
        TileDownloadServiceConnection.getInstance().reset();
    }

    public static ConfigureMapsFragment newInstance() {
        return new ConfigureMapsFragment();
    }

    /**
     * Binds map source rows to card views. The schema decides which properties each card shows and
     * which database columns form the card.
     */
    private class MapConfigurationsCursorAdapter extends CursorRecyclerViewAdapter<MapConfigurationsCursorAdapter.ViewHolder> {

        private final CardSchema mSchema;
        private final CardContainerView.OnMenuButtonClickListener mOnMenuButtonClickListener;

        MapConfigurationsCursorAdapter(Cursor cursor, CardSchema schema, OnRecyclerItemClickListener onItemClickListener, CardContainerView.OnMenuButtonClickListener onMenuButtonClickListener) {
            super(cursor, onItemClickListener);
            mSchema = schema;
            mOnMenuButtonClickListener = onMenuButtonClickListener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CardView view = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, Cursor cursor) {
            viewHolder.bind(cursor);
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final CardContainerView mCardContainerView;

            /**
             * Property views are built once per holder, one for each entry of the list item UI
             * projection and keyed by property name. bind only changes what they show.
             */
            ViewHolder(CardView itemView) {
                super(itemView);

                mCardContainerView = itemView.findViewById(R.id.card_container);
                for (UiSchema uiSchema : mSchema.getListItemUiProjection()) {
                    PropertyView propertyView = (PropertyView) LayoutInflater.from(itemView.getContext()).inflate(R.layout.view_card_property, itemView, false);
                    propertyView.setName(uiSchema.propertyName);
                    mCardContainerView.addPropertyView(uiSchema.propertyName, propertyView);
                }
                mCardContainerView.setOnMenuButtonClickListener(mOnMenuButtonClickListener);
            }

            void bind(Cursor cursor) {
                CardCursor cardCursor = mSchema.createCardCursor(cursor);
                // The card's uri is the map sources uri with the row id appended, so id 7 gives
                // MAP_SOURCES_URI followed by /7.
                Card card = CardRepository.createCardFromCursor(cardCursor, mSchema.getDbProjection(), Uri.withAppendedPath(MapSourceContract.MAP_SOURCES_URI, Long.toString(cardCursor.getId())));
                mCardContainerView.setCard(card, mSchema.getListItemUiProjection());
            }

        }

    }

}
