/*
 * Renders a list of cards as child views added straight into a ViewGroup, not through an
 * AdapterView. update() first clears the property observers of the previous cards, then replaces
 * the stored list, then rebuilds every child. Each child is freshly inflated and bound: the card
 * container gets the schema's list-item UI projection, CardBinder wires property observers, and
 * item-click and menu-button listeners are attached. mCards is the only state the rebuild reads,
 * so it must hold the new cards before repopulateContainer runs.
 */
package com.rallabex.maps.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.coderminus.maps.R;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardBinder;
import com.rallabex.maps.app.cards.CardSchema;
import com.rallabex.maps.app.view.CardContainerView;

import java.util.ArrayList;
import java.util.Collection;

public class PropertiesArrayCursorAdapter {

    private final ViewGroup mContainer;
    private final CardSchema mSchema;
    private ArrayList<Card> mCards = new ArrayList<Card>();
    private final OnItemClickListener mOnItemClickListener;
    private final CardContainerView.OnMenuButtonClickListener mOnMenuButtonClickListener;

    public PropertiesArrayCursorAdapter(Context context, ViewGroup container, CardSchema schema, OnItemClickListener onItemClickListener, CardContainerView.OnMenuButtonClickListener onMenuButtonClickListener) {
        mContainer = container;
        mSchema = schema;
        mOnItemClickListener = onItemClickListener;
        mOnMenuButtonClickListener = onMenuButtonClickListener;
    }

    private void repopulateContainer() {
        // Old children are removed first so that repeated updates do not stack duplicate rows.
        mContainer.removeAllViews();
        for (int i = 0; i < mCards.size(); i++) {
            // convertView is always null here, so every card gets a newly inflated view and no
            // view is reused.
            mContainer.addView(getView(i, null, mContainer));
        }
    }

    private View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = newView(parent);
        } else {
            v = convertView;
        }
        bindView(v, mCards.get(position));
        return v;
    }

    private View newView(ViewGroup parent) {
        final Context context = parent.getContext();
        // attachToRoot is false so inflate returns the item's root view, and repopulateContainer
        // attaches it with addView; the parent still supplies the layout params.
        return LayoutInflater.from(context).inflate(R.layout.view_card_list_item, parent, false);
    }

    /**
     * Each bind adds new property observers through CardBinder; update removes those of the old
     * views before the container is repopulated.
     */
    private void bindView(View view, final Card card) {
        CardContainerView cardContainerView = view.findViewById(R.id.card_container);
        cardContainerView.setMenuButtonIcon(R.drawable.ic_action_minus);
        cardContainerView.setMenuButtonBackground(R.drawable.button_selector);
        cardContainerView.setCard(card, mSchema.getListItemUiProjection());
        // Each call adds observers to the card's properties; they stay attached until update calls
        // CardBinder.unBind.
        CardBinder.bind(cardContainerView, card);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at click time, so a null listener only makes clicks do
                // nothing.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(card);
                }
            }
        });
        cardContainerView.setOnMenuButtonClickListener(mOnMenuButtonClickListener);
    }

    public void update(Collection<Card> links) {
        // Observers must be removed while the old cards are still reachable; after clear() they
        // would stay attached and keep writing into views that are no longer shown.
        for (Card card : mCards) {
            CardBinder.unBind(card);
        }
        mCards.clear();
        // Elements are copied into the adapter's own list, so later changes to the passed
        // collection show only after the next update.
        mCards.addAll(links);
        repopulateContainer();
    }

    interface OnItemClickListener {
        void onItemClicked(Card card);
    }

}
