/*
 * Static entry points that open each of the app's dialogs on a given FragmentManager. Most build a
 * CustomAlertDialogFragment from a layout and a controller tag, and show it under a fragment tag.
 * The fragment later uses the controller tag to fetch its controller from MainActivity. The track
 * edit, search and card edit dialogs instead use their own fragment classes, with their data
 * passed in. Only the cache calculation dialog is returned to the caller, and it is the only
 * CustomAlertDialogFragment created non-cancelable.
 */
package com.rallabex.maps.app.dialogs;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.coderminus.maps.R;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.provider.db.tracks.TrackRecord;

public class Dialogs {

   private static final String TAG_FRAGMENT_NOT_IMPLEMENTED_DIALOG = "tag_fragment_not_implemented_dialog";

   public static void showDownloadQueueResetDialog(@NonNull final FragmentManager fragmentManager) {
      // Cancelable, so a back press or an outside tap closes the dialog without clearing anything
      // from the queue.
      CustomAlertDialogFragment.instance(DownloadQueueDialogController.LAYOUT,
                                         DownloadQueueDialogController.TAG,
                                         true)
                               .show(fragmentManager, DownloadQueueDialogController.TAG);
   }

   public static void showNotImplementedDialog(@NonNull final FragmentManager fragmentManager) {
      // If MainActivity has no controller for this tag, the fragment shows the bare layout and its
      // button1 only dismisses.
      CustomAlertDialogFragment.instance(R.layout.view_not_implemented_dialog,
                                         TAG_FRAGMENT_NOT_IMPLEMENTED_DIALOG,
                                         true)
                               .show(fragmentManager, TAG_FRAGMENT_NOT_IMPLEMENTED_DIALOG);
   }

   /**
    * Not cancelable, so back presses and outside taps are ignored. The dialog ends through its
    * cancel button, through an update of -1, or through the caller using the returned fragment.
    */
   public static CustomAlertDialogFragment showCacheAreaCalculationsDialog(@NonNull final
                                                          FragmentManager fragmentManager) {
      CustomAlertDialogFragment fragment =  CustomAlertDialogFragment.instance(CalculateCacheDialogController.LAYOUT,
                                         CalculateCacheDialogController.TAG,
                                         false);
      // show commits the fragment transaction asynchronously, so the fragment's view and
      // controller may not exist yet when this method returns.
      fragment.show(fragmentManager, CalculateCacheDialogController.TAG);
      return fragment;
   }

   public static void showSelectIndicatorsDialog(@NonNull final FragmentManager fragmentManager) {
      // Here, as in most methods, the controller tag also serves as the FragmentManager tag under
      // which the dialog can be found again.
      CustomAlertDialogFragment.instance(R.layout.view_select_overlays_dialog,
                                         SelectOverlaysDialogController.TAG,
                                         true)
                               .show(fragmentManager, SelectOverlaysDialogController.TAG);
   }

   public static void showSelectLayersDialog(@NonNull final FragmentManager fragmentManager) {

      CustomAlertDialogFragment.instance(R.layout.view_list_dialog,
                                         SelectLayersDialogController.TAG,
                                         true)
                               .show(fragmentManager, SelectLayersDialogController.TAG);
   }

   public static void showManageTracksDialog(@NonNull final FragmentManager fragmentManager) {
      CustomAlertDialogFragment.instance(R.layout.view_select_tracks_dialog,
                                         SelectTracksDialogController.TAG,
                                         true)
                               .show(fragmentManager, SelectTracksDialogController.TAG);
   }

   public static void showTrackEditDialog(@NonNull final FragmentManager fragmentManager,
                                          TrackRecord trackRecord) {
      // The record is copied into the fragment's arguments as a bundle, so the dialog edits a
      // rebuilt record, not the caller's object.
      EditTrackDialogFragment dialogFragment = EditTrackDialogFragment.instance(trackRecord);
      dialogFragment.show(fragmentManager, EditTrackDialogFragment.TAG);
   }

   public static void showMapSelectionDialog(final FragmentManager fragmentManager) {
      CustomAlertDialogFragment.instance(R.layout.view_select_map_dialog,
                                         SelectMapDialogController.TAG,
                                         true)
                               .show(fragmentManager, SelectLayersDialogController.TAG);
   }

   public static void showSearchDialog(final FragmentManager fragmentManager) {
      SearchDialogFragment dialogFragment = SearchDialogFragment.instance();
      dialogFragment.show(fragmentManager, SearchDialogFragment.TAG);
   }

   public static void showCardEditDialog(final FragmentManager fragmentManager,
                                         final Card card) {

      EditCardDialogFragment dialogFragment = EditCardDialogFragment.instance(card);
      dialogFragment.show(fragmentManager, "tag_edit_card_dialog");
   }
}
