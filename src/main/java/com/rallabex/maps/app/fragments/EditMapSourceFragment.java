/*
 * Edits one map source, identified by a content URI: its name, cache path, function, and a list of
 * URL entries kept as linked cards. newInstance stores the URI in the arguments, and onCreate
 * parses it and starts loading through CardViewModel with the map source and URL schemas. onAttach
 * must cast the host to SettingsActivity before onCreateView, which uses it for the title and
 * action bar. When loading finishes, bind ties the properties to the editors and subscribes
 * mLinksObserver, which refreshes the URL rows. The save button saves the model, resets the tile
 * download service connection and goes back.
 */
package com.rallabex.maps.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.coderminus.maps.R;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.adapters.PropertiesArrayCursorAdapter;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardBinder;
import com.rallabex.maps.app.cards.CardRepository;
import com.rallabex.maps.app.models.CardViewModel;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.view.CardContainerView;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.service.TileDownloadServiceConnection;
import com.rallabex.view.PropertyView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class EditMapSourceFragment extends Fragment {
    public static final String TAG = "tag_edit_map_source_fragment";
    private static final String ARG_SERVER_ID = "arg_server_id";

    // UI fields
    private PropertyView mMapTitleEdit;
    private PropertyView mMapPathEdit;
    private PropertyView mMapFunctionEdit;
    private LinearLayout mMapServerList;

    // Internal fields
    private Uri mCardUri;
    private SettingsActivity mActivity;
    private PropertiesArrayCursorAdapter mUrlsCursorAdapter;
    /**
     * Created with the fragment and filled by the load started in onCreate; all edits, link
     * changes and saves go through it.
     */
    private CardViewModel mCardViewModel = new CardViewModel();
    /**
     * Expects the notification argument to be the Card; it is created in onCreateView and
     * registered only in bind.
     */
    private Observer mLinksObserver;

    public EditMapSourceFragment() {
    }

    /**
     * The URI is stored as a string because it travels in the argument Bundle; onCreate parses it
     * back.
     */
    public static EditMapSourceFragment newInstance(Uri cardUri) {
        EditMapSourceFragment fragment = new EditMapSourceFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SERVER_ID, cardUri.toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Analytics.trackEvent(TAG);
        final View view = inflater.inflate(R.layout.fragment_edit_map_source, container, false);
        // mActivity was set in onAttach, which runs before onCreateView.
        mActivity.setTitle(R.string.fragment_edit_map_source_title);
        mActivity.getCustomActionBar().setOverflowMenu(null);

        // UI fields
        mMapTitleEdit = view.findViewById(R.id.map_source_name_edit);
        mMapPathEdit = view.findViewById(R.id.map_source_cache_path_edit);
        mMapPathEdit.setPickerButtonImage(R.drawable.ic_action_search);
        mMapPathEdit.setOnPickerButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickPathClicked();
            }
        });
        mMapFunctionEdit = view.findViewById(R.id.map_source_function_edit);
        ImageButton addUrlButton = view.findViewById(R.id.map_source_add_url_button);
        addUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddUrlClicked();
            }
        });
        mMapServerList = view.findViewById(R.id.map_source_urls_container);

        // Must follow the lookup of mMapServerList, because the adapter renders URL rows into that
        // container.
        initListView();
        mLinksObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Card card = (Card) arg;
                // Replaces all URL rows with the card's current links on every update.
                mUrlsCursorAdapter.update(card.getLinks().values());
            }
        };

        // The save button is optional in the layout; the check keeps layouts without it from
        // failing.
        if (view.findViewById(android.R.id.button1) != null)
            view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves before leaving, so the model is written while the fragment is still
                    // attached.
                    onSaveMapSource(view.getContext());
                    getActivity().onBackPressed();
                }
            });


        // Binding waits until the card is loaded, because only then do its properties exist.
        mCardViewModel.setOnLoadFinishedListener(new CardViewModel.OnLoadFinishedListener() {
            @Override
            public void onLoadFinished(Card card) {
                bind(card);
            }
        });


        return view;
    }

    /**
     * Opens a chooser for any content type, starting at the app folder under external storage,
     * with request code 0.
     */
    private void onPickPathClicked() {
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        Uri uri = Uri.parse(Environment.getExternalStorageDirectory().
                getPath() + "/coderminus.maps/");

        target.setDataAndType(uri, "*/*");
        Intent intent = Intent.createChooser(target, "Select folder");
        startActivityForResult(intent, 0);
    }

    /**
     * Each editor is tied to one property through CardBinder, and the links observer is subscribed
     * only after the card exists.
     */
    private void bind(Card card) {

        // Bind the map source properties
        CardBinder.bind(mMapTitleEdit, card.getProperty(MapSourceContract.PROPERTY_MAP_NAME));
        CardBinder.bind(mMapPathEdit, card.getProperty(MapSourceContract.PROPERTY_CACHE_PATH));
        CardBinder.bind(mMapFunctionEdit, card.getProperty(MapSourceContract.PROPERTY_FUNCTION));

        mCardViewModel.addObserver(mLinksObserver);
    }


    private void onAddUrlClicked() {
        // Builds an empty URL card whose URI is the map source URI plus the MAP_SOURCE_URLS
        // segment. Its server id is the last path segment of the map source URI; for example,
        // .../map_sources/7 gives "7". The card is then linked through the view model.
        Card linkCard = CardRepository.createEmptyCard(CardRepository.getMapSourceUrlSchema().getDbProjection(), Uri.withAppendedPath(mCardUri, MapSourceContract.MAP_SOURCE_URLS));
        List<String> segments = mCardUri.getPathSegments();
        linkCard.getProperty(MapSourceContract.PROPERTY_SERVER_ID).setValue(segments.get(segments.size() - 1));
        mCardViewModel.linkCard(linkCard);
    }

    private void initListView() {

        // Starts with no data; the observer supplies rows later. Each row's menu button removes
        // that URL.
        mUrlsCursorAdapter = new PropertiesArrayCursorAdapter(getContext(), mMapServerList,
                CardRepository.getMapSourceUrlSchema(), null,
                new CardContainerView.OnMenuButtonClickListener() {
                    @Override
                    public void onMenuClicked(@NonNull View view, Card card) {
                        onRemoveUrl(card);
                    }
                }
        );
    }

    private void onRemoveUrl(Card card) {
        // Unlinks the URL card from the map source and deletes it in one call.
        mCardViewModel.unlinkAndRemoveCard(getContext(), card);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rethrows with a message naming the host, so a wrong host activity fails at attach time
        // rather than later.
        try {
            mActivity = (SettingsActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + "not SettingsActivity");
        }
    }

    private void onSaveMapSource(Context context) {
        mCardViewModel.save(context);
        // Resets the shared tile download connection after each save.
        TileDownloadServiceConnection.getInstance().reset();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is read without a check, so the fragment must be created through
        // newInstance.
        mCardUri = Uri.parse(getArguments().getString(ARG_SERVER_ID));

        mCardViewModel.initFromCursorLoader(getActivity(), getLoaderManager(), mCardUri, CardRepository.getMapSourceSchema(), CardRepository.getMapSourceUrlSchema());
    }
}
