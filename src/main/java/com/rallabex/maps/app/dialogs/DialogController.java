/*
 * Contract between CustomAlertDialogFragment and each dialog's logic: init once the view exists,
 * update for pushed data, then save-state and destroy calls from the fragment's lifecycle.
 */
package com.rallabex.maps.app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public interface DialogController {
   public void init(final View dialogView,
                    final DialogInterface.OnDismissListener dismissListener,
                    Bundle savedInstanceState);

   public void update(Object arg);

   public void onDestroy();

   public void onSaveInstanceState(final Bundle outState);

}
