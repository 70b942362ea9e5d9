/*
 * Shows a list of MultiSelectListItem objects in a ListView-style adapter, inflating the given row
 * layout and reusing recycled rows. Each row must contain an ImageView with id
 * android.R.id.checkbox and a TextView with id android.R.id.text1. The checkbox image is visible
 * only for checked items. switchItem flips one item's flag and redraws every row, so the shared
 * item list is the single source the views reflect.
 */
package com.rallabex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MultiSelectListAdapter extends BaseAdapter {

    /**
     * The caller's list is stored as is, so later outside edits need notifyDataSetChanged to show.
     */
    private final List<MultiSelectListItem> mItems;
    private final int mListItemLayoutResId;
    private final LayoutInflater mInflater;

    public MultiSelectListAdapter(Context context, List<MultiSelectListItem> items, int listItemResId) {
        this.mItems = items;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListItemLayoutResId = listItemResId;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MultiSelectListItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item class doesn't override hashCode, so the id follows object identity rather than
        // the text.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewGroup view;
        if (convertView == null) {
            // The row is inflated with the parent for layout params but not attached, since the
            // list view adds it itself.
            view = (ViewGroup) mInflater.inflate(mListItemLayoutResId, viewGroup, false);
        } else {
            view = (ViewGroup) convertView;
        }
        initView(view, position);
        return view;
    }

    private void initView(ViewGroup view, int position) {
        ImageView checkBox = view.findViewById(android.R.id.checkbox);
        // Unchecked items use GONE, so their icon takes no space.
        checkBox.setVisibility(getItem(position).isChecked ? View.VISIBLE : View.GONE);

        TextView textLabel = view.findViewById(android.R.id.text1);
        textLabel.setText(getItem(position).text);
    }

    public void switchItem(int position) {
        getItem(position).switchChecked();
        notifyDataSetChanged();
    }
}
