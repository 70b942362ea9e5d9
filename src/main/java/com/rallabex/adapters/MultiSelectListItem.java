/*
 * Holds a row's label and a checked flag that only classes in this package can read or toggle.
 */
package com.rallabex.adapters;

public class MultiSelectListItem {
    public String text;
    boolean isChecked;

    public MultiSelectListItem(String text, boolean isChecked) {
        this.text = text;
        this.isChecked = isChecked;
    }

    void switchChecked() {
        isChecked = !isChecked;
    }
}
