/*
 * Shows a map as a stack of layers that can be panned and zoomed, drawn at an integer zoom level
 * and a pixel offset of the map's top-left corner within the view. Each touch event goes first to
 * a scale detector and then to a gesture detector. Drags move the offset directly, while flings
 * and animated scrolls are run by Flinger and CenterScroller, which report each new position back
 * through onFlingCalculated and onScrollCalculated. A pinch only scales the canvas, and when it
 * ends the view steps one zoom level up or down. Every change to the offset passes through
 * setOffset, which keeps the offset in bounds and notifies the offset listener.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.coderminus.maps.R;

import java.util.ArrayList;
import java.util.List;

public class LayeredView extends View implements Flinger.FlingListener, CenterScroller.OnScrollCalculatedListener {
    private final static String TAG = "tag_layered_view";
    /**
     * Minimum fling path in pixels, measured as the sum of the horizontal and vertical travel;
     * shorter gestures do not start a fling.
     */
    private final static float FLING_MIN_PATH = 70.0f;

    /**
     * Loaded from resources after init, and cancelled by any touch; the zoom step itself happens
     * in their end callbacks, not while they play.
     */
    private final Animation mZoomInAnimation;
    private final Animation mZoomOutAnimation;
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Id of the first pointer of the current gesture, captured in onDown so its coordinates can be
     * looked up by index.
     */
    private int mActivePointerId;
    private Flinger mFlinger;
    private CenterScroller mScroller;
    /**
     * Temporary pinch scale applied about the view center in onDraw; it is reset to 1 as soon as
     * the pinch ends and the zoom level is chosen.
     */
    private float mScaleFactor = 1.f;
    /**
     * Set by the scale listener for the length of a pinch so that onScroll and animateSetCenter
     * leave the offset alone meanwhile.
     */
    private boolean mIsScaling = false;
    private int mWidth;
    private int mHeight;
    private int mZoomLevel;
    /**
     * Size in pixels of the map at zoom 0, so the map at level z is 2^z times this wide and high;
     * it must be set before the bounds in setOffset mean anything.
     */
    private double mTileSize;
    private int mOffsetX;                        //Текущий X offset
    private int mOffsetY;                        //Текущий Y offset
    private int mPendingCenterX;                //Координаты точки, для установки после measure()
    private int mPendingCenterY;                //Координаты точки, для установки после measure()
    private int mTouchDownX;                    //X начала касания
    private int mTouchDownY;                    //Y начала касания
    private int mTouchOffsetX;                    //Смещение до начала касания
    private int mTouchOffsetY;                    //Смещение до начала касания
    /**
     * Called on every accepted zoom change, so it must be set through addZoomHandler before any
     * zoom happens.
     */
    private ZoomHandler mZoomHandler;

    private OnTouchEventListener mOnTouchEventsListener;
    private OnOffsetChangedListener mOnOffsetChangedListener;

    /**
     * Drawn in insertion order, so a layer added later is painted over earlier ones.
     */
    private final List<LayeredViewLayer> mLayers = new ArrayList<>();

    public LayeredView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs before the animation fields are assigned, and nothing in it touches them.
        init(context);
        mZoomInAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        mZoomOutAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
    }

    private void init(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Runs only on API levels above Honeycomb, forcing software drawing for this view.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Both helpers get this view as their view and as their listener, so their calculated
        // positions come back into this class.
        mFlinger = new Flinger(context, this, this);
        mScroller = new CenterScroller(context, this, this);

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                Log.d(TAG, "GestureDetector:onDoubleTap");
                LayeredView.this.onDoubleTap((int) e.getX(), (int) e.getY());
                // Consuming the double tap stops the detector from also treating it as a single
                // tap.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.d(TAG, "GestureDetector:onScroll");
                return LayeredView.this.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(@NonNull MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                Log.d(TAG, "GestureDetector:onFling");
                return LayeredView.this.onFling(e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY);
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                super.onLongPress(e);
                Log.d(TAG, "GestureDetector:onLongPress");
                LayeredView.this.onLongPress((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                Log.d(TAG, "GestureDetector:onDown");
                LayeredView.this.onDown(e);
                // Returning true for the down event makes onTouchEvent return true, so the view
                // keeps receiving the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
                Log.d(TAG, "GestureDetector:onSingleTapConfirmed");
                LayeredView.this.onSingleTap((int) e.getX(), (int) e.getY());
                return true;
            }
        });

        mGestureDetector.setIsLongpressEnabled(true);

        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsScaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so multiplying accumulates
            // the total pinch scale since the gesture began.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 4.f));
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d(TAG, "ScaleGestureDetector:onScaleEnd()");
            // decideOnZoom runs before the flag is cleared, so the zoom step happens while drags
            // are still being ignored.
            decideOnZoom(mScaleFactor);
            mIsScaling = false;
            super.onScaleEnd(detector);
        }
    }

    private void onDown(@NonNull MotionEvent motionEvent) {
        // Stops any fling still running and records where the touch began and what the offset was
        // at that moment.
        mFlinger.forceFinished();
        mActivePointerId = motionEvent.getPointerId(0);
        final int pointerIndex = motionEvent.findPointerIndex(mActivePointerId);
        mTouchDownX = (int) motionEvent.getX(pointerIndex);
        mTouchDownY = (int) motionEvent.getY(pointerIndex);
        mTouchOffsetX = mOffsetX;
        mTouchOffsetY = mOffsetY;
        if (mOnTouchEventsListener != null) {
            mOnTouchEventsListener.onDown(mTouchDownX, mTouchDownY);
        }
    }

    private boolean onFling(float x1, float y1, float x2, float y2, float velocityX, float velocityY) {
        try {
            // The square root of a square is just the sum of the absolute travel in x and y, e.g.
            // a gesture moving 40 px across and 20 px down gives 60, which is under 70, so no
            // fling.
            double distance = Math.sqrt(Math.pow(Math.abs(y1 - y2) + Math.abs(x1 - x2), 2));

            if (distance < FLING_MIN_PATH) {
                return false;
            }
            // The fling starts from the current offset, and Flinger then reports each step through
            // onFlingCalculated.
            mFlinger.fling(mOffsetX, mOffsetY, (int) velocityX, (int) velocityY);
        } catch (Exception e) {

        }
        return true;
    }

    private boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The gesture detector's distance is the previous position minus the current one, so it is
        // subtracted to move the map along with the finger; a pinch does not move the map.
        if (!mIsScaling) {
            setOffset(mOffsetX - (int) distanceX, mOffsetY - (int) distanceY);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return true;
    }

    @Deprecated
    private void onMove(@NonNull MotionEvent motionEvent) {
        // Moves the map to the offset held at touch-down plus the finger's travel since then,
        // rather than adding up deltas from each event.
        final int pointerIndex = motionEvent.findPointerIndex(0);
        Log.d(TAG, "onMove():pointerIndex=" + pointerIndex);
        mFlinger.forceFinished();
        mZoomInAnimation.cancel();
        mZoomOutAnimation.cancel();
        mScroller.forceFinished();
        if (!mScaleDetector.isInProgress() && pointerIndex != -1 && !mIsScaling) {
            Log.d(TAG, "onMove():setOffset():X=" + mTouchOffsetX);
            setOffset(
                    mTouchOffsetX + (int) motionEvent.getX(pointerIndex) - mTouchDownX,
                    mTouchOffsetY + (int) motionEvent.getY(pointerIndex) - mTouchDownY
            );
            invalidate();
        }
    }

    /**
     * Scrolls half the distance from the tapped point toward the view center, then zooms in once
     * that scroll ends. Doubling the zoom about the center then brings the tapped point back under
     * the finger, so the map zooms in at the tapped point.
     */
    private void onDoubleTap(int x, int y) {
        Log.d(TAG, "onDoubleTap: x=" + x + " y=" + y);
        mFlinger.forceFinished();
        mZoomInAnimation.cancel();
        // Example: in a view 480 wide, a tap at x=360 gives (240-360)/2 = -60, so the tapped point
        // moves to 300; doubling about the center then maps 300 to 240+2*60 = 360, right under the
        // finger.
        mScroller.scrollFast(
                mOffsetX, mOffsetY,
                (mWidth / 2 - x) / 2,
                (mHeight / 2 - y) / 2,
                new CenterScroller.OnScrollFinishedListener() {
                    @Override
                    public void onScrollFinished() {
                        animateZoomIn();
                    }
                }
        );
    }

    private void onSingleTap(int x, int y) {
        if (mOnTouchEventsListener != null) {
            mOnTouchEventsListener.onSingleTap(x, y);
        }
    }

    private void onLongPress(int x, int y) {
        if (mOnTouchEventsListener != null) {
            mOnTouchEventsListener.onLongPress(x, y);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        canvas.save();
        // The scale is applied about the view center, so the part of the map at the center stays
        // in place during a pinch.
        if (mScaleFactor != 1f) {
            canvas.scale(mScaleFactor, mScaleFactor, mWidth / 2, mHeight / 2);
        }
        for (LayeredViewLayer layer : mLayers) {
            if (layer.isVisible()) {
                // Each visible layer gets the same zoom and offset and works out its own tile
                // positions from them.
                layer.draw(canvas, mZoomLevel, mOffsetX, mOffsetY);
            }
        }
        canvas.restore();
    }

    public void setOffset(int offsetX, int offsetY) {
        // X wraps around: crossing one edge jumps to the opposite one
        if (mWidth == 0 || offsetX <= mWidth / 2) {
            if (offsetX >= getMaxOffsetX() - mWidth + mWidth / 2)
                mOffsetX = offsetX;
            else
                mOffsetX = mWidth / 2;
        } else {
            mOffsetX = getMaxOffsetX() - mWidth + mWidth / 2;
        }

        // Y is clamped, not wrapped, to [h - mapHeight, 0], so the map never leaves a gap above or
        // below; with map 1024 and height 800 the range is [-224, 0].
        if (mHeight == 0 || offsetY <= 0) {
            if (offsetY >= getMaxOffsetY())
                mOffsetY = offsetY;
            else
                mOffsetY = getMaxOffsetY();
        } else {
            mOffsetY = 0;
        }

        if (mOnOffsetChangedListener != null) {
            // The values passed are mOffsetX - w/2 and mOffsetY - h/2, which are the negated
            // center coordinates; a center of (500, 300) arrives as (-500, -300).
            mOnOffsetChangedListener.onCenterOffsetChanged(
                    mZoomLevel,
                    mOffsetX - mWidth / 2,
                    mOffsetY - mHeight / 2
            );
        }
    }

    private int getMaxOffsetX() {
        // Returns the offset that puts the map's right edge on the view's right edge; e.g. zoom 3,
        // tile 256 gives a map 2048 wide, so a width of 480 gives -1568.
        return (int) (0 - (Math.pow(2, mZoomLevel) * mTileSize)) + mWidth;
    }

    private int getMaxOffsetY() {
        return (int) (0 - (Math.pow(2, mZoomLevel) * mTileSize)) + mHeight;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // Any new touch stops the fling, the zoom animations and the animated scroll before the
        // event is interpreted.
        mFlinger.forceFinished();
        mZoomInAnimation.cancel();
        mZoomOutAnimation.cancel();
        mScroller.forceFinished();
        // The scale detector sees the event first, so mIsScaling is already set when the gesture
        // detector calls onScroll for the same event.
        mScaleDetector.onTouchEvent(motionEvent);
        return mGestureDetector.onTouchEvent(motionEvent);
    }

    private void midPoint(@NonNull PointF point, @NonNull MotionEvent event) {
        // Sums the first two pointers and halves the result, so the event must contain at least
        // two pointers.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean firstMeasure = false;
        // A width of 0 means the view has not been measured yet, which is what marks the first
        // measure.
        if (mWidth == 0) {
            firstMeasure = true;
        }
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);

        for (LayeredViewLayer layer : mLayers) {
            layer.setMeasure(mWidth, mHeight);
        }

        // A center stored by setCenter before the view had a size is applied now; one with either
        // coordinate equal to 0 is not applied.
        if (firstMeasure && mPendingCenterX != 0 && mPendingCenterY != 0) {
            setCenter(mPendingCenterX, mPendingCenterY);
        }
    }

    public int getCenterX() {
        // Gives the map pixel under the view center at the current zoom; e.g. offset -260 in a
        // view 480 wide gives 500.
        return 0 - mOffsetX + mWidth / 2;
    }

    public int getCenterY() {
        return 0 - mOffsetY + mHeight / 2;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        Log.d(TAG, "setZoomLevel: " + zoomLevel);
        mFlinger.forceFinished();
        mScroller.forceFinished();
        // Levels outside 2..18 are ignored. Each level doubles the map's size in pixels, so the
        // center coordinates are doubled when zooming in and halved when zooming out, with integer
        // division rounding down.
        if (zoomLevel >= 2 && zoomLevel <= 18) {
            int centerX = getCenterX();
            int centerY = getCenterY();
            if (mZoomLevel < zoomLevel) {
                // The level is updated before setCenter so that setOffset clamps against the new
                // map size.
                mZoomLevel = zoomLevel;
                setCenter(centerX * 2, centerY * 2);
                // The touch-down offset is scaled too, so an offset computed from it stays
                // consistent with the new map size.
                mTouchOffsetX *= 2;
                mTouchOffsetY *= 2;
            } else if (mZoomLevel > zoomLevel) {
                mZoomLevel = zoomLevel;
                setCenter(centerX / 2, centerY / 2);
                mTouchOffsetX /= 2;
                mTouchOffsetY /= 2;
            }
            for (LayeredViewLayer layer : mLayers) {
                layer.updateZoom(mZoomLevel);
            }
            mZoomHandler.onZoom(mZoomLevel);
            invalidate();
        }
    }

    public void setCenter(int x, int y) {
        if (mWidth == 0 || mHeight == 0) {
            mPendingCenterX = x;
            mPendingCenterY = y;
        } else {
            setOffset(0 - (x - mWidth / 2), 0 - (y - mHeight / 2));
        }
    }

    public void addLayer(LayeredViewLayer layer) {
        mLayers.add(layer);
    }

    public void setTileSize(double tileSize) {
        mTileSize = tileSize;
    }

    public void addZoomHandler(ZoomHandler zoomHandler) {
        mZoomHandler = zoomHandler;
    }

    @NonNull
    public List<LayeredViewLayer> getLayers() {
        return mLayers;
    }

    @Override
    public void onFlingCalculated(int currX, int currY) {
        // Fling steps are dropped at zoom 18, so a fling there never moves the map.
        if (mZoomLevel < 18) {
            setOffset(currX, currY);
            invalidate();
        }
    }

    @Override
    public void onScrollCalculated(int currX, int currY) {
        setOffset(currX, currY);
        invalidate();
    }

    public void animateSetCenter(int offsetCenterX, int offsetCenterY, CenterScroller.OnScrollFinishedListener listener) {
        if (!isZoomAnimationRunning() && !mIsScaling && mWidth != 0) {
            // The target is given in the listener's form (offset minus half the view size), so the
            // distance to scroll is the target minus the current value of that same expression.
            mScroller.scroll(
                    mOffsetX, mOffsetY,
                    offsetCenterX - (mOffsetX - mWidth / 2),
                    offsetCenterY - (mOffsetY - mHeight / 2),
                    listener
            );
        }
    }

    private boolean isZoomAnimationRunning() {
        // Treats a running scroll as busy too, which is why animateSetCenter will not start a
        // scroll while another is running.
        return (mZoomInAnimation.hasStarted() && !mZoomInAnimation.hasEnded())
                || (mZoomOutAnimation.hasStarted() && !mZoomOutAnimation.hasEnded())
                || mScroller.isRunning();
    }

    @NonNull
    public MapState getMapState() {
        return new MapState(mZoomLevel, getCenterX(), getCenterY(), makeVisibilityList());
    }

    @NonNull
    private List<Boolean> makeVisibilityList() {
        List<Boolean> visibility = new ArrayList<>();
        for (LayeredViewLayer layer : getLayers()) {
            visibility.add(layer.isVisible());
        }
        return visibility;
    }

    public void setMapState(@NonNull MapState mapState) {
        Log.d(TAG, "setMapState: " + mapState.toString());
        mZoomLevel = mapState.zoom;
        // A center of (0, 0) means no center was given, and the middle of the map is used instead,
        // e.g. (512, 512) at zoom 2 with tile 256; the fields of the passed state are overwritten.
        if (mapState.centerX == 0 && mapState.centerY == 0) {
            double mapWidth = Math.pow(2, mZoomLevel) * mTileSize;
            mapState.centerX = (int) (mapWidth / 2);
            mapState.centerY = (int) (mapWidth / 2);
        }
        // The zoom is set directly without going through setZoomLevel, so the zoom handler is not
        // called and the center is taken as given, not doubled or halved.
        setCenter(mapState.centerX, mapState.centerY);

        // Layer visibility is restored only when the saved list matches the current layer count.
        // Otherwise layers keep their visibility; every layer is told the zoom.
        for (int i = 0; i < mLayers.size(); i++) {
            if (mLayers.size() == mapState.layersVisibility.size()) {
                mLayers.get(i).setVisibility(mapState.layersVisibility.get(i));
            }
            mLayers.get(i).updateZoom(mZoomLevel);
        }
    }

    public void reset() {
        for (LayeredViewLayer layer : mLayers) {
            // Only visible layers are reset; hidden ones keep their state.
            if (layer.isVisible()) {
                layer.reset();
            }
        }
    }

    public void setOnOffsetChangedListener(OnOffsetChangedListener onOffsetChangedListener) {
        mOnOffsetChangedListener = onOffsetChangedListener;
    }

    public void setOnTouchEventListener(OnTouchEventListener onTouchEventListener) {
        mOnTouchEventsListener = onTouchEventListener;
    }

    public int getOffsetX() {
        return mOffsetX;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    public boolean isMeasured() {
        return mWidth != 0;
    }

    public void saveInstanceState(Bundle bundle) {
        // All layers write into the same bundle, so each needs its own keys.
        for (LayeredViewLayer layer : mLayers) {
            layer.saveInstanceState(bundle);
        }
    }

    public interface OnTouchEventListener {
        void onDown(int x, int y);
        void onSingleTap(int x, int y);
        void onLongPress(int x, int y);
    }

    public interface OnOffsetChangedListener {
        void onCenterOffsetChanged(int zoomLevel, int offsetX, int offsetY);
    }

    public interface ZoomHandler {
        void onZoom(int zoomLevel);
    }

    private void decideOnZoom(float scaleFactor) {
        mScaleFactor = 1;
        // The pinch has to pass 10% either way to change the level, and one pinch changes it by
        // one level at most, e.g. 1.05 just snaps back and 2.5 zooms in by a single level.
        if (scaleFactor > 1.1) {
            setZoomLevel(mZoomLevel + 1);
        } else if (scaleFactor < 0.9) {
            setZoomLevel(mZoomLevel - 1);
        }
    }

    public void animateZoomOut() {
        Log.d(TAG, "animateZoomOut");
        mFlinger.forceFinished();
        mScroller.forceFinished();
        mZoomOutAnimation.cancel();
        // Cancel and reset let the animation start again from the beginning even if a previous run
        // was interrupted.
        mZoomOutAnimation.reset();
        mZoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener is removed before the zoom changes, so a later start of the same
                // animation does not trigger an extra zoom step.
                mZoomOutAnimation.setAnimationListener(null);
                setZoomLevel(mZoomLevel - 1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(mZoomOutAnimation);
    }

    public void animateZoomIn() {
        Log.d(TAG, "animateZoomIn");
        mFlinger.forceFinished();
        mScroller.forceFinished();
        mZoomInAnimation.cancel();
        mZoomInAnimation.reset();
        mZoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "animateZoomIn:onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "animateZoomIn:onAnimationEnd");
                mZoomInAnimation.setAnimationListener(null);
                setZoomLevel(mZoomLevel + 1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, "animateZoomIn:onAnimationRepeat");
            }
        });
        startAnimation(mZoomInAnimation);
    }

    /**
     * Holds what is needed to restore the map: zoom, center pixel at that zoom, and each layer's
     * visibility by position.
     */
    public static class MapState {
        public int zoom;
        public int centerX;
        public int centerY;
        /**
         * Copied from the list passed to the constructor, so later changes to that list do not
         * affect the state.
         */
        final List<Boolean> layersVisibility = new ArrayList<>();

        public MapState() {
            zoom = 2;
            centerX = 0;
            centerY = 0;
        }

        MapState(int z, int x, int y, @Nullable List<Boolean> visibility) {
            zoom = z;
            centerX = x;
            centerY = y;
            if (visibility != null) {
                layersVisibility.addAll(visibility);
            }
        }

        public boolean isEmpty() {
            // A state made with the no-argument constructor has zoom 2, so it does not count as
            // empty here.
            return zoom == 0 && centerX == 0 && centerY == 0;
        }

        @Override
        public String toString() {
            return "zoom=" + zoom + ", centerX=" + centerX + ", centerY=" + centerY;
        }
    }

}
