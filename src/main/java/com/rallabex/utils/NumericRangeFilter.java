package com.rallabex.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses any edit whose result is not a whole number from min to max, an empty field included,
 * since the value is parsed with Integer.parseInt.
 */
public class NumericRangeFilter implements InputFilter {

    private final int mMin;
    private final int mMax;

    public NumericRangeFilter(int min, int max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would read after the edit: kept prefix, new text, kept suffix. For
        // example, "12" with "5" typed at the end gives "125".
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        try {
            // With min 1 and max 100, "125" is refused. So is "-" alone, which keeps negative
            // values from being typed one character at a time.
            int value = Integer.parseInt(result);
            if (value >= mMin && value <= mMax) {
                // null accepts the edit unchanged.
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a number: refused below.
        }
        // Keeps the text the edit would have replaced.
        return dest.subSequence(dstart, dend);
    }
}
