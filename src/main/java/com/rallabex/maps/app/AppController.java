/*
 * Runs the map screen of MainActivity: it builds the layered map view and its layers, and wires
 * GPS updates, the persistent tile request queue, network status and track recording to it. It
 * also answers the view holder's menu and gesture callbacks. Accepted fixes flow from
 * MapsLocationListener through onLocationChanged into the location layer, the registered
 * LocationChangedListener objects and, while auto-follow is on, the map centre. The activity must
 * forward its lifecycle in order: onResume registers the network receiver and queue observer that
 * onPause unregisters, and onStart registers location updates that onStop removes.
 */
package com.rallabex.maps.app;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.coderminus.maps.R;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.dialogs.CalculateCacheDialogController;
import com.rallabex.maps.app.dialogs.CustomAlertDialogFragment;
import com.rallabex.maps.app.dialogs.Dialogs;
import com.rallabex.maps.app.fragments.CacheAreaFragment;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.LocalNetworkChangeReceiver;
import com.rallabex.maps.app.utils.LocationUtils;
import com.rallabex.maps.app.utils.LogUtils;
import com.rallabex.maps.app.utils.MapsLocationListener;
import com.rallabex.maps.app.utils.PersistentRequestQueue;
import com.rallabex.maps.app.utils.ShareUtils;
import com.rallabex.maps.app.utils.TileRequestGenerator;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.DebugLayer;
import com.rallabex.maps.app.view.LayeredView;
import com.rallabex.maps.app.view.LocationMapLayer;
import com.rallabex.maps.app.view.PoiMapLayer;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.maps.app.view.TiledMapLayer;
import com.rallabex.maps.app.view.TrackLayer;
import com.rallabex.maps.app.view.UiStateProvider;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.cursors.TracksStateCursor;
import com.rallabex.maps.provider.db.tracks.TracksProviderHelper;
import com.rallabex.maps.service.TileDownloadServiceConnection;
import com.rallabex.maps.service.TileDownloadServiceListener;
import com.rallabex.mapson.app.BuildConfig;
import com.rallabex.thread.MainLoopExecutor;
import com.rallabex.utils.Mercator;
import com.rallabex.view.CustomPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * One controller per MainActivity, passed as the callback target to the AppViewHolder it creates.
 * Every field except mTrackLayer, mPopupMenu and mCurrentLocation is set during construction.
 */
public class AppController implements AppViewHolder.Controller {
    private static final String TAG = "tag_app_controller";
    /**
     * One request code is shared by every SettingsActivity launch here (preferences, tracks,
     * overlays), so onActivityResult handles a return from any of them the same way.
     */
    private static final int EDIT_PREFERENCES_CODE = 0;
    /**
     * Package-private, so other classes in this package can match permission results against these
     * codes.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private final FragmentManager mFragmentManager;
    /**
     * Plain lists: a listener added twice is notified twice, and remove drops only one copy. Zoom
     * listeners can only be cleared all together through removeOnZoomChangedListeners.
     */
    private final List<OnZoomChangedListener> mOnZoomChangedListeners = new ArrayList<>();
    private final List<LocationChangedListener> mLocationChangedListeners = new ArrayList<>();
    private final List<LayeredView.OnOffsetChangedListener> mOnOffsetChangedListeners = new ArrayList<>();
    private final MainActivity mActivity;
    /**
     * Set to true by onLocationClicked and to false by onStopAutoFollow. While it is true, each
     * accepted fix recentres the map. onPause saves it through saveIsTrackingLocation.
     */
    private boolean mIsAutoFollow;
    @NonNull
    private final AppViewHolder mViewHolder;
    private TilesBitmapProvider mTilesBitmapProvider;
    private PersistentRequestQueue mRequestQueue;
    private TiledMapLayer mTiledMapLayer;
    private TrackLayer mTrackLayer;
    private TrackRecorder mTrackRecorder;
    private ContentObserver mTracksStateObserver;
    private LocationMapLayer mLocationLayer;
    private PoiMapLayer mPoiLayer;
    private DebugLayer mDebugLayer;
    private AppConfiguration mConfiguration;
    private LocalNetworkChangeReceiver mNetworkChangeReceiver;
    private IntentFilter mNetworkReceiverIntentFilter;
    private CustomPopupMenu mPopupMenu;
    /**
     * Holds the last non-null fix seen by onLocationChanged, and stays null until one arrives.
     * onShowPlaceInfo passes it to setPoiInfo.
     */
    private Location mCurrentLocation;
    private MapsLocationListener mLocationListener;



