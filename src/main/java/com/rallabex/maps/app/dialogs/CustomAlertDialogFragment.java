/*
 * Hosts a dialog built from a layout resource and a controller tag, both stored in the fragment's
 * arguments. onCreateView inflates the layout and applies the cancelable flag. onViewCreated asks
 * the attached MainActivity for the controller registered under the tag, then initialises it with
 * the view, this fragment as dismiss listener, and any saved state. Later save and destroy calls
 * are forwarded to that controller. Without a controller the dialog is just the layout, and
 * button1 closes it.
 */
package com.rallabex.maps.app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.rallabex.maps.app.MainActivity;

public class CustomAlertDialogFragment extends DialogFragment {

   private static final String ARG_TAG = "arg_tag";
   private static final String ARG_RES_ID = "arg_res_id";
   private static final String ARG_CANCELABLE = "arg_cancelable";
   private MainActivity mActivity;
   private DialogController mDialogController;
   private View mView;

   @Override public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

      if(getDialog().getWindow() != null) {
         // The no-title feature has to be requested before the dialog's content is set, which
         // happens after onCreateView returns.
         getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      }
      mView = inflater.inflate(getArguments().getInt(ARG_RES_ID), container);

      // A controller's init runs later, in onViewCreated, and any click listener it sets on
      // button1 replaces this one.
      if(mView.findViewById(android.R.id.button1) != null) {
         mView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
               dismiss();
            }
         });
      }
      // One flag controls both cancelling by back press and cancelling by a tap outside the
      // dialog.
      setCancelable(getArguments().getBoolean(ARG_CANCELABLE));
      getDialog().setCanceledOnTouchOutside(getArguments().getBoolean(ARG_CANCELABLE));
      return mView;
   }


   /**
    * The layout, tag and flag go into the arguments because the framework keeps a fragment's
    * arguments when it recreates the fragment.
    */
   @NonNull public static CustomAlertDialogFragment instance(int resId, String tag, boolean isCancelable) {
      CustomAlertDialogFragment dialog = new CustomAlertDialogFragment();
      Bundle                    args   = new Bundle();
      args.putInt(ARG_RES_ID, resId);
      args.putString(ARG_TAG, tag);
      args.putBoolean(ARG_CANCELABLE, isCancelable);
      dialog.setArguments(args);
      return dialog;
   }

   /**
    * Attaching to any activity other than MainActivity fails here with a message naming it,
    * because controller lookup goes through MainActivity.
    */
   @Override public void onAttach(@NonNull final Activity activity) {
      super.onAttach(activity);
      try {
         mActivity = (MainActivity) getActivity();
      } catch(ClassCastException e) {
         throw new ClassCastException(activity.toString() + " is not MainActivity");
      }
   }

   @Override public void onViewCreated(final View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      if(mActivity.getAlertDialogController(getArguments().getString(ARG_TAG)) != null ) {
         mDialogController = mActivity.getAlertDialogController(getArguments().getString(ARG_TAG));
         // Passing this fragment as the dismiss listener lets a controller end the dialog by
         // calling onDismiss(null).
         mDialogController.init(mView, this, savedInstanceState);
      }
   }

   @Override public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      // A dialog with no controller for its tag has no state of its own to save.
      if(mDialogController != null) {
         mDialogController.onSaveInstanceState(outState);
      }
   }

   @Override public void onDestroyView() {
      if(mDialogController != null) {
         // The controller gets its destroy call while the view hierarchy still exists, before
         // super tears it down.
         mDialogController.onDestroy();
      }
      super.onDestroyView();
   }

}
