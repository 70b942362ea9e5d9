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
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.view.PropertyView;

/**
 * Edits the speed indicator card's name and font size and saves it in the app configuration.
 */
public class EditCardDialogFragment extends DialogFragment {

   private final static String   TAG                      = "tag_edit_card_dialog";
   private final static String   ARG_CARD                 = "arg_card";
   /**
    * Keys of the card's properties, used both to fill the fields and to write them back. The font
    * size key doubles as the spinner's label.
    */
   private final static String   PROPERTY_NAME_NAME       = "Name";
   private final static String   PROPERTY_NAME_FONT_SIZE  = "Font size";
   /**
    * SpeedIndicatorFragment draws any value other than NORMAL large.
    */
   private final static String[] FONT_SIZES               = {"NORMAL", "LARGE"};
   private Card          mCard;
   private PropertyView  mNameProperty;
   private PropertyView  mFontSizeProperty;
   private Context       mContext;


   /**
    * Within the process the argument holds the caller's card itself, so the saved values also
    * reach the views bound to it.
    */
   @NonNull public static EditCardDialogFragment instance(@NonNull Card card) {
      EditCardDialogFragment dialog = new EditCardDialogFragment();
      Bundle                 args   = new Bundle();
      args.putParcelable(ARG_CARD, card);
      dialog.setArguments(args);
      return dialog;
   }

   @Override public View onCreateView(@NonNull final LayoutInflater inflater,
                                      final ViewGroup container,
                                      final Bundle savedInstanceState) {

      // Must run before the dialog's content is set, which happens after onCreateView returns;
      // calling requestFeature later throws.
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      Analytics.trackEvent(TAG);

      // The track dialog's layout: its two properties become the name and the font size.
      View view = inflater.inflate(R.layout.view_edit_track_dialog, container);
      // Kept for onSaveCard, which reaches the configuration through it.
      mContext = view.getContext();
      mNameProperty = view.findViewById(R.id.edit_track_name_property);
      // The track dialog's description slot, turned into the font size spinner below.
      mFontSizeProperty = view.findViewById(R.id.edit_track_description_property);

      mCard = getArguments().getParcelable(ARG_CARD);

      // Only the value is set; this field keeps its label from the layout.
      mNameProperty.setValue(mCard.getProperty(PROPERTY_NAME_NAME).getValue());
      mFontSizeProperty.setName(PROPERTY_NAME_FONT_SIZE);
      mFontSizeProperty.setType(PropertyView.Type.SPINNER);
      // Entries must be in place before setValue selects one.
      mFontSizeProperty.setValueEntries(FONT_SIZES);
      mFontSizeProperty.setValue(mCard.getProperty(PROPERTY_NAME_FONT_SIZE).getValue());

      view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(final View v) {
            onSaveCard();
            // Dismissed only after saving, so the values are still read from live views.
            dismiss();
         }
      });
      return view;
   }

   /**
    * Saving notifies the configuration's observers, which redraw the indicator and the card list.
    */
   private void onSaveCard() {
      mCard.getProperty(PROPERTY_NAME_NAME).setValue(mNameProperty.getValue());
      mCard.getProperty(PROPERTY_NAME_FONT_SIZE).setValue(mFontSizeProperty.getValue());
      // The card was already changed in place above; this call stores it and notifies the
      // observers.
      AppConfiguration.getInstance(mContext).saveSpeedIndicatorCard(mCard);
   }
}
