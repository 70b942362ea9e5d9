/*
 * Acts as the app-wide settings object, a lazily created singleton over the default
 * SharedPreferences. Most settings are read and written through CachedValue wrappers built in the
 * constructor, while map state, overlay state and the speed indicator card are stored as Gson JSON
 * strings. It also formats coordinates, altitude and distance according to the unit and format
 * settings, and decides whether a tile is visible and whether downloads are allowed. Display
 * metrics must be supplied through setDisplayMetrics before any size or density query. As an
 * Observable, it notifies observers only when the speed indicator card is saved.
 */
package com.rallabex.maps.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.coderminus.maps.R;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.utils.PreferenceBooleanValue;
import com.rallabex.maps.app.utils.PreferenceIntegerValue;
import com.rallabex.maps.app.utils.PreferenceStringToIntegerValue;
import com.rallabex.maps.app.utils.PreferenceStringValue;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.LayeredView;
import com.rallabex.maps.app.view.Tile;
import com.rallabex.utils.CachedValue;
import com.rallabex.utils.NetworkUtils;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.Observable;

public class AppConfiguration extends Observable {

    public static final String KEY_ACTIVE_MAP_TITLE = "KEY_ACTIVE_MAP_TITLE";
    public static final String KEY_LOCATION_UPDATE_TIME = "KEY_LOCATION_UPDATE_TIME";
    public static final String KEY_LOCATION_UPDATE_DISTANCE = "KEY_LOCATION_UPDATE_DISTANCE";
    public static final String KEY_CUSTOM_CONFIGURE_GPS = "KEY_CUSTOM_CONFIGURE_GPS";

    private static final String KEY_VISIBLE_OVERLAYS = "KEY_VISIBLE_OVERLAYS";

    private static final String KEY_IS_FIRST_TIME_STARTED = "key_is_first_time_started";
    private static final String KEY_IS_LOCATION_PERMISSION_JUST_GRANTED = "key_is_location_permission_granted";
    private static final String KEY_IS_TRACKING = "key_is_tracking";

    public static final String KEY_USE_METRIC_UNITS = "KEY_USE_METRIC_UNITS";
    public static final String KEY_UPDATE_MAP_DAYS = "KEY_UPDATE_MAP_DAYS";

    public static final String KEY_DOWNLOAD_ON_MOBILE = "key_download_on_mobile";

    public static final String KEY_AUTOUPDATE_MAP = "KEY_AUTOUPDATE_MAP";

    public static final String KEY_GPS_FORMAT = "KEY_GPS_FORMAT";

    private static final String KEY_SPEED_INDICATOR_CARD = "key_speed_indicator_card";
    private static final String DEFAULT_TILE_POSTFIX = ".tile";
    private static final String KEY_MAP_STATE = "KEY_MAP_STATE";
    private static final String KEY_ACTIVE_MAP = "active_map_id";
    public static final String KEY_SCREEN_ON = "KEY_SCREEN_ON";
    public static final String USER_AGENT_UNDEFINED = "undefined";
    /**
     * Lazily created by getInstance and never cleared.
     */
    private static AppConfiguration mInstance;
    @NonNull
    private Gson mGson = new Gson();
    private SharedPreferences mPreferences;
    /**
     * Stays null until setDisplayMetrics runs, and the size and density getters dereference it.
     */
    private DisplayMetrics mDisplayMetrics;

    @NonNull
    private CachedValue<Integer> mLocationFormat;
    @NonNull
    private CachedValue<Boolean> mIsAutoUpdateMap;
    @NonNull
    private CachedValue<Integer> mExpirationDays;
    @NonNull
    private CachedValue<Boolean> mIsMetricUnits;
    @NonNull
    private CachedValue<Boolean> mIsDownloadOnMobile;
    @NonNull
    private CachedValue<Integer> mCurrentMapId;
    @NonNull
    private CachedValue<Boolean> mIsFirstTimeStarted;
    @NonNull
    private CachedValue<Boolean> mIsLocationPermissionJustGranted;
    @NonNull
    private CachedValue<Boolean> mIsTrackingLocation;
    @NonNull
    private CachedValue<String> mCurrentMapTitle;
    @NonNull
    private CachedValue<Boolean> mGpsUpdateCustom;
    @NonNull
    private CachedValue<Integer> mGpsUpdateTime;
    @NonNull
    private CachedValue<Integer> mGpsUpdateDistance;

