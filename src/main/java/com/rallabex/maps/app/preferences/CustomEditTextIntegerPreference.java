/*
 * Extends the support EditTextPreference only to apply a custom font to each bound preference row;
 * the three constructors pass their arguments straight to the parent.
 */
package com.rallabex.maps.app.preferences;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.rallabex.maps.app.utils.Utils;

public class CustomEditTextIntegerPreference extends EditTextPreference {

	public CustomEditTextIntegerPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomEditTextIntegerPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditTextIntegerPreference(@NonNull Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Runs after the parent binding, so the font is applied to views the parent has already
		// filled in.
		Utils.setCustomFontForPreference(getContext(), holder);
	}
}
