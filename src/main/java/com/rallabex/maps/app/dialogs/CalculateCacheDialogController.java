/*
 * Shows the progress of a tile cache size calculation. init fills three labelled property rows
 * inside the dialog view: tile count, zoom and estimated size. After that, update is fed tile
 * counts: each count refreshes the tile and size rows, and a count of -1 closes the dialog through
 * the dismiss listener saved in init. On first display the zoom row shows the map's current zoom;
 * after recreation it shows the string that onSaveInstanceState wrote and init reads back.
 */
package com.rallabex.maps.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.MapStateProvider;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.view.PropertyView;

import java.text.DecimalFormat;

public class CalculateCacheDialogController implements DialogController {

   public static final String TAG = "tag_calculate_cache_dialog_controller";
   public static final int LAYOUT = R.layout.view_calculate_cache_dialog;
   private static final String KEY_ZOOM = "key_zoom";
   @NonNull private DecimalFormat mDecimalFormat = new DecimalFormat("###,####,### MB");
   private PropertyView  mProgressProperty;
   private PropertyView  mZoomProperty;
   private PropertyView  mSizeProperty;
   private DialogInterface.OnDismissListener mDismissListener;
   private final DialogInterface.OnCancelListener mOnCancelListener;
   private final MapStateProvider              mMapStateProvider;

   public CalculateCacheDialogController(final MapStateProvider mapStateProvider,
                                         final DialogInterface.OnCancelListener onCancelListener) {
      mMapStateProvider = mapStateProvider;
      mOnCancelListener = onCancelListener;
   }

   @Override public void init(@NonNull View dialogView,
                              final DialogInterface.OnDismissListener dismissListener,
                              Bundle savedInstanceState) {

      Analytics.trackEvent(TAG);
      mDismissListener = dismissListener;

      mProgressProperty = dialogView.findViewById(R.id.calculate_cache_progress);
      mProgressProperty.setName("Tiles");
      mProgressProperty.setValue("0");
      mZoomProperty = dialogView.findViewById(R.id.calculate_cache_zoom);
      mZoomProperty.setName("Zoom");
      if(savedInstanceState != null) {
         mZoomProperty.setValue(savedInstanceState.getString(KEY_ZOOM));
      } else {
         mZoomProperty.setValue(Integer.toString(mMapStateProvider.getZoom()));
      }
      mSizeProperty = dialogView.findViewById(R.id.calculate_cache_size);
      mSizeProperty.setName("Size");
      mSizeProperty.setValue(Integer.toString(0));

      TextView cancelButton = dialogView.findViewById(android.R.id.button1);
      cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(final View v) {
            // Cancel calls the listener given at construction first, then the dismiss listener
            // from init; both get null instead of a dialog.
            mOnCancelListener.onCancel(null);
            mDismissListener.onDismiss(null);
         }
      });
   }

   @Override public void update(Object arg) {
      // The argument must be a boxed Integer, and the value -1 signals that the calculation is
      // over.
      int counter = (int) arg;
      if(counter != -1) {
         mProgressProperty.setValue(Integer.toString(counter));
         // Each tile counts as 0.015 MB, and the default half-even rounding drops fractions: one
         // tile gives "0 MB" and 1000 tiles give "15 MB". DecimalFormat groups by the last group
         // size, so 100000 tiles give "1,500 MB".
         mSizeProperty.setValue(mDecimalFormat.format((counter) * 0.015));
      } else {
         mDismissListener.onDismiss(null);
      }
   }

   @Override public void onDestroy() {

   }

   @Override public void onSaveInstanceState(final Bundle outState) {
      outState.putString(KEY_ZOOM, mZoomProperty.getValue());
   }
}
