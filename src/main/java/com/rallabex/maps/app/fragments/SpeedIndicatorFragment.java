/*
 * Shows the current speed and altitude over the map in metric or imperial units, and sizes the
 * text from the "Font size" property of the speed indicator card. A location listener on the
 * controller stores the last speed and altitude and redraws them, and an Observer on the
 * configuration reapplies the font sizes. Both are registered in onViewCreated, after the base
 * class has set mController, and removed in onDestroyView. The last values are saved in instance
 * state and restored in onActivityCreated.
 */
package com.rallabex.maps.app.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.LocationChangedListener;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.view.PropertyView;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class SpeedIndicatorFragment extends UiOverlayFragment {
    public static final String TAG = "tag_gps_indicator_fragment";

    public static final IndicatorFragmentBuilder BUILDER = new Builder();

    public static class Builder implements IndicatorFragmentBuilder {
        @Override
        @NonNull
        public Fragment build() {
            return new SpeedIndicatorFragment();
        }

        @Override
        @NonNull
        public String getTitle() {
            return "Speed / Altitude";
        }

        @Override
        @NonNull
        public String getTag() {
            return TAG;
        }
    }

    /**
     * Bundle keys for the last speed and altitude, so they survive recreation.
     */
    private static final String KEY_LAST_SPEED = "key_last_speed";
    private static final String KEY_LAST_ALTITUDE = "key_last_altitude";

    private TextView mIndicatorsSpeedUnitsText;
    private TextView mIndicatorsSpeedText;
    private PropertyView mIndicatorsAltitudeProperty;

    /**
     * Last known values; a null location leaves them unchanged, so they keep showing the last fix.
     */
    private float mLastSpeed;
    private double mLastAltitude;

    private Observer mConfigurationObserver;
    private LocationChangedListener mLocationChangedListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_gps_indicator, container, false);

        mIndicatorsSpeedText = view.findViewById(R.id.main_indicators_speed_text);
        mIndicatorsSpeedUnitsText = view.findViewById(R.id.main_indicators_speed_units_text);
        mIndicatorsAltitudeProperty = view.findViewById(R.id.main_indicators_altitude_property);

        // Create an observer that reapplies the configuration card when the configuration changes
        mConfigurationObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                processConfigurationCard();
            }
        };

        return view;
    }

    /**
     * Only a value equal to NORMAL, ignoring case, gives the small sizes of 32sp and 16sp; any
     * other value doubles them to 64sp and 32sp.
     */
    private void processConfigurationCard() {
        // Adjust font sizes based on configuration
        if (mController.getConfiguration().getSpeedIndicatorCard().getProperty("Font size").getValue().equalsIgnoreCase("NORMAL")) {
            mIndicatorsSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f);
            mIndicatorsAltitudeProperty.setValueTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            mIndicatorsSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64f);
            mIndicatorsAltitudeProperty.setValueTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mLocationChangedListener = new LocationChangedListener() {
            @Override
            public void onLocationChanged(@Nullable Location location) {
                if (location != null) {
                    mLastSpeed = location.getSpeed();
                    mLastAltitude = location.getAltitude();
                }

                // Called even for a null location, so a change of units still shows with the
                // previous values.
                updateMeasurementUnits();
            }

            @Override
            public void onLocationProposed(Location proposedLocation, String provider) {

            }
        };
        mController.addLocationChangedListener(mLocationChangedListener);

        // Register for notification of changes to the configuration
        mController.getConfiguration().addObserver(mConfigurationObserver);

        // Apply the current configuration card immediately
        processConfigurationCard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both are added with each view, so they are removed with it.
        mController.removeLocationChangedListener(mLocationChangedListener);
        mController.getConfiguration().deleteObserver(mConfigurationObserver);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored here because onActivityCreated runs after onViewCreated, so the views and
        // mController are already set when updateMeasurementUnits runs.
        if (savedInstanceState != null) {
            mLastSpeed = savedInstanceState.getFloat(KEY_LAST_SPEED);
            mLastAltitude = savedInstanceState.getDouble(KEY_LAST_ALTITUDE);

            updateMeasurementUnits();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putFloat(KEY_LAST_SPEED, mLastSpeed);
        outState.putDouble(KEY_LAST_ALTITUDE, mLastAltitude);
    }

    /**
     * Update the speed and altitude measurement units in the UI.
     */
    public void updateMeasurementUnits() {
        mIndicatorsSpeedUnitsText.setText(getSpeedUnitsString());
        // Formatting with Locale.US always gives a dot as the decimal separator, whatever the
        // device locale.
        mIndicatorsSpeedText.setText(String.format(Locale.US,
                getContext().getString(R.string.indicators_speed_format), convertSpeed(mLastSpeed)));

        // Display either the altitude in metric or U.S. units, depending on the prefs
        mIndicatorsAltitudeProperty.setName(mController.getConfiguration().isUsingMetricUnits() ?
        R.string.indicators_altitude_label_m : R.string.indicators_altitude_label_ft);
        mIndicatorsAltitudeProperty.setValue(mController.getConfiguration().formatAltitude(getContext(), mLastAltitude));
    }

    /**
     * Get a string containing the correct speed units based on the prefs
     */
    private String getSpeedUnitsString() {
        return mController.getConfiguration().isUsingMetricUnits() ?
                getContext().getString(R.string.indicators_speed_units_kmh) :
                getContext().getString(R.string.indicators_speed_units_mph);
    }

    /**
     * Convert the speed to the correct units
     *
     * @param speed in the default units
     * @return speed in the correct units
     */
    private float convertSpeed(float speed) {
        // Location.getSpeed gives meters per second, so that is the input unit; the setting
        // chooses km/h or mph.
        return mController.getConfiguration().isUsingMetricUnits() ? Utils.convertSpeedToKmPerHour(speed) :
                Utils.convertSpeedToMilesPerHour(speed);
    }
}
