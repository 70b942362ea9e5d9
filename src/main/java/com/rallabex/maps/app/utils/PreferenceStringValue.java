/*
 * Exposes one string SharedPreferences entry as a CachedValue: the initializer returns the stored
 * string or defaultValue, which may be null, hence @Nullable.
 */
package com.rallabex.maps.app.utils;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallabex.utils.CachedValue;

public class PreferenceStringValue extends CachedValue<String> {
    public PreferenceStringValue(@NonNull final SharedPreferences preferences, final String key,
                                 final String defaultValue) {

        super(new Initializer<String>() {
                    @Nullable
                    @Override
                    public String initialize() {
                        return preferences.getString(key, defaultValue);
                    }

                    @Override
                    public String reset(String value) {
                        // apply writes asynchronously; the value is returned as given so the
                        // in-memory result does not wait for the disk write.
                        preferences.edit().putString(key, value).apply();
                        return value;
                    }
                }
        );
    }
}