    /**
     * Each wrapper pairs a preference key with the default used when that key is unset. Four of
     * them, the location format, expiration days and both GPS update values, use the
     * string-to-integer wrapper.
     */
    private AppConfiguration(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        mLocationFormat = new PreferenceStringToIntegerValue(mPreferences, KEY_GPS_FORMAT,
                Location.FORMAT_SECONDS);
        mIsAutoUpdateMap = new PreferenceBooleanValue(mPreferences, KEY_AUTOUPDATE_MAP, true);
        mExpirationDays = new PreferenceStringToIntegerValue(mPreferences, KEY_UPDATE_MAP_DAYS, 120);
        mIsMetricUnits = new PreferenceBooleanValue(mPreferences, KEY_USE_METRIC_UNITS, true);
        mIsDownloadOnMobile = new PreferenceBooleanValue(mPreferences, KEY_DOWNLOAD_ON_MOBILE, false);
        mCurrentMapId = new PreferenceIntegerValue(mPreferences, KEY_ACTIVE_MAP, 1);
        mIsFirstTimeStarted = new PreferenceBooleanValue(mPreferences, KEY_IS_FIRST_TIME_STARTED, true);
        mIsLocationPermissionJustGranted = new PreferenceBooleanValue(mPreferences, KEY_IS_LOCATION_PERMISSION_JUST_GRANTED, false);
        mIsTrackingLocation = new PreferenceBooleanValue(mPreferences, KEY_IS_TRACKING, false);
        mCurrentMapTitle = new PreferenceStringValue(mPreferences, KEY_ACTIVE_MAP_TITLE, "Open Street Map");
        mGpsUpdateCustom = new PreferenceBooleanValue(mPreferences, KEY_CUSTOM_CONFIGURE_GPS, false);
        mGpsUpdateTime = new PreferenceStringToIntegerValue(mPreferences, KEY_LOCATION_UPDATE_TIME, 5);
        mGpsUpdateDistance = new PreferenceStringToIntegerValue(mPreferences, KEY_LOCATION_UPDATE_DISTANCE, 5);
    }

    @NonNull
    public String getTilePostfix() {
        return DEFAULT_TILE_POSTFIX;
    }

