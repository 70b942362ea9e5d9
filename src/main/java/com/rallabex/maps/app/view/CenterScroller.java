/*
 * Animates a scroll from a start point by a delta, reporting each intermediate position through a
 * listener and signalling completion once. The instance is itself the frame step. Each run
 * advances the Scroller and reposts itself to the view's message queue until the animation ends,
 * then calls the finish listener passed to the latest scroll call.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Scroller;

public class CenterScroller implements Runnable {

    public interface OnScrollFinishedListener {
        void onScrollFinished();
    }

    public interface OnScrollCalculatedListener {
        void onScrollCalculated(int currentX, int currentY);
    }

    @NonNull
    private final Scroller mScroller;

    private final OnScrollCalculatedListener mListener;
    private final View mView;
    private OnScrollFinishedListener mScrollFinishedListener;

    public CenterScroller(Context context, View view, OnScrollCalculatedListener listener) {
        mScroller = new Scroller(context);
        mView = view;
        mListener = listener;
    }

    @Override
    public void run() {
        // Once the scroller is finished, including after forceFinished, this returns false, so a
        // run that is still pending calls the finish listener.
        boolean more = mScroller.computeScrollOffset();
        if (more) {
            mListener.onScrollCalculated(mScroller.getCurrX(), mScroller.getCurrY());
            mView.post(this);
        } else {
            if (mScrollFinishedListener != null) {
                mScrollFinishedListener.onScrollFinished();
            }
        }
    }

    public void scroll(int startX, int startY, int deltaX, int deltaY, OnScrollFinishedListener scrollFinishedListener) {
        mScrollFinishedListener = scrollFinishedListener;
        mScroller.startScroll(startX, startY, deltaX, deltaY, 700);
        // Dropping any queued run keeps a single step loop. Otherwise a restart would leave two
        // loops, each advancing the scroller every frame.
        mView.removeCallbacks(this);
        mView.post(this);
    }

    public void forceFinished() {
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
    }

    public void scrollFast(int startX, int startY, int deltaX, int deltaY, OnScrollFinishedListener scrollFinishedListener) {
        mScrollFinishedListener = scrollFinishedListener;
        // Uses the Scroller's default duration instead of the 700 ms used by scroll.
        mScroller.startScroll(startX, startY, deltaX, deltaY);
        mView.removeCallbacks(this);
        mView.post(this);
    }

    public boolean isRunning() {
        return !mScroller.isFinished();
    }

}
