/*
 * Collects a latitude and a longitude and asks the app to go to that location. CardBinder binds
 * the two property views to properties of a private Card, and it is those card properties, not the
 * views, that are handed over. button1 hides the soft keyboard, passes both properties to
 * MainActivity's controller, and closes the dialog. Both fields share a fixed autocomplete list
 * and a signed-decimal keyboard.
 */
package com.rallabex.maps.app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.coderminus.maps.R;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardBinder;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.utils.KeyboardUtils;
import com.rallabex.view.PropertyView;

public class SearchDialogFragment extends DialogFragment {

   public final static  String  TAG                     = "tag_search_dialog";
   private static final String  PROPERTY_NAME_LATITUDE  = "Latitude";
   private static final String  PROPERTY_NAME_LONGITUDE = "Longitude";
   private PropertyView mLatProperty;
   private PropertyView mLonProperty;
   private Card    mSearchCard = new Card();
   private Context mContext;
   private MainActivity mActivity;

   public static SearchDialogFragment instance() {
      return new SearchDialogFragment();
   }

   @Override public View onCreateView(@NonNull final LayoutInflater inflater,
                                      final ViewGroup container,
                                      final Bundle savedInstanceState) {

      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      Analytics.trackEvent(TAG);

      View view = inflater.inflate(R.layout.view_search_dialog, container);
      mContext = view.getContext();
      mLatProperty = view.findViewById(R.id.search_lat_property);
      mLonProperty = view.findViewById(R.id.search_lon_property);

      // Both properties start as empty strings, and onFindLocation reads them back by these same
      // names.
      mSearchCard.addProperty(PROPERTY_NAME_LATITUDE, "");
      mSearchCard.addProperty(PROPERTY_NAME_LONGITUDE, "");

      // Binding ties each view to its card property, so the values typed in the views are the ones
      // the button hands over.
      CardBinder.bind(mLatProperty, mSearchCard.getProperty(PROPERTY_NAME_LATITUDE));
      CardBinder.bind(mLonProperty, mSearchCard.getProperty(PROPERTY_NAME_LONGITUDE));

      view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(final View v) {
            onFindLocation();
            dismiss();
         }
      });

      // Set autocomplete values
      ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                                     new String[]{"40", "50", "60"});
      mLonProperty.setValueAutocompleteAdapter(adapter);
      mLatProperty.setValueAutocompleteAdapter(adapter);

      // Set input type to signed decimal numbers only
      mLatProperty.getValueEdit().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      mLonProperty.getValueEdit().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

      return view;
   }

   /**
    * Fails with a message naming the host if it is not MainActivity, whose controller
    * onFindLocation needs.
    */
   @Override public void onAttach(@NonNull final Activity activity) {
      super.onAttach(activity);
      try {
         mActivity = (MainActivity) getActivity();
      } catch(ClassCastException e) {
         throw new ClassCastException(activity.toString() + " is not MainActivity");
      }
   }

   private void onFindLocation(){
      // The keyboard is hidden through the activity before the click handler dismisses the dialog.
      KeyboardUtils.hideSoftKeyboard(mActivity);
      // Longitude is passed first and latitude second, each as a card property object, not as a
      // parsed number.
      mActivity.getController().onFindLocation(
            mSearchCard.getProperty(PROPERTY_NAME_LONGITUDE),
            mSearchCard.getProperty(PROPERTY_NAME_LATITUDE));
   }
}
