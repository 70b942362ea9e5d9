/*
 * Wraps a PopupWindow that shows a view supplied by the caller on the given background, sized to
 * its content and centered in the window that holds the anchor view. It closes on a touch outside
 * it or when dismiss is called, and setOnDismissListener reports the closing.
 */
package com.rallabex.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class CustomPopupWindow {
    private final PopupWindow mPopupWindow;

    public CustomPopupWindow(Context context, int backgroundResId, View contentView) {
        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(backgroundResId));
        mPopupWindow.setContentView(contentView);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mPopupWindow.setOnDismissListener(listener);
    }

    public void show(final View view) {
        // view only supplies the window to show in; offsets of 0,0 keep the popup exactly
        // centered.
        mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
