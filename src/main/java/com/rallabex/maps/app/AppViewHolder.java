/*
 * Binds the map screen's widgets to a Controller: construction computes the density-scaled tile
 * size and connects the map view's zoom, offset and touch events and the screen's buttons to
 * Controller callbacks, while the controller drives display changes back through the package
 * methods here. The same object answers MapStateProvider and UiStateProvider queries by reading
 * zoom, offsets and layers from the LayeredView and the current map id from AppConfiguration.
 * Overlay visibility is a boolean array indexed by the order the four UiOverlay fragments are
 * added; it is written to the instance Bundle and reapplied on creation or from configuration.
 * Place details go to the PoiView, and developer builds add a geocoder lookup in an AsyncTask and
 * an OSM request queued on NetworkRequestor.
 */
package com.rallabex.maps.app;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.dialogs.Dialogs;
import com.rallabex.maps.app.fragments.CenterIndicatorFragment;
import com.rallabex.maps.app.fragments.DiagnosticsIndicatorFragment;
import com.rallabex.maps.app.fragments.ScaleIndicatorFragment;
import com.rallabex.maps.app.fragments.SpeedIndicatorFragment;
import com.rallabex.maps.app.remote.OsmApi;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.CenterScroller;
import com.rallabex.maps.app.view.LayeredView;
import com.rallabex.maps.app.view.LayeredViewLayer;
import com.rallabex.maps.app.view.PoiView;
import com.rallabex.maps.app.view.UiOverlay;
import com.rallabex.maps.app.view.UiStateProvider;
import com.rallabex.maps.service.NetworkRequest;
import com.rallabex.maps.service.NetworkRequestor;
import com.rallabex.maps.service.NetworkResponse;
import com.rallabex.mapson.app.BuildConfig;
import com.rallabex.thread.MainLoopExecutor;
import com.rallabex.utils.Mercator;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppViewHolder implements MapStateProvider, UiStateProvider {
    /**
     * Bundle key for the overlay visibility array; onSaveInstanceState writes it and initWidgets
     * reads it back.
     */
    private static final String KEY_UI_OVERLAYS = "key_ui_overlays";
    private static final String TAG = "tag_app_view_holder";
    /**
     * Location last passed to setPoiInfo; stays null until the first call.
     */
    private Location mPoiLocation;

    /**
     * Callbacks that receive the map gestures and button presses wired in initWidgets.
     */
    public interface Controller {


        // layered map
        void onZoomChanged(int zoom);

        void onUpdateCenterIndicator(int zoom, int offsetX, int offsetY);

        /**
         * Receives the screen coordinates of a long press, which initWidgets forwards only in
         * DEVELOPER_MODE builds.
         */
        void onShowPlaceInfo(int x, int y);

        void onHidePlaceInfo();

        /**
         * Called on every touch-down on the map view, before any tap or long press is reported.
         */
        void onStopAutoFollow();

        // actionbar
        void onActionOverflow(View anchor);

        // UI controls
        void onZoomIn();

        void onZoomOut();

        void onQueueProgressButtonClicked();

        void onLocationClicked();

        void onShareLocationClicked();

        boolean isRecordingTrack();

        void onSelectLayers();

        void onSelectIndicators();

        void onClearCacheQueueClicked();

        void onClearCacheQueueClicked(Uri importUri);

        // menu
        void onMenuCacheArea();

        void onMenuUpdateMap();

        void onMenuSelectMap();

        void onMenuStopTrack();

        void onMenuRecordTrack();

        void onMenuPreferences();

        void onMenuTracks();

        // map selection
        void onMapSelected(long mapId, String mapTitle);

        void onStartDownloadAreaClicked();
    }

    private final AppConfiguration mConfiguration;
    private final Activity mActivity;
    private final Controller mController;
    private final FragmentManager mFragmentManager;

    /**
     * List position is the overlay's index in the saved visibility array, so the add order in
     * initWidgets must stay stable.
     */
    @NonNull
    private List<UiOverlay> mOverlays = new ArrayList<>();

    private LayeredView mLayeredMapView;
    private ProgressBar mProgressCircle;
    private TextView mMapNameText;
    private View mControlsLayout, mZoomControls,mBottomSheet;

    private ImageButton mOverflowButton;

    @NonNull
    private final MainLoopExecutor mExecutor;
    /**
     * Utils.TILE_SIZE multiplied by the display scaled density; for example a density of 2.0
     * doubles the base tile size in pixels.
     */
    private final double mTileSize;

    private TextView mQueueSizeText;
    private PoiView mPoiView;


    /**
     * The activity is cast to FragmentActivity, so any other Activity throws ClassCastException,
     * and its content view must already be set because initWidgets looks up views by id.
     */
    AppViewHolder(Activity activity, AppConfiguration configuration,
                  Controller controller, Bundle savedInstanceState) {
        this.mActivity = activity;
        this.mConfiguration = configuration;
        this.mController = controller;
        this.mFragmentManager = ((FragmentActivity) mActivity).getSupportFragmentManager();
        this.mTileSize = mConfiguration.getDisplayScaledDensity() * Utils.TILE_SIZE;
        // setQueueSizeCounter routes its view updates through this executor rather than touching
        // the views directly.
        mExecutor = new MainLoopExecutor();
        // Runs last because the listeners and the map view use mController and mTileSize assigned
        // above.
        initWidgets(savedInstanceState);
    }

    private void initWidgets(Bundle savedInstanceState) {
        mLayeredMapView = mActivity.findViewById(R.id.main_layered_map_view);
        mLayeredMapView.setTileSize(mTileSize);
        mLayeredMapView.addZoomHandler(new LayeredView.ZoomHandler() {
            @Override
            public void onZoom(int zoomLevel) {
                mController.onZoomChanged(zoomLevel);
            }
        });
        mLayeredMapView.setOnOffsetChangedListener(new LayeredView.OnOffsetChangedListener() {
            @Override
            public void onCenterOffsetChanged(int zoom, int offsetX, int offsetY) {
                mController.onUpdateCenterIndicator(zoom, offsetX, offsetY);
            }
        });
        mLayeredMapView.setOnTouchEventListener(new LayeredView.OnTouchEventListener() {
            @Override
            public void onLongPress(int x, int y) {
                if (BuildConfig.DEVELOPER_MODE) {
                    mController.onShowPlaceInfo(x, y);
                }
            }

            @Override
            public void onSingleTap(int x, int y) {
                mController.onHidePlaceInfo();
            }

            @Override
            public void onDown(int x, int y) {
                mController.onStopAutoFollow();
            }
        });
        mControlsLayout = mActivity.findViewById(R.id.main_controls_layout);

        // search button
        mActivity.findViewById(R.id.main_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked();
            }
        });
        // zoom buttons
        mZoomControls = mActivity.findViewById(R.id.main_zoom_controls);
        mActivity.findViewById(R.id.main_zoom_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.onZoomIn();
            }
        });
        mActivity.findViewById(R.id.main_zoom_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.onZoomOut();
            }
        });
        // overflow button
        mOverflowButton = mActivity.findViewById(R.id.main_overflow_button);
        mOverflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mController.onActionOverflow(mOverflowButton);
            }
        });

        mActivity.findViewById(R.id.main_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.onLocationClicked();
            }
        });
        mMapNameText = mActivity.findViewById(R.id.main_map_name_text);
        mProgressCircle = mActivity.findViewById(R.id.main_progress_circle);
        mQueueSizeText = mActivity.findViewById(R.id.main_queue_size);
        mQueueSizeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.onQueueProgressButtonClicked();
            }
        });
        mActivity.findViewById(R.id.main_share_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.onShareLocationClicked();
            }
        });
        // overlay fragments
        mOverlays.add(new UiOverlay(CenterIndicatorFragment.BUILDER, mFragmentManager,
                R.id.main_center_indicator_fragment));
        // Overlay indices in add order are center 0, diagnostics 1, scale 2, speed 3; reordering
        // these adds would apply previously saved states to different overlays.
        mOverlays.add(new UiOverlay(DiagnosticsIndicatorFragment.BUILDER, mFragmentManager,
                R.id.main_diagnostics_indicator_fragment));
        mOverlays.add(new UiOverlay(ScaleIndicatorFragment.BUILDER, mFragmentManager,
                R.id.main_scale_indicator_fragment));
        mOverlays.add(new UiOverlay(SpeedIndicatorFragment.BUILDER, mFragmentManager,
                R.id.main_indicators_pane));

        // bottom sheet
        mBottomSheet = mActivity.findViewById(R.id.main_bottom_sheet);
        mPoiView = mActivity.findViewById(R.id.main_poi_view);

        // overlays visibility
        if (savedInstanceState != null &&
                savedInstanceState.getBooleanArray(KEY_UI_OVERLAYS) != null) {
            boolean[] overlayStates = savedInstanceState.getBooleanArray(KEY_UI_OVERLAYS);
            // Applied only when a saved array exists; on a first launch no visibility is set here.
            setOverlaysVisibility(overlayStates);
        }
    }



    /**
     * An overlay is shown only if the array is non-null, has an entry at its index and that entry
     * is true; for example [true, false] shows the center indicator and hides the other three, and
     * null hides all four.
     */
    private void setOverlaysVisibility(@Nullable boolean[] overlayStates) {
        for (int i = 0; i < mOverlays.size(); i++) {
            mOverlays.get(i).setVisibility(overlayStates != null && i < overlayStates.length &&
                    overlayStates[i]);
        }
    }

    private void onSearchClicked() {
        Dialogs.showSearchDialog(mFragmentManager);
    }

    void showMapSelectionDialog() {
        Dialogs.showMapSelectionDialog(mFragmentManager);
    }

    /**
     * Shows the title, stores the selection in configuration, then resets the layered view and
     * invalidates it so it redraws for the new map.
     */
    void setCurrentMap(long serverId, final String title) {
        mMapNameText.setText(title);
        mConfiguration.setCurrentMap(serverId, title);
        mLayeredMapView.reset();
        mLayeredMapView.invalidate();
    }

    void zoomIn() {
        // Zooming in stops at level 18 and zooming out at level 2; changeZoomTo applies no such
        // limits.
        if(mLayeredMapView.getZoomLevel() < 18) {
            mLayeredMapView.animateZoomIn();
        }
    }

    void zoomOut() {
        if (mLayeredMapView.getZoomLevel() > 2) {
            mLayeredMapView.animateZoomOut();
        }
    }

    /**
     * Converts the location to Mercator pixels at the current zoom using the base tile size, then
     * scales by density to match mTileSize; the listener is handed to the map view only on the
     * measured, animated path.
     */
    void centerMapTo(@NonNull Location location,
                        CenterScroller.OnScrollFinishedListener scrollFinishedListener) {
        int x = (int) (Mercator.lonToX(location.getLongitude(), mLayeredMapView.getZoomLevel(), Utils.TILE_SIZE) *
                mConfiguration.getDisplayScaledDensity());
        int y = (int) (Mercator.latToY(location.getLatitude(), mLayeredMapView.getZoomLevel(), Utils.TILE_SIZE) *
                mConfiguration.getDisplayScaledDensity());
        // Before layout there is nothing to animate, so the center is set at once, passing the
        // negated coordinates, while the animated call takes them as computed.
        if(mLayeredMapView.isMeasured()) {
            mLayeredMapView.animateSetCenter(
                    x,
                    y,
                    scrollFinishedListener);
        } else {
            mLayeredMapView.setCenter(-x, -y);
            // Persists the new center to configuration straight away.
            saveState();
        }
        mLayeredMapView.invalidate();
    }

    @NonNull
    public LayeredView.MapState getState() {
        return mLayeredMapView.getMapState();
    }

    void clearProgress() {
        mProgressCircle.setVisibility(View.GONE);
        mQueueSizeText.setVisibility(View.GONE);
    }

    void addMapLayer(LayeredViewLayer mapLayer) {
        mLayeredMapView.addLayer(mapLayer);
    }

    @Override
    public void invalidate() {
        mLayeredMapView.invalidate();
    }

    @Override
    public void saveState() {
        mConfiguration.saveMapState(getState());
    }

    int getCurrentZoom() {
        return mLayeredMapView.getZoomLevel();
    }


    /**
     * Indicators appear only when more than two items are queued; for example 3 shows the count
     * and, if downloading, the spinner, while 0 to 2 hide both.
     */
    void setQueueSizeCounter(final int queueSize, final boolean downloading) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (queueSize > 2) {
                    mProgressCircle.setVisibility(downloading ? View.VISIBLE : View.GONE);
                    mQueueSizeText.setVisibility(View.VISIBLE);
                    mQueueSizeText.setText(Utils.makeQueueSizeText(queueSize));
                } else {
                    mProgressCircle.setVisibility(View.GONE);
                    mQueueSizeText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A null overlay state reaches setOverlaysVisibility as null, which hides every overlay.
     */
    void updateFromConfiguration(@NonNull AppConfiguration configuration) {
        mLayeredMapView.setMapState(configuration.restoreMapState());
        mMapNameText.setText(configuration.getCurrentMapTitle());
        setOverlaysVisibility(configuration.getUiOverlaysState() != null
                ? mConfiguration.getUiOverlaysState().state
                : null);
    }

    void showMapControls() {
        // The controls layout and zoom controls are always shown or hidden together.
        mControlsLayout.setVisibility(View.VISIBLE);
        mZoomControls.setVisibility(View.VISIBLE);
    }

    void hideMapControls() {
        mControlsLayout.setVisibility(View.GONE);
        mZoomControls.setVisibility(View.GONE);
    }

    //region MapStateProvider
    @Override
    public int getZoom() {
        return mLayeredMapView.getZoomLevel();
    }

    @Override
    public int getOffsetX() {
        return mLayeredMapView.getOffsetX();
    }

    @Override
    public int getOffsetY() {
        return mLayeredMapView.getOffsetY();
    }

    @Override
    public double getTileSize() {
        // Returns the density-scaled tile size, not Utils.TILE_SIZE.
        return mTileSize;
    }

    @Override
    public int getServerId() {
        // Read from configuration, which setCurrentMap updates.
        return mConfiguration.getCurrentMapId();
    }

    @NonNull
    @Override
    public List<LayeredViewLayer> getLayers() {
        return mLayeredMapView.getLayers();
    }
    //endregion

    //region UiStateProvider
    @NonNull
    @Override
    public List<UiOverlay> getOverlays() {
        // Returns the holder's own list, so visibility changes made through it are what
        // onSaveInstanceState later stores.
        return mOverlays;
    }
    //endregion

    void onSaveInstanceState(@NonNull Bundle outState) {
        // Overlay states go under KEY_UI_OVERLAYS first, then the map view adds its own state to
        // the same Bundle.
        outState.putBooleanArray(KEY_UI_OVERLAYS, new UiOverlaysState(getOverlays()).state);

        mLayeredMapView.saveInstanceState(outState);
    }

    /**
     * Sets the level directly, with no animation and none of the 2 to 18 checks used by zoomIn and
     * zoomOut.
     */
    public void changeZoomTo(int zoom) {
        mLayeredMapView.setZoomLevel(zoom);
    }

    void showBottomSheet() {
        // BottomSheetBehavior.from throws IllegalArgumentException unless the sheet view is a
        // CoordinatorLayout child with a bottom sheet behavior.
        BottomSheetBehavior<View> sheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds a provider-less Location from the coordinates, keeps it for getPoiLocation and fills
     * the PoiView; in developer builds two independent lookups later fill the OSM and geocoder
     * fields in whatever order they finish.
     */
    void setPoiInfo(double lat, double lon, Location currentLocation, AppConfiguration configuration) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        this.mPoiLocation = location;
        mPoiView.setLocation(location, currentLocation, configuration);
        if (BuildConfig.DEVELOPER_MODE)
            fetchOsmInfo(location, mLayeredMapView.getZoomLevel());
        if (BuildConfig.DEVELOPER_MODE)
            fetchGoogleInfo(location, mActivity);
    }



    /**
     * Geocoding runs in doInBackground off the UI thread; onPostExecute then hands the text to the
     * PoiView on the UI thread.
     */
    private void fetchGoogleInfo(Location location,Context context) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return getGoogleGeocoderAddress(location, context);
            }

            @Override
            protected void onPostExecute(String googleAddress) {
                mPoiView.setGoogleInfo(googleAddress);
            }
        }.execute();
    }

    private void fetchOsmInfo(Location location, int zoom) {
        // The request URL is built from the point and the zoom level captured when setPoiInfo ran.
        NetworkRequestor.getInstance().enqueue(new NetworkRequest(OsmApi.makeRequestUrl(location, zoom)) {
            @Override
            protected void onResponse(NetworkResponse response) {
                // A null response, body or place is ignored; body JSON is parsed into OsmPlace and
                // only display_name is shown.
                if (response != null && response.getBody() != null) {
                    String json = response.getBody();
                    Log.d(TAG, response.getBody());
                    Gson gson = new Gson();
                    OsmApi.OsmPlace place = gson.fromJson(json, OsmApi.OsmPlace.class);
                    if (place != null) {
                        mPoiView.setOsmInfo(place.display_name);
                    }
                }
            }

            // Errors are dropped, so the PoiView keeps whatever OSM text it already had.
            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * Joins the lines of the first geocoder result, each followed by ", ", so lines A and B give
     * "A, B, "; on an exception or no result it returns an empty string.
     */
    private String getGoogleGeocoderAddress(Location location, Context context) {
        String addressText = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Asks for at most one result; IOException covers an unavailable service or network,
            // IllegalArgumentException an out-of-range latitude or longitude.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            Log.e(TAG, "not available", ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(TAG, "invalid location. Latitude = " + location.getLatitude() +
                    ", Longitude = " +
                    location.getLongitude(), illegalArgumentException);
        }

        if (addresses == null || addresses.size() == 0) {
            Log.e(TAG, "no address");
        } else {
            Address address = addresses.get(0);

            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressText += address.getAddressLine(i) + ", ";
            }
        }
        return addressText;
    }

    void hideBottomSheet() {
        BottomSheetBehavior<View> sheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    boolean isBottomSheetVisible() {
        BottomSheetBehavior<View> sheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        // Only the expanded state counts as visible; collapsed, dragging or settling sheets report
        // false.
        return sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public Location getPoiLocation() {
        return mPoiLocation;
    }
}
