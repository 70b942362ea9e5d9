/*
 * Holds the title and visibility flag shared by concrete layers, leaving drawing to subclasses;
 * saveInstanceState is an empty default they may override.
 */
package com.rallabex.maps.app.view;

import android.os.Bundle;

abstract class BaseLayeredViewLayer implements LayeredViewLayer {

    private final String TITLE;

    /**
     * Layers start hidden until setVisibility or switchVisibility changes this flag.
     */
    private boolean mIsVisible = false;

    BaseLayeredViewLayer(String title) {
        TITLE = title;
    }

    @Override
    public boolean isVisible() {
        return mIsVisible;
    }

    @Override
    public void switchVisibility() {
        mIsVisible = !mIsVisible;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void setVisibility(boolean isVisible) {
        mIsVisible = isVisible;
    }

    @Override
    public void saveInstanceState(Bundle outState) {

    }
}
