/*
 * Builds the content URI for the cards collection under the map-source provider's authority.
 */
package com.rallabex.maps.app.cards;

import android.net.Uri;

import com.rallabex.maps.provider.contracts.MapSourceContract;

class CardStorageContract {
    private static final String CARDS = "cards";
    public static final Uri CARD_LIST_URI = Uri.parse("content://" + MapSourceContract.AUTHORITY + "/" + CARDS);

}
