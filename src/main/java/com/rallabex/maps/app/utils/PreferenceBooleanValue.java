/*
 * Exposes one boolean SharedPreferences entry as a CachedValue: the initializer reads the stored
 * value or defaultValue, and reset stores a new value with apply, which writes asynchronously,
 * then returns the same value unchanged.
 */
package com.rallabex.maps.app.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.rallabex.utils.CachedValue;

public class PreferenceBooleanValue extends CachedValue<Boolean>{
    public PreferenceBooleanValue(@NonNull final SharedPreferences preferences, final String key,
                                  final boolean defaultValue) {
        super(new Initializer<Boolean>() {
            @Override
            public Boolean initialize() {
                return preferences.getBoolean(key, defaultValue);
            }

            @Override
            public Boolean reset(Boolean value) {
                preferences.edit().putBoolean(key, value).apply();
                return value;
            }
        });
    }
}
