/*
 * Base for overlay fragments inside MainActivity: onAttach keeps the host activity and
 * onViewCreated fetches its AppController. Subclasses must call super.onViewCreated before they
 * use mController, which stays null until then.
 */
package com.rallabex.maps.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.rallabex.maps.app.AppController;
import com.rallabex.maps.app.MainActivity;

public class UiOverlayFragment extends Fragment {
    protected MainActivity mActivity;
    protected AppController mController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that is not a MainActivity fails here, with the host's name in the message.
        try {
            mActivity = (MainActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + "not MainActivity");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Set only once the view exists, so subclasses register their controller listeners in
        // onViewCreated, after calling super.
        mController = mActivity.getController();
    }
}
