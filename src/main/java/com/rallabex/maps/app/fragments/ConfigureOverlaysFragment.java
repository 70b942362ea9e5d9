/*
 * Settings screen that lists overlay cards in a grid and opens an edit dialog for the card that is
 * tapped. onAttach takes the host SettingsActivity and the shared AppConfiguration. onCreateView
 * builds the card list from that configuration and subscribes to it as an Observer, so each
 * notification redraws the list. onDestroyView removes the observer and the adapter, so the
 * subscription lasts only as long as the view. The adapter binds each card into a
 * CardContainerView that has one property view per fixed property name.
 */
package com.rallabex.maps.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.coderminus.maps.R;
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.SettingsActivity;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.CardBinder;
import com.rallabex.maps.app.dialogs.Dialogs;
import com.rallabex.maps.app.utils.Analytics;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.CardContainerView;
import com.rallabex.view.PropertyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ConfigureOverlaysFragment extends Fragment {

    public static final String TAG = "tag_configure_overlays";
    private SettingsActivity mActivity;
    /**
     * The shared configuration supplies the cards and is observed for the lifetime of the view.
     */
    private AppConfiguration mConfiguration;
    private Observer mConfigurationObserver;
    private RecyclerView mRecyclerView;

    public static ConfigureOverlaysFragment newInstance(List<Card> cards) {
        return new ConfigureOverlaysFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Analytics.trackEvent(TAG);
        View view = inflater.inflate(R.layout.fragment_configure_overlays, container, false);
        mActivity.setTitle(R.string.fragment_configure_overlays_title);

        mRecyclerView = view.findViewById(R.id.card_list);
        RecyclerView.LayoutManager layoutManager;

        boolean portrait = Utils.isPortrait(getActivity());
        layoutManager = new GridLayoutManager(getContext(), portrait ? 1 : 2);

        mRecyclerView.setLayoutManager(layoutManager);


        // The list holds only the speed indicator card, read fresh from the configuration each
        // time the view is created.
        List<Card> cards = new ArrayList<>();

        Card speedOverlayCard = mConfiguration.getSpeedIndicatorCard();
        cards.add(speedOverlayCard);

        // These names become the property views of every card, in this order.
        final CardListAdapter listAdapter = new CardListAdapter(
                cards,
                new String[]{"Name", "Font size"}, //todo: extract to resources, or even better observe properties
                new CardListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(Card card, int adapterPosition) {
                        Dialogs.showCardEditDialog(getFragmentManager(), card);
                    }
                }
        );

        mRecyclerView.setAdapter(listAdapter);

        // The update argument is ignored, and every row is rebound.
        mConfigurationObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                listAdapter.notifyDataSetChanged();//todo: add onOverlaysChanged callback to make precise changes.
            }
        };
        mConfiguration.addObserver(mConfigurationObserver);

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mActivity = (SettingsActivity) getActivity();
            // The configuration instance is fetched once on each attach.
            mConfiguration = AppConfiguration.getInstance(getContext());
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observer is added in onCreateView, so it is removed with the view.
        mConfiguration.deleteObserver(mConfigurationObserver);
        // The list lets go of the adapter built for this view; a later onCreateView builds a new
        // one.
        mRecyclerView.setAdapter(null);
    }

    /**
     * Adapter over a fixed list of cards. Every row shows the same property names, given at
     * construction.
     */
    private static class CardListAdapter extends RecyclerView.Adapter<CardViewHolder> {

        private final List<Card> mCards;
        private final String[] mNames;
        private final OnItemClickListener mOnItemClickListener;

        public CardListAdapter(List<Card> cards, String[] propertyNames, OnItemClickListener onItemClickListener) {
            mCards = cards;
            mNames = propertyNames;
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardView view = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_list_item, parent, false);
            return new CardViewHolder(view, mNames);
        }

        @Override
        public void onBindViewHolder(final CardViewHolder viewHolder, int position) {
            // The card is looked up by the holder's current adapter position rather than the
            // position argument.
            viewHolder.bind(mCards.get(viewHolder.getAdapterPosition()));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it follows moves made after
                    // binding; while the list is being refreshed there is none.
                    if (mOnItemClickListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClicked(mCards.get(viewHolder.getAdapterPosition()), viewHolder.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public void onViewAttachedToWindow(CardViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.subscribe();

        }

        @Override
        public void onViewDetachedFromWindow(CardViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.unSubscribe();
        }

        @Override
        public int getItemCount() {
            return mCards.size();
        }

        public interface OnItemClickListener {
            void onItemClicked(Card card, int position);
        }
    }

    private static class CardViewHolder extends RecyclerView.ViewHolder {

        private final CardContainerView mCardContainerView;

        /**
         * The card menu button is hidden, and one PropertyView is added for each name, keyed by
         * that name.
         */
        public CardViewHolder(CardView itemView, String[] propertyNames) {
            super(itemView);
            mCardContainerView = itemView.findViewById(R.id.card_container);
            mCardContainerView.setMenuButtonVisible(false);
            for (String propertyName : propertyNames) {
                PropertyView propertyView = (PropertyView) LayoutInflater.from(itemView.getContext()).inflate(R.layout.view_card_property, itemView, false);
                propertyView.setName(propertyName);
                mCardContainerView.addPropertyView(propertyName, propertyView);
            }
        }

        /**
         * The card is set on the container before CardBinder.bind fills its property views.
         */
        public void bind(Card card) {
            mCardContainerView.setCard(card);
            CardBinder.bind(mCardContainerView, card);
        }

        public void subscribe() {

        }

        public void unSubscribe() {

        }
    }


}
