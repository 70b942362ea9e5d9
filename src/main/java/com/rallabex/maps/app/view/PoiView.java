/*
 * A LinearLayout that inflates view_poi and fills four PropertyView rows about a point of
 * interest: its coordinates, its distance from the current position and two text titles. Both
 * constructors run init, so the row fields are found before any setter is called. setLocation
 * formats the coordinates through AppConfiguration and measures distance with Location.distanceTo,
 * choosing the unit from a preference read through the content resolver.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.coderminus.maps.R;
import com.rallabex.maps.app.AppConfiguration;
import com.rallabex.maps.app.utils.Formats;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.view.PropertyView;

public class PoiView extends LinearLayout {
    private static final String TAG = "tag_poi_view";

    private PropertyView mPoiLocationProperty;
    private PropertyView mPoiOSMInfoProperty;
    private PropertyView mPoiGoogleProperty;

    private PropertyView mPoiDistanceProperty;

    public PoiView(Context context) {
        super(context);
        init(context, null);
    }

    public PoiView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as the root adds the layout's children to this view, which is why
        // the findViewById calls below can find the rows.
        View.inflate(context, R.layout.view_poi, this);
        mPoiLocationProperty = findViewById(R.id.main_poi_location_property);
        mPoiDistanceProperty = findViewById(R.id.main_poi_distance_property);
        mPoiOSMInfoProperty = findViewById(R.id.main_poi_osm_info_property);
        mPoiGoogleProperty = findViewById(R.id.main_poi_google_info_property);
    }

    public void setLocation(Location location, Location currentLocation, AppConfiguration configuration) {
        mPoiLocationProperty.setValue(configuration.formatLatitude(location.getLatitude())
                + "/" + configuration.formatLongitude(location.getLongitude()));
        // With no current position the distance row is left untouched and keeps whatever value it
        // showed before.
        if (currentLocation != null) {
            // distanceTo gives meters; the metric preference is read again on every call, so a
            // changed setting shows on the next update.
            float distanceToCurrentPosition = location.distanceTo(currentLocation);
            mPoiDistanceProperty.setValue(Formats.formatDistance(distanceToCurrentPosition, ProviderHelper.getIsMetricUnitsPreference(getContext().getContentResolver())));
        }
    }

    /**
     * The title is passed to the row unchanged.
     */
    public void setOsmInfo(String title) {
        mPoiOSMInfoProperty.setValue(title);
    }

    public void setGoogleInfo(String title) {
        mPoiGoogleProperty.setValue(title);
    }
}