    /**
     * Only the first call's context builds the instance; later calls return the same object
     * whatever context they pass.
     */
    public static AppConfiguration getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppConfiguration(context);
        }
        return mInstance;
    }

    public float getDisplayScaledDensity() {
        return mDisplayMetrics.scaledDensity;
    }

    public int getBitmapExpirationInDays() {
        return mExpirationDays.getValue();
    }

    public int getCurrentMapId() {
        return mCurrentMapId.getValue();
    }

    /**
     * The title is written before the id, and the long id is narrowed to int to fit the
     * integer-backed value.
     */
    void setCurrentMap(long currentMapId, String currentMapTitle) {
        mCurrentMapTitle.setValue(currentMapTitle);
        mCurrentMapId.setValue((int)currentMapId);
    }

    @Nullable
    String getCurrentMapTitle() {
        return mCurrentMapTitle.getValue();
    }

    int getDisplayWidth() {
        return mDisplayMetrics.widthPixels;
    }

    void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.mDisplayMetrics = displayMetrics;
    }

    int getDisplayHeight() {
        return mDisplayMetrics.heightPixels;
    }

    void saveMapState(@NonNull LayeredView.MapState mapState) {
        // A state with a zero in either center coordinate is not saved, so the previously saved
        // state is kept.
        if (mapState.centerX != 0 && mapState.centerY != 0) {
            String serializedMapState = mGson.toJson(mapState, LayeredView.MapState.class);
            mPreferences.edit().putString(KEY_MAP_STATE, serializedMapState).apply();
        }
    }

    @Nullable
    LayeredView.MapState restoreMapState() {
        LayeredView.MapState mapState = mGson.fromJson(mPreferences.getString(KEY_MAP_STATE, ""), LayeredView.MapState.class);
        // A missing, unparsable-to-null or empty stored state falls back to a fresh MapState, so
        // callers never receive null despite the annotation.
        return mapState == null || mapState.isEmpty() ? new LayeredView.MapState() : mapState;
    }

    public boolean isUsingMetricUnits() {
        return mIsMetricUnits.getValue();
    }

    void saveUiOverlays(UiOverlaysState uiOverlaysState) {
        mPreferences.edit().putString(KEY_VISIBLE_OVERLAYS, mGson.toJson(uiOverlaysState, UiOverlaysState.class)).apply();
    }

    UiOverlaysState getUiOverlaysState() {
        // Returns null when nothing has been saved, because Gson yields null for a null JSON
        // string.
        return mGson.fromJson(mPreferences.getString(KEY_VISIBLE_OVERLAYS, null), UiOverlaysState.class);
    }

    private String convertLocation(double data) {
        int format = mLocationFormat.getValue();
        return Location.convert(data, format);
    }

    /**
     * Resets the eight settings-backed values; the map id and title, the first-start, permission
     * and tracking flags keep their cached values.
     */
    public void resetCached() {
        mLocationFormat.reset();
        mIsMetricUnits.reset();
        mExpirationDays.reset();
        mIsDownloadOnMobile.reset();
        mIsAutoUpdateMap.reset();
        mGpsUpdateCustom.reset();
        mGpsUpdateDistance.reset();
        mGpsUpdateTime.reset();
    }

    private boolean isDownloadOnMobile() {
        return mIsDownloadOnMobile.getValue();
    }

    public String formatLatitude(double location) {
        // In seconds format, positive values get N and zero or negative values get S, applied to
        // the absolute value; for example -33.5 becomes "S " plus the DMS text for 33.5. Other
        // formats keep the sign through Location.convert.
        return mLocationFormat.getValue() == Location.FORMAT_SECONDS ? String.format(location > 0 ? "N %s" : "S %s", Utils.prettyConvertDecimalToDMS(Math.abs(location))) : convertLocation(location);
    }

    public String formatLongitude(double location) {
        return mLocationFormat.getValue() == Location.FORMAT_SECONDS ? String.format(location > 0 ? "E %s" : "W %s", Utils.prettyConvertDecimalToDMS(Math.abs(location))) :
                location >= -180 && location <= 180 ? convertLocation(location) : "err";
    }

    void saveIsTrackingLocation(boolean value) {
        mIsTrackingLocation.setValue(value);
    }

    boolean isTrackingLocation() {
        return mIsTrackingLocation.getValue();
    }

    public boolean isOnScreen(@NonNull Tile tile, int offsetX, int offsetY) {
        double emptyTileSide = Utils.TILE_SIZE * getDisplayScaledDensity();
        int toScreenX = tile.offsetX + offsetX;
        int toScreenY = tile.offsetY + offsetY;
        // A tile counts as visible when any part of its square overlaps the screen. For example,
        // with a 300-pixel side, a tile at screen x -250 still shows 50 pixels and passes, while
        // one at -301 ends at -1 and fails.
        return toScreenX + emptyTileSide >= 0 && toScreenX < getDisplayWidth()
                && toScreenY + emptyTileSide >= 0 && toScreenY < getDisplayHeight()
                && Utils.isTileSane(tile);
    }

    boolean canDownload(int networkType) {
        // Because && binds tighter than ||, Wi-Fi is always allowed, mobile only when the
        // preference allows it, and any other network type never.
        return networkType == NetworkUtils.TYPE_WIFI || networkType == NetworkUtils.TYPE_MOBILE && isDownloadOnMobile();
    }

    boolean isFirstTimeStarted() {
        return mIsFirstTimeStarted.getValue();
    }

    void setFirstTimeStarted(boolean value) {
        mIsFirstTimeStarted.setValue(value);
    }

    boolean isLocationPermissionJustGranted() {
        return mIsLocationPermissionJustGranted.getValue();
    }

    void setLocationPermissionJustGranted(boolean isGranted) {
        mIsLocationPermissionJustGranted.setValue(isGranted);
    }

    boolean isAutoUpdate() {
        return mIsAutoUpdateMap.getValue();
    }

    public String formatAltitude(Context context, double altitude) {
        // Locale.US keeps a dot as the decimal separator, and the value is rounded to one decimal,
        // so 12.34 metres in metric mode becomes "12.3".
        return String.format(Locale.US, "%.1f", getAltitude(altitude));
    }

    private double getAltitude(double altitude) {
        return !isUsingMetricUnits() ? altitude * Utils.METERS_TO_FEET_RATIO : altitude;
    }

    public String formatDistance(Context context, double distance) {
        // Metric mode passes the meters unchanged; otherwise the value is converted to feet and
        // shown with the feet format string.
        return isUsingMetricUnits()
                ? context.getString(R.string.indicators_distance_format_meters, distance)
                : context.getString(R.string.indicators_distance_format_feet, convertDistance(distance));
    }

    // meters to feet
    private double convertDistance(double distance) {
        return Utils.METERS_TO_FEET_RATIO * distance;
    }

    public String formatPosition(Location location) {
        return formatLatitude(location.getLatitude()) + " / " + formatLongitude(location.getLongitude());
    }

    public void saveSpeedIndicatorCard(Card card) {
        mPreferences.edit().putString(
                KEY_SPEED_INDICATOR_CARD,
                mGson.toJson(card, Card.class))
                .apply();
        // setChanged is required first, or notifyObservers would skip every observer.
        setChanged();
        notifyObservers();
    }

    public Card getSpeedIndicatorCard() {
        Card card = new Card();
        card.addProperty("Name", "Speed / Altitude");
        card.addProperty("Font size", "NORMAL");
        card.setType("type_pref");

        // The default card is serialized as the fallback, so an unsaved setting still goes through
        // the same parsing path and yields a fresh Card each call.
        String savedCard = mPreferences.getString(KEY_SPEED_INDICATOR_CARD, mGson.toJson(card, Card.class));
        return mGson.fromJson(savedCard, Card.class);
    }

    public boolean isGpsCustomConfiguration() {
        return mGpsUpdateCustom.getValue();
    }

    /**
     * Stored as a string and read back as an integer, with 5 when unset.
     */
    public int getGpsUpdateTimeInSeconds() {
        return mGpsUpdateTime.getValue();
    }

    public int getGpsUpdateDistanceInMeters() {
        return mGpsUpdateDistance.getValue();
    }
}
