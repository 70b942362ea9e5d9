/*
 * Runs a fling animation and feeds each computed position to a listener. Each run advances the
 * Scroller and reposts itself to the view's queue while more frames remain. After forceFinished,
 * the loop stops at the next run.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Scroller;

public class Flinger implements Runnable {

    public interface FlingListener {
        void onFlingCalculated(int currentX, int currentY);
    }

    @NonNull
    private final Scroller mScroller;
    private final FlingListener mListener;
    private final View mView;

    public Flinger(Context context, View view, FlingListener listener) {
        mScroller = new Scroller(context);
        mView = view;
        mListener = listener;
    }

    @Override
    public void run() {
        if (!mScroller.isFinished()) {
            boolean more = mScroller.computeScrollOffset();

            // The position is reported before more is checked, so the last computed position of
            // the fling still reaches the listener.
            mListener.onFlingCalculated(mScroller.getCurrX(), mScroller.getCurrY());

            if (more) {
                mView.post(this);
            }
        }
    }

    public boolean isFlinging() {
        return !mScroller.isFinished();
    }

    public void forceFinished() {
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
    }

    public void fling(int startX, int startY, int velocityX, int velocityY) {
        // Bounds of plus or minus 100,000,000 leave the fling effectively unbounded on both axes.
        mScroller.fling(startX, startY, velocityX, velocityY, -100000000, 100000000, -100000000, 100000000);
        mView.post(this);
    }
}
