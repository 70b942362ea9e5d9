/*
 * Shows the panel for downloading the map area in view. It shows the estimated tile count and size
 * for the router's current zoom, and it enables the download button only above zoom 10. onAttach
 * keeps the host activity and onCreateView wires the cancel and download buttons. onViewCreated
 * tells the router the panel is shown, fills the numbers and follows zoom changes, and
 * onDestroyView reports a cancel to the router and drops the zoom listeners. Both buttons leave
 * the panel through the activity's back handling before they notify the router.
 */
package com.rallabex.maps.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.maps.app.AppController;
import com.rallabex.maps.app.MainActivity;
import com.rallabex.maps.app.utils.Utils;

public class CacheAreaFragment extends Fragment {

    public static final String TAG = "tag_cache_area_fragment";
    private static final String KEY_SIZE_IN_TILES = "key_size_in_tiles";
    private static final String KEY_SIZE_IN_MB = "key_size_in_mb";
    private MainActivity mActivity;
    private TextView mSizeInTilesText;
    private TextView mSizeInMbText;
    private View mDownloadButton;
    private View mView;

    @NonNull
    public static CacheAreaFragment newInstance() {
        return new CacheAreaFragment();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in mView, and onViewCreated looks up the size texts through
        // it.
        mView = inflater.inflate(R.layout.fragment_download_area, container, false);

        mView.findViewById(R.id.main_cache_area_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
                mActivity.getRouter().onCancelDownloadAreaClicked();
            }
        });

        mDownloadButton = mView.findViewById(R.id.main_cache_area_download_button);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
                mActivity.getRouter().onStartDownloadAreaClicked();
            }
        });

        return mView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must be a MainActivity; any other activity ends in a ClassCastException
            // that names the context.
            mActivity = (MainActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSizeInTilesText = mView.findViewById(R.id.download_size_tiles_text);
        mSizeInMbText = mView.findViewById(R.id.download_size_mb_text);

        mActivity.getRouter().onCacheAreaUiShown();
        // A current zoom of 0 is skipped, so the texts stay as the layout sets them until the
        // first zoom change arrives.
        if (mActivity.getRouter().getCurrentZoom() != 0) {
            setZoom(mActivity.getRouter().getCurrentZoom());
        }

        mActivity.getRouter().addOnZoomChangedListener(new AppController.OnZoomChangedListener() {
            @Override
            public void onZoomChanged(int currentZoom) {
                // The zoom passed to the callback is ignored and the value is read again from the
                // router.
                setZoom(mActivity.getRouter().getCurrentZoom());
            }
        });

        //restore view state
        if (savedInstanceState != null) {
            // The saved texts are applied after setZoom, so after recreation they replace the
            // freshly computed values.
            mSizeInTilesText.setText(savedInstanceState.getString(KEY_SIZE_IN_TILES));
            mSizeInMbText.setText(savedInstanceState.getString(KEY_SIZE_IN_MB));
        }
    }

    /**
     * The tile count is filled for any zoom, but the size in megabytes and an enabled download
     * button appear only when zoom is above 10. For example, zoom 10 shows the too-big message and
     * disables the button, while zoom 11 shows the size and enables it.
     */
    private void setZoom(int zoom) {
        mSizeInTilesText.setText(getString(R.string.download_size_in_tiles, Utils.getTilesForZoom(zoom)));
        if (zoom > 10) {
            String mbs = Utils.getMbsForZoom(zoom);
            mSizeInMbText.setText(getString(R.string.download_size_in_mb, mbs));
            mDownloadButton.setEnabled(true);
        } else {
            mSizeInMbText.setText(getString(R.string.download_area_is_too_big));
            mDownloadButton.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closing the panel by any route reports a cancel to the router, in addition to the cancel
        // button's own call.
        mActivity.getRouter().onCancelDownloadAreaClicked();
        mActivity.getRouter().removeOnZoomChangedListeners();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two displayed texts are saved, and onViewCreated reads them back.
        outState.putString(KEY_SIZE_IN_TILES, mSizeInTilesText.getText().toString());
        outState.putString(KEY_SIZE_IN_MB, mSizeInMbText.getText().toString());
    }
}
