/*
 * Overlay that shows the latitude and longitude of the map center. Once the view exists it
 * subscribes to the inherited controller's center-offset changes. It converts each pixel offset to
 * coordinates with the Mercator helpers, using a tile edge scaled by display density, and writes
 * the results through the configuration's formatters. BUILDER lets callers create the fragment and
 * read its tag and title without naming the class.
 */
package com.rallabex.maps.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.LayeredView;
import com.rallabex.utils.Mercator;

public class CenterIndicatorFragment extends UiOverlayFragment {

    public static final String TAG = "tag_center_indicator_fragment";

    private TextView mCenterIndicatorLon;
    private TextView mCenterIndicatorLat;
    private double mTileSize;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_center_indicator, container, false);
        mCenterIndicatorLat = view.findViewById(R.id.main_center_indicator_lat);
        mCenterIndicatorLon = view.findViewById(R.id.main_center_indicator_lon);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mController.addOffsetChangedListener(new LayeredView.OnOffsetChangedListener() {
            @Override
            public void onCenterOffsetChanged(int zoom, int centerOffsetX, int centerOffsetY) {
                updateCenterIndicator(zoom, centerOffsetX, centerOffsetY);
            }
        });
        // tile edge is 256 px at density 1
        mTileSize = Utils.TILE_SIZE * mController.getConfiguration().getDisplayScaledDensity();
    }

    /**
     * Longitude comes from the horizontal offset and latitude from the vertical one, both at the
     * zoom reported with the change.
     */
    private void updateCenterIndicator(int zoom, int centerOffsetX, int centerOffsetY) {
        double lon = Mercator.XtoLon(centerOffsetX, zoom, mTileSize);
        double lat = Mercator.YtoLat(centerOffsetY, zoom, mTileSize);

        // Both text views are assigned together in onCreateView, so checking one covers the other.
        if (mCenterIndicatorLon != null) {
            mCenterIndicatorLat.setText(mController.getConfiguration().formatLatitude(lat));
            mCenterIndicatorLon.setText(mController.getConfiguration().formatLongitude(lon));
        }
    }

    /**
     * Shared stateless builder; each build call returns a new fragment.
     */
    public static final IndicatorFragmentBuilder BUILDER = new Builder();

    private static class Builder implements IndicatorFragmentBuilder {
        @Override
        @NonNull
        public Fragment build() {
            return new CenterIndicatorFragment();
        }

        @NonNull
        @Override
        public String getTag() {
            return TAG;
        }

        @NonNull
        @Override
        public String getTitle() {
            return "Center location";
        }
    }
}
