/*
 * Keeps the card schemas and the read/write path between cards and a content provider. The static
 * schemas map card property names to provider columns and to UI entries. createCardFromCursor and
 * createEmptyCard build cards from such a projection, and saveCard turns the same projection back
 * into ContentValues. A card without a URI is inserted at its insert URI and keeps the returned
 * URI, so the next save updates that row instead of inserting again.
 */
package com.rallabex.maps.app.cards;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.contracts.MapSourceContract.MapsColumns;
import com.rallabex.maps.provider.contracts.MapSourceContract.TileServersColumns;
import com.rallabex.maps.provider.cursors.CardCursor;
import com.rallabex.view.PropertyView;

import java.util.HashMap;
import java.util.Map;

public class CardRepository {

    public static final String TYPE_PREF = "type_pref";
    /**
     * Only TYPE_PREF is registered, so findSchema returns null for every other type.
     */
    private static final Map<String, CardSchema> sSchemas = new HashMap<String, CardSchema>();

    public static final CardSchema MAP_SOURCE_SCHEMA;
    public static final CardSchema MAP_SOURCE_URL_SCHEMA;
    private static final CardSchema PREF_CARD_SCHEMA;

    static {

        // The list URI set here is what CardSchema.createCard extends with a row id to give each
        // map-source card its own URI.
        MAP_SOURCE_SCHEMA = new CardSchema.Builder()
                .addDbProjection(MapSourceContract.PROPERTY_MAP_NAME, MapsColumns.TITLE)
                .addDbProjection(MapSourceContract.PROPERTY_CACHE_PATH, MapsColumns.CACHE_PATH)
                .addDbProjection(MapSourceContract.PROPERTY_FUNCTION, MapsColumns.FUNCTION)
                .setListUri(MapSourceContract.MAP_SOURCES_URI)
                .addListItemUiProjection(new UiSchema(MapSourceContract.PROPERTY_MAP_NAME, PropertyView.Type.TEXT))
                .addListItemUiProjection(new UiSchema(MapSourceContract.PROPERTY_CACHE_PATH, PropertyView.Type.TEXT))
                .build();
        MAP_SOURCE_URL_SCHEMA = new CardSchema.Builder()
                .addDbProjection(MapSourceContract.PROPERTY_SERVER_URL, TileServersColumns.URL)
                .addDbProjection(MapSourceContract.PROPERTY_SERVER_ID, TileServersColumns.MAP_ID)
                .addListItemUiProjection(new UiSchema(MapSourceContract.PROPERTY_SERVER_URL, PropertyView.Type.EDIT))
                .build();

        // This schema has no DB projection, so saving a card through it puts no columns into the
        // ContentValues.
        PREF_CARD_SCHEMA = new CardSchema.Builder()
                .setListUri(CardStorageContract.CARD_LIST_URI)
                .addUiProjection(new UiSchema("Name", PropertyView.Type.TEXT))
                .addUiProjection(new UiSchema("Font size", PropertyView.Type.SPINNER))
                .build();
        sSchemas.put(TYPE_PREF, PREF_CARD_SCHEMA);
    }

    public static Card createCardFromCursor(CardCursor cardCursor, Map<String, String> dbProjection, Uri uri) {
        final Card card = new Card(dbProjection);
        // There is one property per projection key, with its value read by property name from the
        // cursor. The projection is a HashMap, so property order is not fixed.
        for (String name : dbProjection.keySet()) {
            card.addProperty(name, cardCursor.getValueForName(name));
        }
        card.setUri(uri);
        return card;
    }

    public static CardSchema getMapSourceSchema() {
        return MAP_SOURCE_SCHEMA;
    }

    public static CardSchema getMapSourceUrlSchema() {
        return MAP_SOURCE_URL_SCHEMA;
    }

    /**
     * Every property starts as an empty string and the card has no URI, so the first saveCard
     * inserts it at insertUri.
     */
    public static Card createEmptyCard(Map<String, String> projection, Uri insertUri) {
        final Card card = new Card(projection);
        for (String propertyName : projection.keySet()) {
            card.addProperty(propertyName, "");
        }
        card.setInsertUri(insertUri);
        return card;
    }

    /**
     * Every projection key must exist on the card. For example, a projection mapping property
     * "name" to column "title" and a card whose "name" is "OSM" gives values with title = "OSM".
     */
    public static Uri saveCard(Context context, Card card, Map<String, String> projection) {
        final ContentValues values = new ContentValues();

        for (String key : projection.keySet()) {
            final Card.Property property = card.getProperty(key);
            values.put(projection.get(key), property.getValue());
        }
        final Uri uri;
        if (card.getUri() == null) {
            // ContentResolver.insert may return null; the card then keeps no URI, and a later save
            // tries to insert again.
            uri = context.getContentResolver().insert(card.getInsertUri(), values);
            card.setUri(uri);
        } else {
            // No selection is passed, so the URI alone identifies the row that is updated.
            context.getContentResolver().update(card.getUri(), values, null, null);
            uri = card.getUri();
        }
        return uri;
    }

    public static void saveCard(Context context, Card card) {
        // Types that are not registered give a null schema; the URI returned by the inner save is
        // discarded.
        final CardSchema schema = findSchema(card.getType());
        saveCard(context, card, schema);
    }

    /**
     * Works the same way as the projection overload, using the schema's DB projection.
     */
    public static Uri saveCard(Context context, Card card, CardSchema schema) {
        final ContentValues values = new ContentValues();

        for (String key : schema.getDbProjection().keySet()) {
            final Card.Property property = card.getProperty(key);
            values.put(schema.getDbProjection().get(key), property.getValue());
        }
        final Uri uri;
        if (card.getUri() == null) {
            uri = context.getContentResolver().insert(card.getInsertUri(), values);
            card.setUri(uri);
        } else {
            context.getContentResolver().update(card.getUri(), values, null, null);
            uri = card.getUri();
        }
        return uri;
    }

    public static CardSchema findSchema(String type) {
        return sSchemas.get(type);
    }

}
