/*
 * Snapshots the visibility of each UI overlay at construction; state[i] holds the flag of
 * uiOverlays.get(i), and an empty list gives an empty array.
 */
package com.rallabex.maps.app;

import android.support.annotation.NonNull;

import com.rallabex.maps.app.view.UiOverlay;

import java.util.List;

public class UiOverlaysState {
    boolean[] state;
    public UiOverlaysState(@NonNull List<UiOverlay> uiOverlays) {
        state = new boolean[uiOverlays.size()];
        for (int i = 0; i < uiOverlays.size(); i++) {
            UiOverlay uiOverlay = uiOverlays.get(i);
            state[i] = uiOverlay.isVisible();
        }
    }
}
