/*
 * Draws a divider line above each RecyclerView row except the adapter's first, and reserves space
 * for it. getItemOffsets pushes such a row down by the drawable's intrinsic height. onDraw then
 * paints the drawable into that gap, across the list's width inside its horizontal padding.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the drawable above every row but the first, at its intrinsic height.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public DividerItemDecoration(Context context, int drawableRes) {
        mDivider = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Position 0 gets no divider. A row that is being removed reports NO_POSITION (-1), so
            // it gets none either.
            if (parent.getChildAdapterPosition(child) > 0) {
                int bottom = child.getTop();
                // The bounds end at the child's top. A 2-pixel drawable over a row at top 100
                // fills 98 to 100, the gap that getItemOffsets made.
                mDivider.setBounds(left, bottom - mDivider.getIntrinsicHeight(), right, bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = mDivider.getIntrinsicHeight();
        }
    }
}
