/*
 * Connects card properties to views in both directions. A property pushes its values to a TextView
 * or PropertyView through observers, and edits in a PropertyView are written back into the
 * property without notifying. unBind clears every observer of a card's properties; the list
 * adapter calls it before it replaces its cards.
 */
package com.rallabex.maps.app.cards;

import android.widget.TextView;

import com.rallabex.maps.app.view.CardContainerView;
import com.rallabex.view.PropertyView;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

public class CardBinder {

    public static void bind(final TextView textView, final Card.Property observable) {
        observable.addObserver(new Card.PropertyObserver() {
            @Override
            public void update(String value) {
                textView.setText(value);
            }
        });
    }

    public static void bind(Observer observer, Observable observable) {
        observable.addObserver(observer);
    }

    public static void bind(final PropertyView propertyView, final Card.Property property) {
        property.addObserver(new Card.PropertyObserver() {
            @Override
            public void update(String value) {
                propertyView.setValue(value);
            }
        });
        propertyView.setOnValueChangeListener(new PropertyView.OnValueTextChanged() {
            @Override
            public void onValueChanged(String newText) {
                // No notification, so the edit is not pushed back into the view being edited, and
                // other observers of this property do not see it either.
                property.setValue(newText, false);
            }
        });
    }

    public static void bind(CardContainerView cardContainerView, Card card) {
        for (String propertyName: cardContainerView.getPropertyNames()) {
            // Every property name the container lists must exist on the card, because getProperty
            // returns null for a missing one.
            bind(cardContainerView.getPropertyView(propertyName), card.getProperty(propertyName));
        }
    }

    public static void unBind(Card card) {
        final Collection<Card.Property> properties = card.getProperties().values();
        for (Card.Property property : properties) {
            // Clears all observers of each property, including any that were registered outside
            // this class.
            property.deleteObservers();
        }
    }
}
