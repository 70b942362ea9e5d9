/*
 * Spinner whose items are drawn by its own adapter with an optional custom font. The font asset
 * path and the item texts can come from the spinnerFontName and spinnerEntries XML attributes,
 * which are read once in init. They can also be set later through setTypeface and setEntries. The
 * inner adapter reads the spinner's current typeface each time it binds a row, so a new typeface
 * appears only on rows bound after the change.
 */
package com.rallabex.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallabex.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomFontSpinner extends AppCompatSpinner
{
    public CustomFontSpinner(Context context) {
        super(context);
        init(context, null);
    }

    public CustomFontSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Created before the attributes are read because setEntries, called below, fills this
        // adapter.
        mAdapter = new CustomArrayAdapter(context, R.layout.view_property_spinner_item);

        setAdapter(mAdapter);

        // In the layout editor the attributes are not read, so no font asset is loaded and the
        // list stays empty.
        if (attrs != null && !isInEditMode())
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontSpinner);

            String typefaceName = typedArray.getString(R.styleable.CustomFontSpinner_spinnerFontName);

            // Without this attribute mTypeface stays null, and rows keep the layout's own font.
            if (typefaceName != null)
            {
                AssetManager assetManager = getContext().getAssets();
                mTypeface = CustomFontManager.getInstance().getFont(assetManager, typefaceName);
            }

            CharSequence[] entries = typedArray.getTextArray(R.styleable.CustomFontSpinner_spinnerEntries);

            if (entries != null)
            {
                setEntries(entries);
            }

            // Returns the TypedArray for reuse, so it must not be read after this line.
            typedArray.recycle();
        }
    }

    private CustomArrayAdapter mAdapter;
    private Typeface mTypeface;

    public void setTypeface(Typeface tf)
    {
        // No notifyDataSetChanged here, so rows that are already bound keep the old font until
        // they are bound again.
        mTypeface = tf;
    }

    public void setEntries(CharSequence[] entries)
    {
        // clear does not notify; the notifyDataSetChanged inside addEntries covers both steps.
        // entries must not be null, or Arrays.asList throws.
        mAdapter.clear();

        mAdapter.addEntries(entries);
    }

    public CustomArrayAdapter getCustomAdapter()
    {
        return mAdapter;
    }

    /**
     * Stored in the adapter only; nothing applies it to item views.
     */
    public void setTextSize(int complexUnit, int size)
    {
        mAdapter.setTextSize(complexUnit, size);
    }

    public void setTextColor(int textColor)
    {
        // Stored in the adapter only; nothing applies it to item views.
        mAdapter.setTextColor(textColor);
    }

    /**
     * A non-static inner class, so each row reads the enclosing spinner's mTypeface at bind time.
     */
    public class CustomArrayAdapter extends BaseAdapter
    {
        private final Context mContext;
        private final int mResId;
        private final LayoutInflater mInflater;
        private List<CharSequence> mEntries = new ArrayList<>();
        private int mTextColor;
        private int mTextSize;
        private int mComplexUnit;

        public CustomArrayAdapter(Context context, int resource)
        {
            mContext = context;
            mResId = resource;
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            // Serves both the closed spinner and its drop-down, because
            // BaseAdapter.getDropDownView falls back to getView.
            return createViewFromResource(mInflater, position, convertView, parent, mResId);
        }

        @NonNull
        private View createViewFromResource(@NonNull LayoutInflater inflater, int position,
                                            @Nullable View convertView, @NonNull ViewGroup parent, int resource)
        {
            View view;
            final TextView text;

            // Reuses a recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            // The item layout must hold a TextView with id android.R.id.text1; otherwise
            // findViewById returns null and the calls below throw.
            text = view.findViewById(android.R.id.text1);

            // With no typeface the row is left as it is, so a recycled row keeps any font set on
            // it earlier.
            if (mTypeface != null) {
                text.setTypeface(mTypeface);
            }

            text.setText(getItem(position));

            return view;
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Nullable
        @Override
        public CharSequence getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the entries are replaced.
            return position;
        }

        public void addEntries(CharSequence[] entries)
        {
            mEntries.addAll(Arrays.asList(entries));
            notifyDataSetChanged();
        }

        public int findItemPosition(String name)
        {
            // Does a linear, case-insensitive scan, so 'paris' matches 'Paris', and returns -1
            // when nothing matches. Each entry must be a String for the cast to succeed.
            for(int i = 0; i < getCount(); ++i)
            {
                if (getItem(i) != null && ((String)getItem(i)).equalsIgnoreCase(name))
                    return i;
            }

            return -1;
        }

        /**
         * No notifyDataSetChanged here, so a list bound to this adapter is not told until the next
         * addEntries.
         */
        public void clear() {
            mEntries.clear();
        }

        public void setTextColor(int textColor) {
            mTextColor = textColor;
        }

        public void setTextSize(int complexUnit, int textSize) {
            mComplexUnit = complexUnit;
            mTextSize = textSize;
        }
    }
}
