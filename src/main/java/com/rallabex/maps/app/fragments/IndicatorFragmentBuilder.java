/*
 * Builds an indicator fragment and supplies the tag and display title for it.
 */
package com.rallabex.maps.app.fragments;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public interface IndicatorFragmentBuilder {
	@NonNull String getTag();
	@NonNull Fragment build();
	@NonNull String getTitle();
}