    /**
     * Order matters: the display metrics go into the configuration before initMapLayers, which
     * sizes tiles and markers from getDisplayScaledDensity. initMapLayers also needs mViewHolder,
     * which is created first.
     */
    AppController(MainActivity activity, Bundle savedInstanceState) {
        mActivity = activity;
        mTrackRecorder = new TrackRecorder(mActivity);
        mFragmentManager = mActivity.getSupportFragmentManager();
        mConfiguration = AppConfiguration.getInstance(mActivity.getApplicationContext());
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        mConfiguration.setDisplayMetrics(metrics);
        mViewHolder = new AppViewHolder(mActivity, mConfiguration, this, savedInstanceState);
        // For each accepted fix, this handler first updates the marker and the listeners. It then
        // adjusts the update rate, unless the GPS settings are custom. It recentres only while
        // auto-follow is on, and drops to slow updates when the marker is off screen.
        mLocationListener = new MapsLocationListener(new MapsLocationListener.LocationHandler() {
            @Override
            public void onAcceptedLocation(Location location) {
                LogUtils.i(mActivity.getBaseContext(), TAG, "onAcceptedLocation():" + location.toString());
                onLocationChanged(location);
                if (!mConfiguration.isGpsCustomConfiguration() ) {
                    // The adjustment applies only when registerLocationListener used its default
                    // registration. With custom GPS settings, the user's time and distance values
                    // are left as registered.
                    LocationUtils.makeLocationUpdateAdjustments(location, mLocationListener);
                }

                if (isAutoFollow()) {
                    onUpdateMapForLocation(location);
                }
                // This is tested after any recentring above. When it triggers, updates stay at the
                // slow rate until registerLocationListener runs again, from onStart or
                // onLocationClicked.
                if (!isMarkerOnScreen()) {
                    switchToSlowLocationUpdates();
                }
            }


        }, (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE));
        // Proposed fixes are only forwarded to the listeners with their status string. They never
        // move the marker or the map.
        mLocationListener.setProposedLocationHandler(new MapsLocationListener.ProposedLocationHandler() {
            @Override
            public void onProposedLocation(Location location, String status) {
                LogUtils.i(mActivity.getBaseContext(), TAG, "onProposedLocation():status:" + status + ", " + location.toString());
                onProposedLocationReceived(location, status);
            }
        });

        initMapLayers();
        // Each size change redraws the counter, with the download flag taken from the last network
        // status the receiver saw.
        PersistentRequestQueue.OnSizeChangedListener onSizeChangedListener = new PersistentRequestQueue.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int newSize) {
                mViewHolder.setQueueSizeCounter(newSize, canDownload());
            }
        };
        // This 3000 ms value is handed to PersistentRequestQueue as its update timeout; what the
        // timeout governs is up to the queue.
        long updateTimeoutMillis = 3000L;
        mRequestQueue = new PersistentRequestQueue(
                mActivity.getContentResolver(),
                onSizeChangedListener,
                updateTimeoutMillis);
        // The receiver built here is not registered yet; that happens in onResume. When the status
        // allows downloads, the queue observer is unregistered; otherwise it is registered.
        initTemporaryConnectivityReceiver(new LocalNetworkChangeReceiver.OnNetworkStatusChangedListener() {
            @Override
            public void onStatusChanged(int status) {
                if (mConfiguration.canDownload(status)) {
                    mRequestQueue.unregisterObserver();
                } else {
                    mRequestQueue.registerObserver();
                }
            }
        });
        // new Handler() binds to the constructing thread's looper, so onChange runs on that
        // thread. Only onMenuRecordTrack registers this observer, and onMenuStopTrack removes it.
        mTracksStateObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                onTracksStateChanged();
            }
        };
        // The persisted tracks state is read off the main thread at startup, so a recording
        // already under way is shown again. For example, a stored track id of 5 leads to
        // onTracksStateChanged, and the layer monitors track 5. An id of -1 means nothing is
        // recording.
        new Thread(new Runnable() {
            @Override
            public void run() {

                TracksStateCursor stateCursor = TracksProviderHelper.getCurrentState(mActivity.getContentResolver());
                if (stateCursor.moveToFirst()) {
                    // if already recording
                    if (stateCursor.getTrackId() != -1L) {
                        onTracksStateChanged();
                    }
                }
                // The cursor is closed whether or not a state row was found.
                stateCursor.close();
            }
        }).start();

    }

    /**
     * The arguments are 30 for time and 10 for distance, in the order and units
     * registerLocationListener uses (seconds, then meters). Nothing here switches back to faster
     * updates; only a later registerLocationListener call does.
     */
    private void switchToSlowLocationUpdates() {
        mLocationListener.unregister();
        mLocationListener.registerForUpdates(30, 10);
    }

    private void onProposedLocationReceived(Location location, String status) {
        for (LocationChangedListener locationListener : mLocationChangedListeners) {
            locationListener.onLocationProposed(location, status);
        }
    }

    /**
     * Reads the current tracks state on a background thread, then hands its track id to the track
     * layer on the main thread. The id is passed as-is, including -1. An empty state cursor throws
     * in onPostExecute instead of being ignored.
     */
    private void onTracksStateChanged() {
        new AsyncTask<Void, Void, TracksStateCursor>() {

            @Override
            protected TracksStateCursor doInBackground(Void... params) {
                return TracksProviderHelper.getCurrentState(mActivity.getContentResolver());
            }

            @Override
            protected void onPostExecute(TracksStateCursor stateCursor) {
                if (!stateCursor.moveToFirst()) {
                    throw new RuntimeException("Tracks state does not exists!");
                }

                mTrackLayer.startMonitoringTrack(stateCursor.getTrackId());

                stateCursor.close();
            }
        }.execute();
    }

    /**
     * Only builds the receiver and the filter, for connectivity and Wi-Fi state broadcasts.
     * onResume and onPause register and unregister them with the activity.
     */
    private void initTemporaryConnectivityReceiver(LocalNetworkChangeReceiver.OnNetworkStatusChangedListener listener) {
        mNetworkChangeReceiver = new LocalNetworkChangeReceiver(listener);
        mNetworkReceiverIntentFilter = new IntentFilter();
        mNetworkReceiverIntentFilter.setPriority(1000);
        mNetworkReceiverIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiverIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

    }

    /**
     * Resets the tiled layer, then invalidates so the next draw asks the layer for tiles again.
     */
    void startCaching() {
        mTiledMapLayer.reset();
        mViewHolder.invalidate();

    }

    @Override
    public void onClearCacheQueueClicked() {
        mRequestQueue.clear();
        mViewHolder.clearProgress();
    }

    /**
     * Clears only the requests keyed by the URI's last path segment; for example, a URI ending in
     * "/42" clears "42". Unlike the no-argument overload, this one leaves the progress display
     * alone.
     */
    @Override
    public void onClearCacheQueueClicked(Uri uri) {
        mRequestQueue.clear(uri.getLastPathSegment());
    }

    /**
     * Reuses a fragment already known under CacheAreaFragment.TAG, or else creates one. The
     * back-stack entry lets the back button remove it again.
     */
    @Override
    public void onMenuCacheArea() {
        mViewHolder.hideMapControls();
        CacheAreaFragment fragment = (CacheAreaFragment) mFragmentManager.findFragmentByTag(CacheAreaFragment.TAG);
        if (fragment == null) {
            fragment = CacheAreaFragment.newInstance();
        }

        mFragmentManager.beginTransaction()
                .add(R.id.main_cache_area_fragment_placeholder, fragment, CacheAreaFragment.TAG)
                .addToBackStack(CacheAreaFragment.TAG)
                .commit();
    }

    /**
     * Sends the service a snapshot of the current zoom, offsets, tile size and server. The service
     * reports its progress through onCalculateCacheProgress in createDownloadServiceListener, and
     * the dialog shown here displays it. Cancelling goes through getCacheAreaCancelListener.
     */
    @Override
    public void onStartDownloadAreaClicked() {
        mViewHolder.showMapControls();
        TileDownloadServiceConnection tileDownloadServiceConnection = TileDownloadServiceConnection.getInstance();

        tileDownloadServiceConnection.startCalculateAreaCache(
                getMapStateProvider().getZoom(),
                getMapStateProvider().getOffsetX(),
                getMapStateProvider().getOffsetY(),
                getMapStateProvider().getTileSize(),
                getMapStateProvider().getServerId());

        Dialogs.showCacheAreaCalculationsDialog(mFragmentManager);
    }

    @Override
    public void onQueueProgressButtonClicked() {
        Dialogs.showDownloadQueueResetDialog(mFragmentManager);
    }

    /**
     * Listeners get the zoom read back after zoomIn, so they see the new level. Unlike
     * onZoomChanged, this does not save the map state.
     */
    @Override
    public void onZoomIn() {
        mViewHolder.zoomIn();

        updateZoomListeners(mViewHolder.getCurrentZoom());

    }

    private void updateZoomListeners(int zoom) {
        for (OnZoomChangedListener listener : mOnZoomChangedListeners) {
            listener.onZoomChanged(zoom);
        }
    }

    @Override
    public void onZoomOut() {
        mViewHolder.zoomOut();

        updateZoomListeners(mViewHolder.getCurrentZoom());
    }

    /**
     * Saving on every zoom change keeps the stored map state current even if the activity is
     * killed before onPause.
     */
    @Override
    public void onZoomChanged(int zoomLevel) {
        updateZoomListeners(zoomLevel);

        mConfiguration.saveMapState(mViewHolder.getState());
    }

    @Override
    public void onSelectIndicators() {
        Dialogs.showSelectIndicatorsDialog(mFragmentManager);
    }

    @Override
    public void onSelectLayers() {
        Dialogs.showSelectLayersDialog(mFragmentManager);
    }

    @Override
    public void onUpdateCenterIndicator(int zoom, int offsetX, int offsetY) {
        for (LayeredView.OnOffsetChangedListener listener : mOnOffsetChangedListeners) {
            listener.onCenterOffsetChanged(zoom, offsetX, offsetY);
        }
    }

    /**
     * Queues a network refresh for the tiles the generator yields for the current view; the
     * current zoom goes into both of its zoom arguments. Each tile's request is wrapped in a
     * Runnable for the MainLoopExecutor rather than made inside the generator callback.
     */
    @Override
    public void onMenuUpdateMap() {
        TileRequestGenerator requestGenerator = new TileRequestGenerator(
                mViewHolder.getZoom(),
                mViewHolder.getOffsetX(),
                mViewHolder.getOffsetY(),
                mViewHolder.getTileSize(),
                mViewHolder.getServerId(),
                mViewHolder.getZoom());

        final Executor executor = new MainLoopExecutor();

        requestGenerator.generate(new TileRequestGenerator.TileRequestListener() {
            @Override
            public boolean onNextTile(Tile nextTile) {
                requestTileAsync(nextTile, executor);
                return true;
            }
        });
    }

    /**
     * The observer is registered before mTrackRecorder.start(), so any state change written during
     * start already reaches onTracksStateChanged. onLocationClicked then turns on auto-follow and
     * location updates for the recording.
     */
    @Override
    public void onMenuRecordTrack() {
        mActivity.getContentResolver().registerContentObserver(TracksContract.getTracksStateUri(),
                true, mTracksStateObserver);
        mTrackRecorder.start();
        onLocationClicked();
    }

    @Override
    public boolean isRecordingTrack() {
        return mTrackRecorder.isRecording();
    }

    /**
     * Unregistering first means a state change written by stop() cannot call onTracksStateChanged
     * and restart monitoring after stopMonitoringTrack.
     */
    @Override
    public void onMenuStopTrack() {
        mActivity.getContentResolver().unregisterContentObserver(mTracksStateObserver);
        mTrackRecorder.stop();
        mTrackLayer.stopMonitoringTrack();
    }


    @Override
    public void onMenuTracks() {
        Dialogs.showManageTracksDialog(mFragmentManager);
    }


    /**
     * The executor decides when requestTileFromNetwork runs; this method only packages the call.
     */
    private void requestTileAsync(final Tile nextTile, @NonNull final Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                mTilesBitmapProvider.requestTileFromNetwork(nextTile);
            }
        });
    }


    /**
     * Builds every layer and adds them to the view in a fixed order: tiles, tracks (when enabled),
     * debug, location, then POI (developer mode only).
     */
    private void initMapLayers() {
        // Only tiles currently on screen trigger a redraw and a debug-layer update; tiles cached
        // for other areas are ignored here.
        mTilesBitmapProvider = new TilesBitmapProvider(mConfiguration, new TilesBitmapProvider.CacheUpdateListener() {
            @Override
            public void onTileCachedInMemory(@NonNull Tile tile) {
                if (mTiledMapLayer.isOnScreen(tile)) {
                    mViewHolder.invalidate();
                    quickUpdateTestLayer(tile);
                }
            }
        }, mViewHolder);
        // The tile size in pixels is Utils.TILE_SIZE scaled by screen density, so a density of 2
        // doubles it. DebugLayer and onTileCached use the same product.
        mTiledMapLayer = new TiledMapLayer(mTilesBitmapProvider,
                Utils.TILE_SIZE * mConfiguration.getDisplayScaledDensity(),
                mConfiguration);
        mLocationLayer = new LocationMapLayer(mActivity,
                R.drawable.ic_navigation,
                R.drawable.ic_maps_indicator_current_position,
                mConfiguration.getDisplayScaledDensity());
        mPoiLayer = new PoiMapLayer(mActivity, mConfiguration.getDisplayScaledDensity());
        mDebugLayer = new DebugLayer(mActivity,
                Utils.TILE_SIZE * mConfiguration.getDisplayScaledDensity(), mConfiguration);

        mViewHolder.addMapLayer(mTiledMapLayer);

        // The track layer exists only in builds with tracks enabled; onMapSelected and stopAll
        // check the flag, the other callers of mTrackLayer are reached only from tracks menus.
        if (BuildConfig.ENABLE_TRACKS) {
            mTrackLayer = new TrackLayer(mActivity, mConfiguration.getDisplayScaledDensity(), mViewHolder);
            mViewHolder.addMapLayer(mTrackLayer);
        }

        mViewHolder.addMapLayer(mDebugLayer);
        mViewHolder.addMapLayer(mLocationLayer);

        // mPoiLayer is created in every build and only its addition to the view depends on this
        // flag. So setPoi in onShowPlaceInfo never finds it null.
        if (BuildConfig.DEVELOPER_MODE) {
            mViewHolder.addMapLayer(mPoiLayer);
        }

    }

    private void quickUpdateTestLayer(@NonNull Tile tile) {
        if (mDebugLayer.isVisible()) {
            mDebugLayer.updateTile(tile);
        }
    }

    /**
     * The marker is tested against the full display size stored in the configuration, not the
     * view's own bounds.
     */
    private boolean isMarkerOnScreen() {
        return mLocationLayer.isMarkerOnScreen(mConfiguration.getDisplayWidth(), mConfiguration.getDisplayHeight());
    }

    private boolean isAutoFollow() {
        return mIsAutoFollow;
    }

    /**
     * The flag makes the next onResume call onLocationClicked. Meanwhile the map centres on the
     * last good fix straight away, or a waiting toast is shown if there is none.
     */
    void onLocationPermissionGranted() {
        mConfiguration.setLocationPermissionJustGranted(true);
        onUpdateMapForLocation(mLocationListener.getLastGoodLocation(mActivity));
    }

    /**
     * Auto-follow is switched on even when permission is missing. With permission, location is
     * registered and the last good fix is both centred and sent to listeners as a proposed fix
     * with status "last_good". Without it, the helper either requests permission or calls
     * showLocationPermissionRationale.
     */
    @Override
    public void onLocationClicked() {
        Analytics.trackClickEvent(Analytics.EVENT_LOCATION_CLICKED);
        mIsAutoFollow = true;
        if (PermissionCheckHelper.checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION,
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                mActivity,
                new PermissionCheckHelper.OnShowPermissionRationaleListener() {
                    @Override
                    public void onShowRationale() {
                        showLocationPermissionRationale();
                    }
                })) {
            registerLocationListener();
            Location lastGoodLocation = mLocationListener.getLastGoodLocation(mActivity);
            onUpdateMapForLocation(lastGoodLocation);
            onProposedLocationReceived(lastGoodLocation, "last_good");
        }
    }

    /**
     * A null location only shows the waiting toast, through onLocationChanged; the map is moved
     * only for a real fix.
     */
    private void onUpdateMapForLocation(Location lastGoodLocation) {
        onLocationChanged(lastGoodLocation);
        if (lastGoodLocation != null) {
            mViewHolder.centerMapTo(lastGoodLocation, null);
        }
    }

    /**
     * The only button requests the permission again. Dismissing the dialog any other way requests
     * nothing.
     */
    private void showLocationPermissionRationale() {
        new AlertDialog.Builder(mActivity)
                .setMessage(mActivity.getResources().getString(R.string.permission_location_explanation))
                .setPositiveButton(R.string.dialog_button_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(mActivity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    }
                })
                .show();
    }

    @Override
    public void onMenuSelectMap() {
        mViewHolder.showMapSelectionDialog();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a SettingsActivity already on the task stack. The result
     * comes back to onActivityResult with EDIT_PREFERENCES_CODE.
     */
    @Override
    public void onMenuPreferences() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivityForResult(intent, EDIT_PREFERENCES_CODE);
    }

    @Override
    public void onMapSelected(long mapNumericId, String title) {
        Analytics.trackClickEvent(Analytics.EVENT_MAP_SELECTED);
        mViewHolder.setCurrentMap(mapNumericId, title);
        if (BuildConfig.ENABLE_TRACKS) {
            mTrackLayer.reloadSelectedTracks();
        }

    }

    /**
     * Listeners are updated before the marker. A direction of -1 tells the layer there is no
     * bearing, and accuracy sizes the mark. The location is placed at the current zoom, then the
     * view is redrawn.
     */
    private void onLocationChanged(@Nullable Location location) {
        if (location != null) {
            Log.d(TAG, "onLocationChanged: " + location.toString());
            mCurrentLocation = location;
            updateLocationListeners(location);
            float direction = -1;
            if (location.hasBearing()) {
                direction = location.getBearing();
            }
            float accuracy = location.getAccuracy();
            mLocationLayer.modifyNavigationMark(direction, accuracy);

            mLocationLayer.setLocation(mViewHolder.getCurrentZoom(), location);
            mViewHolder.invalidate();
        } else {
            Toast.makeText(mActivity, R.string.waiting_for_location, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateLocationListeners(Location location) {
        for (LocationChangedListener locationChangedListener : mLocationChangedListeners) {
            locationChangedListener.onLocationChanged(location);
        }
    }

    /**
     * The popup is dismissed so it does not outlive the paused activity. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so onPause must follow a
     * matching onResume.
     */
    void onPause() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
        mRequestQueue.unregisterObserver();
        mConfiguration.saveMapState(mViewHolder.getState());
        mConfiguration.saveIsTrackingLocation(isAutoFollow());
        mActivity.unregisterReceiver(mNetworkChangeReceiver);
    }

    /**
     * Updates are registered before the last good fix is read. The map is recentred only while
     * auto-follow is on and permission is held.
     */
    void onStart() {
        registerLocationListener();
        if (isAutoFollow() && PermissionCheckHelper.isLocationPermissionGranted(mActivity)) {
            onUpdateMapForLocation(mLocationListener.getLastGoodLocation(mActivity));
        }
    }

    /**
     * Custom settings pass the user's seconds and meters. Otherwise the default asks for 0 s and 1
     * m, the fastest rate this class requests.
     */
    private void registerLocationListener() {
        if (mConfiguration.isGpsCustomConfiguration()) {
            mLocationListener.registerForUpdates(
                    mConfiguration.getGpsUpdateTimeInSeconds(),
                    mConfiguration.getGpsUpdateDistanceInMeters());
        } else {
            mLocationListener.registerForUpdates(0, 1);
        }
    }

    /**
     * Saves the map and overlay state before the activity goes invisible, and stops location
     * updates until onStart.
     */
    void onStop() {
        mConfiguration.saveMapState(mViewHolder.getState());
        mConfiguration.saveUiOverlays(createUiOverlaysState());
        mLocationListener.unregister();
    }

    @NonNull
    private UiOverlaysState createUiOverlaysState() {
        return new UiOverlaysState(mViewHolder.getOverlays());
    }

    /**
     * The two flags are cleared after the check, so a first start or a freshly granted permission
     * triggers onLocationClicked on exactly one resume. The receiver and queue observer registered
     * here are undone in onPause.
     */
    void onResume() {
        mViewHolder.updateFromConfiguration(mConfiguration);
        if (mConfiguration.isTrackingLocation()
                || mConfiguration.isFirstTimeStarted()
                || mConfiguration.isLocationPermissionJustGranted()) {
            //if tracking location from last time or if this is first time started
            onLocationClicked();
        }
        mConfiguration.setFirstTimeStarted(false);
        mConfiguration.setLocationPermissionJustGranted(false);
        mActivity.registerReceiver(mNetworkChangeReceiver, mNetworkReceiverIntentFilter);
        mRequestQueue.registerObserver(false);
        updateRequestQueueCounter();
    }

    /**
     * Reads the queue size on a background thread and shows it on the main thread, falling back to
     * 0 when there is no queue. This counter update always passes false as the download flag,
     * unlike the size-change listener.
     */
    private void updateRequestQueueCounter() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int counter = 0;
                if (mRequestQueue != null) {
                    counter = mRequestQueue.getSize();
                }
                return counter;
            }

            @Override
            protected void onPostExecute(Integer counter) {
                mViewHolder.setQueueSizeCounter(counter, false);
            }
        }.execute();
    }

    /**
     * Stops the bitmap provider's task and releases the track layer where it exists. Other layers
     * and listeners are left as they are.
     */
    void stopAll() {
        mTilesBitmapProvider.stopTask();
        if (BuildConfig.ENABLE_TRACKS) {
            mTrackLayer.release();
        }
    }

    /**
     * Builds the listener the tile download service calls back into. Cached tiles go to
     * TilesBitmapProvider, and calculation progress goes to the cache dialog.
     */
    @NonNull
    TileDownloadServiceListener createDownloadServiceListener() {
        return new TileDownloadServiceListener() {
            @Override
            public void onTileCached(Tile tile, int queueSize) {
                // Tiles that arrive without pixel offsets get them from their map coordinates
                // times the scaled tile size. For example, mapX 3 with a tile size of 512 gives
                // offsetX 1536. A tile at map position 0,0 keeps 0, which is already correct.
                if (tile.offsetX == 0 && tile.offsetY == 0) {
                    int tileSize = (int) (Utils.TILE_SIZE * mConfiguration.getDisplayScaledDensity());
                    tile.offsetX = tile.mapX * tileSize;
                    tile.offsetY = tile.mapY * tileSize;
                }

                mTilesBitmapProvider.requestTile(tile);
                mViewHolder.setQueueSizeCounter(queueSize, canDownload());
            }

            // Progress is dropped when the calculation dialog fragment is not showing.
            @Override
            public void onCalculateCacheProgress(int total) {
                CustomAlertDialogFragment cacheAreaDialog = (CustomAlertDialogFragment) mFragmentManager.findFragmentByTag(CalculateCacheDialogController.TAG);
                if (cacheAreaDialog != null) {
                    mActivity.getAlertDialogController(CalculateCacheDialogController.TAG).update(total);
                }
            }
        };
    }

    /**
     * Depends on mNetworkChangeReceiver having seen a status. Before its first broadcast, the
     * answer comes from whatever getLastStatus starts with.
     */
    private boolean canDownload() {
        return mConfiguration.canDownload(mNetworkChangeReceiver.getLastStatus());
    }

    public void onCancelDownloadAreaClicked() {
        mViewHolder.showMapControls();
    }

    public void onCacheAreaUiShown() {
        mViewHolder.hideMapControls();
    }

    @NonNull
    MapStateProvider getMapStateProvider() {
        return mViewHolder;
    }

    TilesBitmapProvider getTilesBitmapProvider() {
        return mTilesBitmapProvider;
    }

    public int getCurrentZoom() {
        return mViewHolder.getCurrentZoom();
    }

    public void addOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        mOnZoomChangedListeners.add(onZoomChangedListener);
    }

    public void removeOnZoomChangedListeners() {
        mOnZoomChangedListeners.clear();
    }

    /**
     * The configuration's cached values are reset for every result, before the request code is
     * checked. After settings, if permission is held, listeners get the last good fix, which may
     * be null, without the map moving.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        mConfiguration.resetCached();
        if (requestCode == EDIT_PREFERENCES_CODE) {
            if (PermissionCheckHelper.checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION,
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                    mActivity,
                    new PermissionCheckHelper.OnShowPermissionRationaleListener() {
                        @Override
                        public void onShowRationale() {
                            showLocationPermissionRationale();
                        }
                    })) {
                Location lastGoodLocation = mLocationListener.getLastGoodLocation(mActivity);
                updateLocationListeners(lastGoodLocation);
            }
        }
    }

    @NonNull
    UiStateProvider getUiStateProvider() {
        return mViewHolder;
    }

    public AppConfiguration getConfiguration() {
        return mConfiguration;
    }

    public void addLocationChangedListener(LocationChangedListener locationChangedListener) {
        mLocationChangedListeners.add(locationChangedListener);
    }

    public void addOffsetChangedListener(LayeredView.OnOffsetChangedListener listener) {
        mOnOffsetChangedListeners.add(listener);
    }

    public void removeLocationChangedListener(LocationChangedListener locationChangedListener) {
        mLocationChangedListeners.remove(locationChangedListener);
    }

    public void removeOffsetChangedListener(LayeredView.OnOffsetChangedListener listener) {
        mOnOffsetChangedListeners.remove(listener);
    }

    void onSaveInstanceState(Bundle outState) {
        mViewHolder.onSaveInstanceState(outState);
    }

    void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Opens settings directly at the tracks fragment. The shared request code brings it back
     * through onActivityResult.
     */
    public void onManageTracks() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SettingsActivity.ARG_START_FRAGMENT, SettingsActivity.FRAGMENT_TRACKS);
        mActivity.startActivityForResult(intent, EDIT_PREFERENCES_CODE);
    }

    public LoaderManager getLoaderManager() {
        return mActivity.getSupportLoaderManager();
    }

    /**
     * Uses mTrackLayer without checking BuildConfig.ENABLE_TRACKS, so it needs a build where the
     * track layer exists.
     */
    public void onTracksSelected() {
        mTrackLayer.reloadSelectedTracks();
        mTrackLayer.setVisibility(true);
        mViewHolder.invalidate();
    }

    /**
     * Each item pairs an icon with a string resource, and onMainMenuItemSelected switches on the
     * param the popup reports. The record or stop item is chosen when the menu is built: during a
     * recording it shows stop. mPopupMenu is kept so onPause can dismiss it.
     */
    @Override
    public void onActionOverflow(View menuView) {
        CustomPopupMenu.Builder builder = new CustomPopupMenu.Builder()
                .add(R.drawable.ic_action_list, R.string.menu_select_map)
                .add(R.drawable.ic_action_location_found, R.string.menu_my_location)
                .add(R.drawable.ic_action_cache, R.string.menu_save_map)
                .add(R.drawable.ic_action_update, R.string.menu_update_map);
        if (BuildConfig.ENABLE_TRACKS) {
            if (isRecordingTrack()) {
                builder.add(R.drawable.ic_action_stop, R.string.menu_stop_track_recording);
            } else {
                builder.add(R.drawable.ic_action_record, R.string.menu_record_track);
            }
            builder.add(R.drawable.ic_action_segment_path, R.string.menu_manage_tracks);
        }
        builder.add(R.drawable.ic_action_layers, R.string.menu_layers)
                .add(R.drawable.ic_speedometer, R.string.menu_indicators)
                .add(R.drawable.ic_action_settings, R.string.menu_preferences);

        mPopupMenu = new CustomPopupMenu(mActivity,
                builder.build(),
                R.layout.view_mapson_menu_list_item,
                R.drawable.img_box_with_shadow);
        mPopupMenu.setMenuItemClickListener(new CustomPopupMenu.OnCustomMenuItemClickListener() {
            @Override
            public void onItemClick(int position, long param) {
                onMainMenuItemSelected(param);
            }
        });
        mPopupMenu.showAsDropDown(menuView);
    }

    /**
     * Subtracting the touch point from the view offsets gives a map pixel position, which Mercator
     * converts to longitude and latitude at the current zoom and tile size. The POI marker and the
     * info sheet are then set, with mCurrentLocation possibly null.
     */
    @Override
    public void onShowPlaceInfo(int x, int y) {
        double lon = Mercator.XtoLon(mViewHolder.getOffsetX() - x,
                mViewHolder.getCurrentZoom(), mViewHolder.getTileSize());
        double lat = Mercator.YtoLat(mViewHolder.getOffsetY() - y,
                mViewHolder.getCurrentZoom(), mViewHolder.getTileSize());
        mPoiLayer.setPoi(mViewHolder.getCurrentZoom(), lon, lat);
        mViewHolder.setPoiInfo(lat, lon, mCurrentLocation, getConfiguration());
        mViewHolder.showBottomSheet();
        mViewHolder.invalidate();
    }

    @Override
    public void onHidePlaceInfo() {
        mViewHolder.hideBottomSheet();
    }

    @Override
    public void onStopAutoFollow() {
        mIsAutoFollow = false;
    }

    /**
     * Shares the POI sheet's location, with its formatted text as the subject and a map search URL
     * as the body.
     */
    @Override
    public void onShareLocationClicked() {
        Location location = mViewHolder.getPoiLocation();
        ShareUtils.share(mActivity,
                LocationUtils.prettyString(location),
                makeLocationMessageBody(location));
    }

    /**
     * Puts the same formatted coordinates from LocationUtils.prettyString into the q parameter of
     * a map search URL.
     */
    private String makeLocationMessageBody(Location location) {
        return "https://google.com/maps?" + "q=" + LocationUtils.prettyString(location);
    }

    /**
     * Always returns true. An id matching no case is silently ignored.
     */
    private boolean onMainMenuItemSelected(long menuId) {
        switch ((int) menuId) {
            case R.string.menu_select_map:
                onMenuSelectMap();
                break;
            case R.string.menu_my_location:
                onLocationClicked();
                break;
            case R.string.menu_save_map:
                onMenuCacheArea();
                break;
            case R.string.menu_update_map:
                onMenuUpdateMap();
                break;
            case R.string.menu_record_track:
                onMenuRecordTrack();
                break;
            case R.string.menu_stop_track_recording:
                onMenuStopTrack();
                break;
            case R.string.menu_manage_tracks:
                onMenuTracks();
                break;
            case R.string.menu_layers:
                onSelectLayers();
                break;
            case R.string.menu_indicators:
                onSelectIndicators();
                break;
            case R.string.menu_preferences:
                onMenuPreferences();
                break;
        }
        return true;
    }

    /**
     * Cancelling the dialog asks the shared service connection to stop the area calculation
     * started in onStartDownloadAreaClicked.
     */
    DialogInterface.OnCancelListener getCacheAreaCancelListener() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TileDownloadServiceConnection.getInstance().cancelCalculateAreaCache();
            }
        };
    }

    /**
     * Returns false after hiding a visible bottom sheet, and true when no sheet was open.
     */
    boolean onBackPressed() {
        boolean processed;
        if (mViewHolder.isBottomSheetVisible()) {
            mViewHolder.hideBottomSheet();
            processed = false;
        } else {
            processed = true;
        }
        return processed;
    }

    /**
     * Opens settings at the overlays fragment, with the same request code and flag as the other
     * settings launches.
     */
    public void onConfigureOverlays() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SettingsActivity.ARG_START_FRAGMENT, SettingsActivity.FRAGMENT_OVERLAYS);
        mActivity.startActivityForResult(intent, EDIT_PREFERENCES_CODE);
    }

    /**
     * Centres the map only when both values are non-empty and pass the digit check. Otherwise
     * nothing happens and no message is shown.
     */
    public void onFindLocation(Card.Property lon, Card.Property lat) {
        if (!TextUtils.isEmpty(lon.getValue())
                && !TextUtils.isEmpty(lat.getValue())) {
            // Values pass only if they are plain decimal numbers with an optional minus sign, as
            // Utils.isDigitsOnly decides; empty values are rejected before.
            if (Utils.isDigitsOnly(lon.getValue())
                    && Utils.isDigitsOnly(lat.getValue())) {
                Location location = new Location("Search");
                location.setLongitude(lon.getValueAsDouble());
                location.setLatitude(lat.getValueAsDouble());
                mViewHolder.centerMapTo(location, null);
            }
        }
    }


    /**
     * Callers register these through addOnZoomChangedListener. They receive the level after
     * onZoomIn or onZoomOut, or the one passed to onZoomChanged.
     */
    public interface OnZoomChangedListener {
        void onZoomChanged(int zoom);
    }


}
