/*
 * Receives location fixes from LocationManager, keeps the best one accepted so far and reports
 * fixes to two callbacks. onLocationChanged checks each fix with Utils.isBetterLocation and
 * Utils.isEqualLocation against mCurrentBestLocation. Only a better fix that differs from the
 * current one replaces it and reaches LocationHandler. ProposedLocationHandler, if set, sees every
 * fix along with the outcome. registerForUpdates and unregister control the subscription, and
 * getLastGoodLocation offers a starting location from the providers' cached fixes.
 */
package com.rallabex.maps.app.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.maps.app.PermissionCheckHelper;

public class MapsLocationListener implements LocationListener {

    private static final long LOCATION_EXPIRATION_MILLIS = 30 * 60 * 1000; // 30 min
    /**
     * The order sets the priority in getLastGoodLocation: GPS first, then network, then passive.
     */
    private final String[] mProviders = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
    private final LocationHandler mLocationHandler;
    private final LocationManager mLocationManager;
    /**
     * Null until a fix is accepted in onLocationChanged; getLastGoodLocation does not update it.
     */
    private Location mCurrentBestLocation;

    private ProposedLocationHandler mProposedLocationHandler;

    public MapsLocationListener(LocationHandler locationHandler, LocationManager locationManager) {
        mLocationHandler = locationHandler;
        mLocationManager = locationManager;
    }

    /**
     * fromSeconds is the minimum time between updates and meters the minimum distance. The
     * provider comes from getPreferredProvider, and nothing is requested if it is disabled.
     * Exceptions from isProviderEnabled or requestLocationUpdates, a missing permission included,
     * are caught and dropped, so the caller gets no sign of failure.
     */
    public void registerForUpdates(long fromSeconds, float meters) throws SecurityException {
        String provider = getPreferredProvider();
        try {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.requestLocationUpdates(provider, fromSeconds * 1000, meters, this);
            }
        } catch (Exception allProviderCheckExceptions) {
        }
    }

    public void unregister() throws SecurityException {
        // Removes every request registered with this listener, including those made by
        // getLastGoodLocation.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {

        // Stays not_changed when the fix is not accepted and Utils recorded no reason, for
        // instance when the fix equals the current best.
        String reason = "not_changed";
        Utils.RejectionReason rejectionReason = new Utils.RejectionReason();
        if (Utils.isBetterLocation(location, mCurrentBestLocation, rejectionReason) && !Utils.isEqualLocation(location, mCurrentBestLocation)) {
            mCurrentBestLocation = location;
            mLocationHandler.onAcceptedLocation(location);
            reason = "accepted";
        } else if (rejectionReason.getReason() != null) {
            reason = "rejected(" + rejectionReason.getReason() + ")";
        }

        // Called for every fix, with reason accepted, not_changed or rejected(...), so this
        // handler can follow how fixes are filtered.
        if (mProposedLocationHandler != null) {
            mProposedLocationHandler.onProposedLocation(location, reason);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Nullable
    public Location getLastGoodLocation(Context context) throws SecurityException {
        // Kept as the fallback result, which is null when no fix has been accepted yet.
        Location best = mCurrentBestLocation;
        for (final String provider : mProviders) {
            if (mLocationManager.isProviderEnabled(provider)) {
                if (PermissionCheckHelper.checkLocationProviderPermitted(context, provider)) {
                    // Starts continuous updates (0 ms, 0 m) to this listener from each permitted
                    // provider it reaches; these stay active until unregister is called.
                    mLocationManager.requestLocationUpdates(provider, 0, 0.0F, this);
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    // The first provider whose cached fix beats the current best wins, so a GPS
                    // fix is preferred over network and passive. The returned fix is not stored as
                    // the current best.
                    if (location != null && Utils.isBetterLocation(location, mCurrentBestLocation, null)) {
                        return location;
                    }
                }
            }
        }
        return best;
    }

    private String getPreferredProvider() {
        // Passive is the fallback; it only delivers fixes that other requests cause.
        String provider = LocationManager.PASSIVE_PROVIDER;
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        return provider;
    }

    private boolean isGoodLocation(@NonNull Location lastKnownLocation) {
        long lastKnownLocationTime = lastKnownLocation.getTime();
        long nowTime = System.currentTimeMillis();
        return nowTime - lastKnownLocationTime <= LOCATION_EXPIRATION_MILLIS;
    }

    public void setProposedLocationHandler(ProposedLocationHandler proposedLocationHandler) {
        this.mProposedLocationHandler = proposedLocationHandler;
    }

    /**
     * Receives every fix together with the outcome string built in onLocationChanged.
     */
    public interface ProposedLocationHandler {
        void onProposedLocation(Location location, String reason);
    }

    /**
     * Receives only the fixes that were accepted as the new best location.
     */
    public interface LocationHandler {
        void onAcceptedLocation(Location location);
    }
}
