package com.rallabex.maps.app.cards;

import android.net.Uri;

/**
 * Content URI for the generic card list used by the preference schema.
 */
class CardStorageContract {
    private static final String CARDS = "cards";
    public static final Uri CARD_LIST_URI = Uri.parse("content://com.coderminus.maps.provider/" + CARDS);

}
