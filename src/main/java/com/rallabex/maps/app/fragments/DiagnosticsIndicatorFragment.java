/*
 * Shows details of the latest proposed location as labelled properties: reason, clock time,
 * position, altitude, provider, bearing and accuracy. onCreateView inflates the layout and caches
 * each property view. onViewCreated then registers a listener with the controller inherited from
 * UiOverlayFragment, so the fields must be set before any location arrives. Each non-null proposed
 * location goes through displayLocation, which overwrites every field. The static Builder lets
 * callers create the fragment and read its tag and title through IndicatorFragmentBuilder.
 */
package com.rallabex.maps.app.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.coderminus.maps.R;
import com.rallabex.maps.app.LocationChangedListener;
import com.rallabex.view.PropertyView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiagnosticsIndicatorFragment extends UiOverlayFragment {
	public static final String TAG = "tag_diagnostics_indicator_fragment";
	public static final IndicatorFragmentBuilder BUILDER = new Builder();

	/**
	 * Uses a 24-hour clock with Locale.US, so digits do not change with the device language; no
	 * time zone is set, so the default zone applies.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

	// View fields
	private PropertyView mStatusProperty;
	private PropertyView mTimeProperty;
	private PropertyView mPositionProperty;
	private PropertyView mAltitudeProperty;
	private PropertyView mProviderProperty;
	private PropertyView mBearingProperty;
	private PropertyView mAccuracyProperty;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Initialize the View
		View view = inflater.inflate(R.layout.view_diagnostics_indicator, container, false);

		// Initialize view fields
		mStatusProperty = view.findViewById(R.id.main_diagnostics_status_property);
		mTimeProperty = view.findViewById(R.id.main_diagnostics_time_property);
		mPositionProperty = view.findViewById(R.id.main_diagnostics_position_property);
		mAltitudeProperty = view.findViewById(R.id.main_diagnostics_altitude_property);
		mProviderProperty = view.findViewById(R.id.main_diagnostics_provider_property);
		mBearingProperty = view.findViewById(R.id.main_diagnostics_bearing_property);
		mAccuracyProperty = view.findViewById(R.id.main_diagnostics_accuracy_property);

		return view;
	}

	@Override  public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mController.addLocationChangedListener(new LocationChangedListener() {
			// Accepted locations are ignored here; only proposed ones, which come with a reason,
			// are displayed.
			@Override public void onLocationChanged(@Nullable Location location) {
			}

			@Override public void onLocationProposed(Location location, String reason) {
				if (location != null) displayLocation(location, reason);
			}
		});
	}

	/**
	 * getTime() is milliseconds since the epoch and is shown as, for example, 13:05:09. Position
	 * and altitude text come from the controller's configuration. Bearing is printed raw, for
	 * example "87.5", and accuracy gets a unit, for example "4.0 m".
	 */
	private void displayLocation(Location location, String reason) {
		Date date = new Date(location.getTime());
		mStatusProperty.setValue(reason);
		mTimeProperty.setValue(TIME_FORMAT.format(date));
		mPositionProperty.setValue(mController.getConfiguration().formatPosition(location));
		mAltitudeProperty.setValue(mController.getConfiguration().formatAltitude(getContext(), location.getAltitude()));
		mProviderProperty.setValue(location.getProvider());
		mBearingProperty.setValue(Float.toString(location.getBearing()));
		mAccuracyProperty.setValue(Float.toString(location.getAccuracy()) + " m");
	}

	/**
	 * Keeps the tag and the "GPS Diagnostics" title beside the factory, so callers can label the
	 * fragment without creating it.
	 */
	public static class Builder implements IndicatorFragmentBuilder {
		@Override @NonNull
		public Fragment build() {
			return new DiagnosticsIndicatorFragment();
		}

		@Override @NonNull
		public String getTag() {
			return TAG;
		}

		@Override @NonNull
		public String getTitle() {
			return "GPS Diagnostics";
		}
	}
}
