/*
 * Draws a map scale bar with a distance label over the map and redraws it each time the map view
 * reports a new zoom or center offset. onViewCreated lets the base class set mController, then
 * registers an offset listener that calls updateScale, and onDestroyView removes that listener.
 * updateScale picks a distance for the zoom and formats it in metric or imperial units. It then
 * turns the center Y pixel into a latitude and sizes the bar so that its width covers that
 * distance at that latitude.
 */
package com.rallabex.maps.app.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.utils.Formats;
import com.rallabex.maps.app.utils.LocationUtils;
import com.rallabex.maps.app.utils.ProviderHelper;
import com.rallabex.maps.app.utils.Utils;
import com.rallabex.maps.app.view.LayeredView;
import com.rallabex.utils.Mercator;

public class ScaleIndicatorFragment extends UiOverlayFragment {
    private static final String TAG = "tag_scale_indicator_fragment";

    /**
     * One shared builder, so callers can create this fragment and read its title and tag without
     * making an instance first.
     */
    public static final IndicatorFragmentBuilder BUILDER = new Builder();

    public static class Builder implements IndicatorFragmentBuilder {
        @Override
        @NonNull
        public Fragment build() {
            return new ScaleIndicatorFragment();
        }

        @Override
        @NonNull
        public String getTitle() {
            return "Scale";
        }

        @Override
        @NonNull
        public String getTag() {
            return TAG;
        }
    }

    private View mScaleBar;
    private TextView mScaleText;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Tile edge in physical pixels, scaled by screen density, so that the Mercator conversion
     * works in the same pixel space as the view.
     */
    private double mTileSize;
    private LayeredView.OnOffsetChangedListener mOffsetChangedListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_scale_indicator, container, false);

        mScaleText = view.findViewById(R.id.main_scale_indicator_text);
        mScaleBar = view.findViewById(R.id.main_scale_bar);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run first, because the base class sets mController here and the listener is
        // registered on it below.
        super.onViewCreated(view, savedInstanceState);

        mDisplayMetrics =  mActivity.getResources().getDisplayMetrics();
        mTileSize = Utils.TILE_SIZE * mDisplayMetrics.density;

        mOffsetChangedListener = new LayeredView.OnOffsetChangedListener() {
            @Override
            public void onCenterOffsetChanged(int zoom, int centerOffsetX, int centerOffsetY) {
                updateScale(zoom, centerOffsetX, centerOffsetY);
            }
        };
        mController.addOffsetChangedListener(mOffsetChangedListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is added with each view, so it is removed with it.
        mController.removeOffsetChangedListener(mOffsetChangedListener);
    }

    private void updateScale(int zoom, int centerX, int centerY) {
        // The units preference is read again on every update, so a change in settings shows at the
        // next map move.
        boolean isMetric = ProviderHelper.getIsMetricUnitsPreference(mActivity.getContentResolver());
        Pair<Double, Integer> scale = Utils.getMetersPerPixel(zoom);
        String scaleText = Formats.formatDistance(scale.second, isMetric);

        ViewGroup.LayoutParams params = mScaleBar.getLayoutParams();

        // centerY is treated as a Y pixel at this zoom and tile size; the latitude is needed
        // because getPixelsForMeters takes it, so the same distance gives a different bar width at
        // different latitudes.
        double lat = Mercator.YtoLat(centerY, zoom, mTileSize);
        params.width = LocationUtils.getPixelsForMeters(scale.second, lat, zoom, mDisplayMetrics.density);

        // Setting the params back is what applies the new width; changing the width field alone
        // does not update the layout.
        mScaleBar.setLayoutParams(params);
        mScaleText.setText(scaleText);
    }
}
