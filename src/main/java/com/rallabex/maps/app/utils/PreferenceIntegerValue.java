/*
 * Exposes one int SharedPreferences entry as a CachedValue: the initializer reads the stored int
 * or defaultValue, and reset stores the new int with apply, which writes asynchronously, then
 * returns the same value unchanged.
 */
package com.rallabex.maps.app.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.rallabex.utils.CachedValue;

public class PreferenceIntegerValue extends CachedValue<Integer>{
    public PreferenceIntegerValue(@NonNull final SharedPreferences preferences, final String key,
                                  final int defaultValue) {
        super(new Initializer<Integer>() {
            @Override
            public Integer initialize() {
                return preferences.getInt(key, defaultValue);
            }

            @Override
            public Integer reset(Integer value) {
                preferences.edit().putInt(key, value).apply();
                return value;
            }
        });
    }
}
