/*
 * Describes one card type: a map from property names to database columns, a list URI, and UI
 * entries for list items and for full views. The Builder fills a single CardSchema, and build
 * returns that same instance, so Builder calls made after build still change the schema.
 * createCard wraps a cursor row in a CardCursor keyed by the DB projection and builds a card whose
 * URI is the list URI followed by the row id.
 */
package com.rallabex.maps.app.cards;

import android.database.Cursor;
import android.net.Uri;

import com.rallabex.maps.provider.cursors.CardCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardSchema {

    private Uri mListUri;
    /**
     * Keyed by property name, so adding the same name twice keeps only the last column.
     */
    private Map<String, String> mDbProjection = new HashMap<String, String>();
    private List<UiSchema> mListItemUiProjection = new ArrayList<UiSchema>();
    private List<UiSchema> mUiProjection = new ArrayList<UiSchema>();

    public CardCursor createCardCursor(Cursor cursor) {
        return new CardCursor(cursor, mDbProjection);
    }

    public Map<String, String> getDbProjection() {
        return mDbProjection;
    }

    public static class Builder {

        private final CardSchema mCardSchema;

        public Builder() {
            mCardSchema = new CardSchema();
        }

        public Builder addDbProjection(String propertyName, String dbColumnName) {
            mCardSchema.mDbProjection.put(propertyName, dbColumnName);
            return this;
        }

        public CardSchema build() {
            return mCardSchema;
        }

        public Builder setListUri(Uri listUri) {
            mCardSchema.mListUri = listUri;
            return this;
        }


        public Builder addListItemUiProjection(UiSchema uiSchema) {
            mCardSchema.mListItemUiProjection.add(uiSchema);
            return this;
        }

        public Builder addUiProjection(UiSchema uiSchema) {
            mCardSchema.mUiProjection.add(uiSchema);
            return this;
        }

    }

    public interface Factory<T> {
        T create(Cursor cursor);
    }


    public Card createCard(Cursor cursor) {
        final CardCursor cardCursor = createCardCursor(cursor);
        // The row id is appended as a final path segment; for example, id 7 adds the segment "7"
        // to the list URI.
        return CardRepository.createCardFromCursor(cardCursor, mDbProjection, Uri.withAppendedPath(mListUri, Long.toString(cardCursor.getId())));
    }

    public UiSchema[] getListItemUiProjection() {
        // A new array is built on each call, so callers cannot change the schema's list through
        // it.
        return mListItemUiProjection.toArray(new UiSchema[]{});
    }
}
