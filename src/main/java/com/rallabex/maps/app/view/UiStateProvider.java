/*
 * Supplies the UiOverlay list for callers that show or toggle overlays.
 */
package com.rallabex.maps.app.view;

import java.util.List;

public interface UiStateProvider {
    List<UiOverlay> getOverlays();
}
