/*
 * Replaces the toolbar's standard title and overflow with views inflated from a custom layout and
 * found by the platform text1, icon and button1 ids. Tapping the overflow view builds a fresh
 * popup from the stored menu builder, attaches the current item listener and anchors the popup
 * below the button. Setting a null builder hides the overflow view, so it can only be tapped once
 * a menu exists.
 */
package com.rallabex.maps.app.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.coderminus.maps.R;
import com.rallabex.view.CustomPopupMenu;

public class CustomToolbar extends Toolbar {

    private CustomPopupMenu.OnCustomMenuItemClickListener mOnMenuItemClickListener;
    private CustomPopupMenu.Builder mMenuBuilder;
    private View mOverflowButton;
    private View mBackButton;
    private TextView mTitleView;

    public CustomToolbar(Context context) {
        super(context);
        init(context);
    }

    public CustomToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.view_custom_toolbar, this);

        mTitleView = findViewById(android.R.id.text1);
        mBackButton = findViewById(android.R.id.icon);

        mOverflowButton = findViewById(android.R.id.button1);
        mOverflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu();
            }
        });

    }

    @Override
    public void setTitle(@StringRes int resId) {
        // Writes into the inflated title view rather than the base Toolbar title.
        mTitleView.setText(getContext().getText(resId));
    }

    public void setOnBackButtonClickListener(OnClickListener onClickListener) {
        mBackButton.setOnClickListener(onClickListener);
    }

    @Override
    public boolean showOverflowMenu() {
        // A new popup is built on every call, so changes to the builder or listener take effect on
        // the next open. mMenuBuilder must be non-null when this is called directly.
        CustomPopupMenu popupMenu =
                new CustomPopupMenu(getContext(), mMenuBuilder.build(), R.layout.view_mapson_menu_list_item, R.drawable.img_box_with_shadow);
        popupMenu.setMenuItemClickListener(mOnMenuItemClickListener);
        popupMenu.showAsDropDown(mOverflowButton);
        return true;
    }

    public void setOverflowMenu(CustomPopupMenu.Builder menuBuilder) {
        mMenuBuilder = menuBuilder;
        mOverflowButton.setVisibility(menuBuilder != null ? View.VISIBLE : View.GONE);
    }

    public void setOnCustomOnMenuItemClickListener(CustomPopupMenu.OnCustomMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

}
