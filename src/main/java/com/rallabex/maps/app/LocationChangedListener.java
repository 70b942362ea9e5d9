package com.rallabex.maps.app;

import android.location.Location;

/**
 * Listener notified of location changes.
 */
public interface LocationChangedListener {

    /**
     * Called with an accepted location fix.
     */
    public void onLocationChanged(Location location);

    /**
     * Called with a candidate location and its status, such as accepted, rejected or last_good.
     */
    public void onLocationProposed(Location location, String reason);
}
