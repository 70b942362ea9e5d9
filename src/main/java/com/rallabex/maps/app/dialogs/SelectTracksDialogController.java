/*
 * Lists tracks from the tracks provider and toggles a track's selected flag in storage on each
 * tap. init wires a RecyclerView to a MultiSelectTracksCursorAdapter, which starts empty and is
 * filled by a cursor loader on the track list URI. Each tap writes the flipped flag back through
 * AppContentResolver. A row's check mark follows the value read from the cursor when that row is
 * bound. Two buttons report either that the selection is done or that track management was
 * requested, and both dismiss the dialog.
 */
package com.rallabex.maps.app.dialogs;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.adapters.CursorRecyclerViewAdapter;
import com.rallabex.maps.app.AppContentResolver;
import com.rallabex.maps.app.AppController;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.DividerItemDecoration;
import com.rallabex.maps.provider.contracts.TracksContract;
import com.rallabex.maps.provider.db.tracks.TrackRecord;

public class SelectTracksDialogController implements DialogController {

    public static final String TAG = "select_tracks_dialog_controller";

    private static final int TRACKS_LOADER = R.layout.view_select_tracks_dialog;
    /**
     * Layout id, which is also passed as the loader id in init.
     */
    public static final int LAYOUT = R.layout.view_select_tracks_dialog;
    private final AppController mAppController;

    public SelectTracksDialogController(AppController appController) {
        this.mAppController = appController;
    }

    @Override
    public void init(@NonNull View view, @NonNull final DialogInterface.OnDismissListener dismissListener, Bundle savedInstanceState) {
        Analytics.trackEvent(TAG);

        RecyclerView recyclerView = view.findViewById(R.id.dialog_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), R.drawable.decoration_divider));

        // The adapter starts with a null cursor until the loader delivers rows.
        MultiSelectTracksCursorAdapter tracksAdapter = new MultiSelectTracksCursorAdapter(null, new CursorRecyclerViewAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClicked(int position, Cursor cursor) {
                // A tap changes no view here. The row shows the new state only when it is bound
                // again from a cursor that holds the updated record.
                onTrackClicked(cursor);
            }
        });
        recyclerView.setAdapter(tracksAdapter);

        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // button1 confirms the current selection and button2 opens track management. Each
                // then closes the dialog with a null DialogInterface.
                mAppController.onTracksSelected();
                dismissListener.onDismiss(null);
            }
        });
        view.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppController.onManageTracks();
                dismissListener.onDismiss(null);
            }
        });

        Utils.initCursorLoader(mAppController.getLoaderManager(), view.getContext(), tracksAdapter, TracksContract.getTrackListUri(), LAYOUT);
    }

    private void onTrackClicked(Cursor cursor) {
        TrackRecord trackRecord = TrackRecord.newInstance(cursor);
        // Flips the flag read from the clicked row, so a selected track becomes unselected and the
        // reverse. The whole record is then written back to its update URI with no selection
        // clause.
        trackRecord.isSelected = !trackRecord.isSelected;
        AppContentResolver.getInstance().update(trackRecord.getUpdateUri(), trackRecord.toContentValues(), null, null);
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

    private class MultiSelectTracksCursorAdapter extends CursorRecyclerViewAdapter<MultiSelectTracksCursorAdapter.ViewHolder> {
        MultiSelectTracksCursorAdapter(Cursor c, OnRecyclerItemClickListener onRecyclerItemClickListener) {
            super(c, onRecyclerItemClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, Cursor cursor) {
            viewHolder.bind(cursor);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_check_list_item, parent, false);
            return new ViewHolder(itemView);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @NonNull
            private final ImageView mCheckBox;
            @NonNull
            private final TextView mNameText;

            ViewHolder(@NonNull View itemView) {
                super(itemView);

                this.mCheckBox = itemView.findViewById(android.R.id.checkbox);
                this.mNameText = itemView.findViewById(android.R.id.text1);
            }

            void bind(Cursor cursor) {
                TrackRecord trackRecord = TrackRecord.newInstance(cursor);
                // Selected tracks show the check image. Unselected ones hide it with GONE, which
                // also gives up its space in the row.
                mCheckBox.setVisibility(trackRecord.isSelected ? View.VISIBLE : View.GONE);
                mNameText.setText(trackRecord.name);
            }
        }
    }
}
