/*
 * Builds a checklist dialog of the UI overlays, toggles an overlay's visibility on each tap, and
 * offers a button that hands off to overlay configuration. The rows are created once from
 * getOverlays() in init and matched back to overlays by position. A toggle only flips the
 * overlay's visibility; this dialog asks for no redraw and no save.
 */
package com.rallabex.maps.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.coderminus.maps.R;
import com.rallabex.adapters.MultiSelectListAdapter;
import com.rallabex.adapters.MultiSelectListItem;
import com.rallabex.maps.app.AppController;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.view.UiOverlay;
import com.rallabex.maps.app.view.UiStateProvider;

import java.util.ArrayList;
import java.util.List;

public class SelectOverlaysDialogController implements DialogController {
    public static final String TAG = "tag_select_overlays_dialog_controller";
    public static final int LAYOUT = R.layout.view_select_overlays_dialog;
    private final UiStateProvider mUiStateProvider;
    private final AppController mAppController;

    public SelectOverlaysDialogController(UiStateProvider uiStateProvider, AppController appController) {
        this.mUiStateProvider = uiStateProvider;
        this.mAppController = appController;
    }

    @Override
    public void init(@NonNull final View view, @NonNull final DialogInterface.OnDismissListener dismissListener, Bundle savedInstanceState) {
        Analytics.trackEvent(TAG);
        final ListView listView = view.findViewById(R.id.dialog_list);
        List<MultiSelectListItem> overlays = new ArrayList<>();
        // Each row copies the overlay's title and current visibility. A row's position must keep
        // matching the overlay's index in getOverlays(), because the click handler looks overlays
        // up by that position.
        for (UiOverlay layer : mUiStateProvider.getOverlays()) {
            overlays.add(new MultiSelectListItem(layer.getTitle(), layer.isVisible()));
        }
        final MultiSelectListAdapter listAdapter = new MultiSelectListAdapter(view.getContext(), overlays, R.layout.view_check_list_item);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the row's check mark and the overlay itself together so the two stay in
                // step.
                listAdapter.switchItem(position);
                mUiStateProvider.getOverlays().get(position).switchVisibility();
            }
        });
        listView.setAdapter(listAdapter);
        // The button1 view reports a configure request and then closes the dialog, passing null in
        // place of a DialogInterface.
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.onConfigureOverlays();
                dismissListener.onDismiss(null);
            }
        });
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void update(Object data) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
