/*
 * Wraps one retained indicator fragment placed in a container view. Callers can show, hide or
 * toggle it and read its title from the builder.
 */
package com.rallabex.maps.app.view;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.rallabex.maps.app.fragments.IndicatorFragmentBuilder;

public class UiOverlay {
    private final FragmentManager mFragmentManager;
    @NonNull
    private final IndicatorFragmentBuilder mFragmentBuilder;
    private final Fragment mFragment;

    public UiOverlay(@NonNull IndicatorFragmentBuilder fragmentBuilder, FragmentManager fragmentManager, int fragmentPlaceholderRes) {
        this.mFragmentManager = fragmentManager;
        this.mFragmentBuilder = fragmentBuilder;

        // Reuses a fragment already registered under the builder's tag, as after a configuration
        // change, so only one instance exists. A newly built one is retained across activity
        // recreation.
        Fragment overlayFragment = fragmentManager.findFragmentByTag(fragmentBuilder.getTag());
        if (overlayFragment == null) {
            overlayFragment = fragmentBuilder.build();
            overlayFragment.setRetainInstance(true);
        }

        mFragment = overlayFragment;

        // Only a fragment that is not yet added is placed, replacing whatever the placeholder
        // currently holds.
        if (!mFragment.isAdded()) {
            mFragmentManager.beginTransaction().replace(fragmentPlaceholderRes, mFragment, fragmentBuilder.getTag()).commit();
        }
    }

    public boolean isVisible() {
        return mFragment.isVisible();
    }

    public void switchVisibility() {
        setVisibility(!mFragment.isVisible());
    }

    public String getTitle() {
        return mFragmentBuilder.getTitle();
    }

    public void setVisibility(Boolean isVisible) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        if (isVisible) {
            fragmentTransaction.show(mFragment);
        } else {
            fragmentTransaction.hide(mFragment);
        }
        // Once the manager is destroyed, the transaction is dropped instead of committed, so the
        // call has no effect.
        if (!mFragmentManager.isDestroyed()) {
            fragmentTransaction.commit();
        }
    }
}
