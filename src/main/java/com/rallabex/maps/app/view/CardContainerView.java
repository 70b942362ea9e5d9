/*
 * Displays a card's properties as a vertical set of PropertyView rows beneath a menu button.
 * setCard either takes an explicit UiSchema projection or derives one in which every property is
 * shown as text. It builds one row per schema entry the first time, then fills each row's value,
 * type and value entries from the card. Rows are kept in an insertion-ordered map keyed by
 * property name, so lookups by name and the name set follow the order rows were added. The menu
 * listener receives the button and whichever card was set last.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.coderminus.maps.R;
import com.rallabex.maps.app.cards.Card;
import com.rallabex.maps.app.cards.UiSchema;
import com.rallabex.view.PropertyView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CardContainerView extends LinearLayout {

    private ImageButton mMenuButton;

    public interface OnMenuButtonClickListener {
        void onMenuClicked(@NonNull View menuView, Card card);
    }

    /**
     * Insertion order matters because getPropertyNames returns keys in the order rows were added.
     * Adding the same name twice replaces the map entry but leaves both views in the layout.
     */
    private Map<String, PropertyView> mPropertiesMap = new LinkedHashMap<>();
    private OnMenuButtonClickListener mOnMenuButtonClickListener;
    private LinearLayout mPropertiesContainer;
    private Card mCard;

    public CardContainerView(Context context) {
        super(context);
        init(context, null);
    }

    public CardContainerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.view_card_container, this);

        mPropertiesContainer = findViewById(R.id.card_properties_container);

        mMenuButton = findViewById(R.id.card_container_menu_button);
    }

    public void addPropertyView(String propertyName, PropertyView propertyView) {
        mPropertiesContainer.addView(propertyView);
        mPropertiesMap.put(propertyName, propertyView);
    }

    public void setOnMenuButtonClickListener(OnMenuButtonClickListener onMenuButtonClickListener) {
        mOnMenuButtonClickListener = onMenuButtonClickListener;
        // The click handler reads the listener field and mCard at click time, so a card set after
        // this call is the one delivered.
        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMenuButtonClickListener != null) {
                    mOnMenuButtonClickListener.onMenuClicked(mMenuButton, mCard);
                }
            }
        });
    }

    public void setMenuButtonIcon(int drawableResource) {
        mMenuButton.setImageResource(drawableResource);
    }

    public void setMenuButtonBackground(int drawableResource) {
        mMenuButton.setBackgroundResource(drawableResource);
    }

    public void setCard(Card card) {
        setCard(card, inferUiProjection(card));
    }

    /**
     * Each property key becomes a TEXT schema with no other fields set, in the card's key-set
     * iteration order.
     */
    private UiSchema[] inferUiProjection(Card card) {
        List<UiSchema> uiSchemas = new ArrayList<>();
        Set<String> propertyKeySet = card.getProperties().keySet();
        for (String propertyName : propertyKeySet) {
            UiSchema uiSchema = new UiSchema(propertyName, PropertyView.Type.TEXT);
            uiSchemas.add(uiSchema);
        }
        return uiSchemas.toArray(new UiSchema[0]);
    }

    public void setCard(Card card, UiSchema[] uiProjection) {
        mCard = card;
        // Rows are created only while the map is empty, so later calls reuse the first layout.
        // Every name in a later projection must already have a row, and the card must hold every
        // named property.
        if (mPropertiesMap.isEmpty()) {
            populatePropertyViewsFromProjection(uiProjection);
        }
        for (UiSchema uiSchema : uiProjection) {
            mPropertiesMap.get(uiSchema.propertyName)
                    .setValue(card.getProperty(uiSchema.propertyName).getValue());

            mPropertiesMap.get(uiSchema.propertyName)
                    .setType(uiSchema.propertyType);

            mPropertiesMap.get(uiSchema.propertyName)
                    .setValueEntries(uiSchema.valueEntries);
        }
    }

    private void populatePropertyViewsFromProjection(UiSchema[] uiSchemas) {
        for (UiSchema uiSchema : uiSchemas) {
            // The row is inflated against this view for its layout params but not attached;
            // addPropertyView then places it in the inner properties container.
            PropertyView propertyView =
                    (PropertyView) LayoutInflater.from(getContext())
                            .inflate(R.layout.view_card_property, this, false);
            propertyView.setName(uiSchema.propertyName);
            addPropertyView(uiSchema.propertyName, propertyView);
        }
    }

    public void setMenuButtonVisible(boolean visible) {
        mMenuButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public PropertyView getPropertyView(String propertyName) {
        return mPropertiesMap.get(propertyName);
    }

    public Set<String> getPropertyNames() {
        return mPropertiesMap.keySet();
    }

}
