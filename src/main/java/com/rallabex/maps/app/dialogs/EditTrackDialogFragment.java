/*
 * Lets the user rename a track and edit its description. instance stores the record as a bundle in
 * the fragment's arguments, and onCreateView rebuilds it from there and fills the two property
 * views. button1 copies the edited values back into the record, writes them through the
 * ContentResolver to the record's update URI, and closes the dialog.
 */
package com.rallabex.maps.app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.coderminus.maps.R;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.provider.db.tracks.TrackRecord;
import com.rallabex.view.PropertyView;

public class EditTrackDialogFragment extends DialogFragment {


   public final static  String  TAG              = "edit_track_dialog_fragment";
   private final static String ARG_TRACK_RECORD = "arg_track_record";
   private TrackRecord mTrackRecord;
   private PropertyView  mNameProperty;
   private PropertyView  mDescriptionProperty;
   private Context       mContext;


   @NonNull public static EditTrackDialogFragment instance(@NonNull TrackRecord trackRecord) {
      EditTrackDialogFragment dialog = new EditTrackDialogFragment();
      Bundle                  args   = new Bundle();
      args.putBundle(ARG_TRACK_RECORD, trackRecord.toBundle());
      dialog.setArguments(args);
      return dialog;
   }

   @Override public View onCreateView(@NonNull final LayoutInflater inflater,
                                      final ViewGroup container,
                                      final Bundle savedInstanceState) {

      // The no-title feature must be requested before the dialog's content is set.
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      Analytics.trackEvent(TAG);

      View view = inflater.inflate(R.layout.view_edit_track_dialog, container);
      mContext = view.getContext();
      mNameProperty = view.findViewById(R.id.edit_track_name_property);
      mDescriptionProperty = view.findViewById(R.id.edit_track_description_property);

      // instance always supplies this bundle. Arguments are kept across recreation, so the record
      // is rebuilt from them each time the view is created.
      if(getArguments() != null && getArguments().getBundle(ARG_TRACK_RECORD) != null) {
         mTrackRecord = TrackRecord.newInstance(getArguments().getBundle(ARG_TRACK_RECORD));
      }

      mNameProperty.setValue(mTrackRecord.name);
      mDescriptionProperty.setValue(mTrackRecord.description);

      view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(final View v) {
            onSaveTrack();
            dismiss();
         }
      });
      return view;
   }

   /**
    * Both fields are read from the views before the update call. The update targets the row
    * through the record's own URI, with no extra selection.
    */
   private void onSaveTrack() {
      mTrackRecord.name = mNameProperty.getValue();
      mTrackRecord.description = mDescriptionProperty.getValue();
      mContext.getContentResolver().update(mTrackRecord.getUpdateUri(), mTrackRecord.toContentValues
            (), null, null);
   }
}
