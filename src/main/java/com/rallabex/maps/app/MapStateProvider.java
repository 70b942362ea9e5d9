package com.rallabex.maps.app;

import android.support.annotation.NonNull;

import com.rallabex.maps.app.view.LayeredViewLayer;

import java.util.List;

/**
 * interface to get basic properties of current state of map
 */
public interface MapStateProvider {
    // display properties
    int getZoom();

    int getOffsetX();

    int getOffsetY();

    double getTileSize();

    // source properties
    int getServerId();

    // layers list
    @NonNull
    List<LayeredViewLayer> getLayers();

    void invalidate();

    /**
     * Persists the current map state.
     */
    void saveState();
}
