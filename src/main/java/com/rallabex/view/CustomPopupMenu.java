/*
 * Drop-down menu built on a PopupWindow that holds a ListView of icon-and-text rows. Items are
 * CustomMenuItem pairs of resource ids, collected with Builder or createMenuItem and passed to the
 * constructor. The constructor sizes and styles the window and binds the list through the inner
 * adapter. A row click reports its position and text resource id to the registered listener and
 * then dismisses the popup. showAsDropDown opens the popup and dismiss closes it.
 */
package com.rallabex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rallabex.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomPopupMenu {

   /**
    * Both fields are resource ids; an icon of -1 leaves the row's image unset.
    */
   public static class CustomMenuItem {
        public int icon;
        public int text;

        public CustomMenuItem(int icon, int textLabel) {
            this.icon = icon;
            this.text = textLabel;
        }
    }

    public static class Builder
    {
        /**
         * build returns this same list, so later add calls still change a list that build has
         * already handed out.
         */
        List<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        public Builder add(int iconResId, int itemTextResId)
        {
            menuItems.add(createMenuItem(iconResId, itemTextResId));
            return this;
        }

        public List<CustomMenuItem> build()
        {
            return menuItems;
        }
    }

    /**
     * A non-static inner class, so it can be created only through a CustomPopupMenu instance, as
     * the constructor does.
     */
    public class CustomPopupMenuListAdapter extends BaseAdapter {
        private final List<CustomMenuItem> mMenuItems;
        private final int mMenuItemLayoutResId;
        private final LayoutInflater mInflater;

       public CustomPopupMenuListAdapter(Context context,
                                          List<CustomMenuItem> menuItems,
                                          int menuItemLayoutResId) {
            mMenuItems = menuItems;
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mMenuItemLayoutResId = menuItemLayoutResId;
        }

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public CustomMenuItem getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the item's text resource id, which the click listener receives, so two
            // items with the same label share an id.
            return getItem(position).text;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            LinearLayout view;
            if (convertView == null) {
                // Inflated with no parent, so the root's layout_ parameters are not applied. The
                // root must be a LinearLayout, or the cast throws.
                view = (LinearLayout) mInflater.inflate(mMenuItemLayoutResId, null);
            } else {
                view = (LinearLayout) convertView;
            }
            initView(view, position);

            return view;
        }

        private void initView(LinearLayout view, int position) {

            ImageView iconView = view.findViewById(android.R.id.icon1);

            // With -1 the ImageView is not touched, so it keeps the image from the layout or from
            // an earlier row this view showed.
            if (getItem(position).icon != -1) {
                iconView.setImageResource(getItem(position).icon);
            }

            TextView menuTextLabel = view.findViewById(android.R.id.text1);
            // text is a string resource id, so setText(int) looks the label up in resources.
            menuTextLabel.setText(getItem(position).text);
        }

    }

    public static CustomMenuItem createMenuItem(int icon, int textLabel) {
        return new CustomMenuItem(icon, textLabel);
    }

    public interface OnCustomMenuItemClickListener {
        void onItemClick(int index, long id);
    }

    private final PopupWindow mPopupWindow;

    private OnCustomMenuItemClickListener mItemClickListener;

    public CustomPopupMenu(Context context,
                           List<CustomMenuItem> menuItems,
                           int menuItemLayoutResId, int backgroundResId) {

        mPopupWindow = new PopupWindow(context);


        // Uses a fixed width of 215 dp, for example 430 px at density 2.0.
        float width = DisplayUtils.convertFromDPToPixels(context, 215);

        mPopupWindow.setWidth((int)width);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, together with the background drawable, lets a tap
        // outside the popup or the back key close it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setBackgroundDrawable(
                context.getResources().getDrawable(backgroundResId));

        ListView listView = new ListView(context);
        listView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        ListAdapter adapter = new CustomPopupMenuListAdapter(context, menuItems, menuItemLayoutResId);

        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        // The divider height is in pixels, not dp.
        listView.setDividerHeight(3);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setMenuItemClickListener must be called before the first click, or this call
                // throws NullPointerException. The popup closes only after the listener returns.
                mItemClickListener.onItemClick(position, id);
                mPopupWindow.dismiss();
            }
        });

        listView.setAdapter(adapter);

        mPopupWindow.setContentView(listView);
    }

    public void showAsDropDown(View anchor) {
        mPopupWindow.showAsDropDown(anchor);
    }

    public void setMenuItemClickListener(OnCustomMenuItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
