/*
 * Pairs a card property name with the kind of PropertyView that shows it, plus optional value
 * entries; the two-argument constructor leaves valueEntries null.
 */
package com.rallabex.maps.app.cards;

import com.rallabex.view.PropertyView;

public class UiSchema {
    public final String propertyName;
    public final PropertyView.Type propertyType;
    public String[] valueEntries;

    public UiSchema(String propertyName, PropertyView.Type propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public UiSchema(String propertyName, PropertyView.Type propertyType, String[] valueEntries) {
        this(propertyName, propertyType);
        this.valueEntries = valueEntries;
    }
}
