/*
 * Builds a checklist dialog of the map's layers and lets each tap toggle one layer's visibility.
 * init reads the layers from the MapStateProvider once. Each layer becomes a MultiSelectListItem
 * that carries its title and current visibility, and the items go to a MultiSelectListAdapter. A
 * tap flips both the list row and the layer at the same position, then asks the provider to redraw
 * and save. The row order must therefore match the getLayers() order for as long as the dialog is
 * open.
 */
package com.rallabex.maps.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.adapters.MultiSelectListAdapter;
import com.rallabex.adapters.MultiSelectListItem;
import com.rallabex.maps.app.MapStateProvider;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.view.LayeredViewLayer;

import java.util.ArrayList;
import java.util.List;

public class SelectLayersDialogController implements DialogController {
    public static final String TAG = "tag_select_layers_dialog_controller";
    public static final int LAYOUT = R.layout.view_list_dialog;
    private final MapStateProvider mMapStateProvider;

    public SelectLayersDialogController(MapStateProvider mapStateProvider) {
        this.mMapStateProvider = mapStateProvider;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void init(@NonNull final View view, @NonNull DialogInterface.OnDismissListener dismissListener, Bundle savedInstanceState) {
        Analytics.trackEvent(TAG);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.dialog_title_choose_layers);
        final ListView listView = view.findViewById(R.id.dialog_list);
        List<MultiSelectListItem> layers = new ArrayList<>();
        // Rows are built in getLayers() order, and the click handler relies on a row's position
        // being equal to the layer's index.
        for (LayeredViewLayer layer : mMapStateProvider.getLayers()) {
            layers.add(new MultiSelectListItem(layer.getTitle(), layer.isVisible()));
        }
        final MultiSelectListAdapter listAdapter = new MultiSelectListAdapter(view.getContext(), layers, R.layout.view_check_list_item);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listAdapter.switchItem(position);
                // Fetches the layer from the provider again, using the same position as the tapped
                // row.
                mMapStateProvider.getLayers().get(position).switchVisibility();
                // Redraws first so the change shows at once, then persists the new visibility
                // through saveState.
                mMapStateProvider.invalidate();
                mMapStateProvider.saveState();
            }
        });
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void update(Object data) {

    }
}
