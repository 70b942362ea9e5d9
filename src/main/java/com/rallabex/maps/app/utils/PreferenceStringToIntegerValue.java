/*
 * Exposes an integer kept as a string in SharedPreferences as a CachedValue: the initializer reads
 * the string and parses it, and reset stores the integer's decimal text with apply.
 */
package com.rallabex.maps.app.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.rallabex.utils.CachedValue;

public class PreferenceStringToIntegerValue extends CachedValue<Integer> {
    public PreferenceStringToIntegerValue(@NonNull final SharedPreferences preferences,
                                          final String key, @NonNull final Integer defaultValue) {
        super(new Initializer<Integer>() {
            @Override
            public Integer initialize() {
                // A missing key falls back to defaultValue's text, so "15" gives 15; stored text
                // that is not a decimal integer throws NumberFormatException.
                return Integer.parseInt(preferences.getString(key, defaultValue.toString()));
            }

            @NonNull
            @Override
            public Integer reset(@NonNull Integer value) {
                preferences.edit().putString(key, value.toString()).apply();
                return value;
            }
        });
    }
}
