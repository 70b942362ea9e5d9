/*
 * Loads one card and its linked cards through support-library cursor loaders, keeps them in memory
 * for editing, and reports each change to java.util.Observable observers. initFromCursorLoader
 * reads the main card and notifies observers. It then starts loadLinks on the card's
 * MAP_SOURCE_URLS sub-uri, so links are always added to an mCard that already exists. When the
 * links are done, the OnLoadFinishedListener runs and observers are notified again. linkCard and
 * unlinkAndRemoveCard change the link map later, and save writes the card and every link back
 * through CardRepository.
 */
package com.rallabex.maps.app.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardRepository;
import com.rallabex.maps.app.cards.CardSchema;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.provider.contracts.MapSourceContract;
import com.rallabex.maps.provider.cursors.CardCursor;

import java.util.Collection;
import java.util.Observable;

public class CardViewModel extends Observable {

    /**
     * Null until the first loader finishes; linkCard, save and unlinkAndRemoveCard dereference it,
     * as does loadLinks for each link row.
     */
    public Card mCard;
    private OnLoadFinishedListener mOnLoadFinishedListener;

    public void initFromCursorLoader(Context context, LoaderManager loaderManager, final Uri uri, final CardSchema schema, final CardSchema linkSchema) {
        //create a cursor loader to asynchronously load data
        loaderManager.initLoader(Utils.makeUniqueIntId(), null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {

                // Null projection, selection and sort order ask for every column of every row at
                // the uri, in the provider's default order.
                return new CursorLoader(context,
                        uri,
                        null,
                        null,
                        null,
                        null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

                CardCursor c = schema.createCardCursor(data);
                // Only the first row is read, as the single card addressed by uri.
                c.moveToFirst();
                mCard = CardRepository.createCardFromCursor(c, schema.getDbProjection(), uri);
                // Observable delivers notifications only after setChanged, so the two calls must
                // stay together and in this order.
                setChanged();
                notifyObservers(mCard);

                // Links load only after the card exists, because loadLinks adds each link into
                // mCard.
                loadLinks(context, loaderManager, Uri.withAppendedPath(uri, MapSourceContract.MAP_SOURCE_URLS), linkSchema);
                // The card is loaded once; a reload on a row change would drop the unsaved edits.
                loaderManager.destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    public void loadLinks(Context context, LoaderManager loaderManager, final Uri uri, final CardSchema schema) {
        loaderManager.initLoader(Utils.makeUniqueIntId(), null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {


                return new CursorLoader(context,
                        uri,
                        null,
                        null,
                        null,
                        null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

                CardCursor data = schema.createCardCursor(c);
                // moveToNext from the start position before the first row visits every row; an
                // empty cursor adds no links.
                while (data.moveToNext()) {
                    // Each link gets its own uri, the links uri with the row id appended; for id
                    // 42 that is the links uri plus /42, which unlinkAndRemoveCard later deletes.
                    Card urlCard = CardRepository.createCardFromCursor(data, schema.getDbProjection(), Uri.withAppendedPath(uri, Long.toString(data.getId())));
                    mCard.addLink(urlCard.getUid(), urlCard);
                }

                // A listener must be registered with setOnLoadFinishedListener before the links
                // finish loading; it runs before observers are notified.
                mOnLoadFinishedListener.onLoadFinished(mCard);
                setChanged();
                notifyObservers(mCard);
                // The links are loaded once too; a reload would add the stored links again.
                loaderManager.destroyLoader(loader.getId());
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    /**
     * The link exists only in memory until save is called.
     */
    public void linkCard(Card linkedCard) {

        mCard.addLink(linkedCard.getUid(), linkedCard);

        setChanged();
        notifyObservers(mCard);
    }


    /**
     * Writes the main card first, then each link in map iteration order; errors from
     * CardRepository are not caught here.
     */
    public void save(Context context) {
        CardRepository.saveCard(context, mCard, mCard.getDbProjection());

        Collection<Card> links = mCard.getLinks().values();
        for (Card link : links) {
            CardRepository.saveCard(context, link, link.getDbProjection());
        }


    }

    public void unlinkAndRemoveCard(Context context, Card linkedUrlCard) {
        mCard.unLink(linkedUrlCard);
        // A card with no uri has no stored row, so it is only dropped from the model.
        if (linkedUrlCard.getUri() != null)
            context.getContentResolver().delete(linkedUrlCard.getUri(), null, null);

        setChanged();
        notifyObservers(mCard);
    }

    public void setOnLoadFinishedListener(OnLoadFinishedListener onLoadFinishedListener) {
        mOnLoadFinishedListener = onLoadFinishedListener;
    }


    /**
     * Receives the card once loadLinks has added its links.
     */
    public interface OnLoadFinishedListener {
        void onLoadFinished(Card card);
    }
}
