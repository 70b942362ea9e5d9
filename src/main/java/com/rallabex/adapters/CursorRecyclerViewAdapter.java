/*
 * Binds the rows of an Android Cursor to RecyclerView items, and subclasses supply only the
 * cursor-based bind method. The framework bind moves the shared cursor to the requested row,
 * installs a click handler, and then delegates, so subclasses read the current row directly. A
 * DataSetObserver on the current cursor triggers a full refresh whenever that cursor's data
 * changes or is invalidated. onCursorChanged swaps cursors and moves the observer to the new one.
 * Item ids come from the _id column.
 */
package com.rallabex.adapters;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements OnCursorChangedListener {

    private final OnRecyclerItemClickListener mOnItemClickListener;
    private Cursor mCursor;
    /**
     * Index of the _id column, or -1 while there is no cursor or the column is absent.
     */
    private int mRowIdColumn;
    private DataSetObserver mDataSetObserver;

    public interface OnRecyclerItemClickListener {
        void onItemClicked(int pos, Cursor cursor);
    }

    public CursorRecyclerViewAdapter(Cursor cursor, OnRecyclerItemClickListener onItemClickListener) {
        this.mCursor = cursor;
        this.mOnItemClickListener = onItemClickListener;
        // getColumnIndex gives -1 rather than throwing when the column is missing.
        this.mRowIdColumn = mCursor != null ? mCursor.getColumnIndex("_id") : -1;
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                notifyDataSetChanged();
            }
        };
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    /**
     * Called with the cursor already positioned on the row being bound.
     */
    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(@NonNull final VH viewHolder, int i) {
        // Fails fast when the position lies outside the cursor's rows, for example after the
        // cursor shrank without a refresh.
        if (!mCursor.moveToPosition(i)) {
            throw new IllegalStateException("couldn't move cursor to position " + i);
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // Other binds move the shared cursor, so it is repositioned at click time
                    // using the holder's current position, not the bind-time index.
                    mCursor.moveToPosition(viewHolder.getAdapterPosition());
                    mOnItemClickListener.onItemClicked(viewHolder.getAdapterPosition(), mCursor);
                }
            }
        });
        onBindViewHolder(viewHolder, mCursor);
    }

    @Override
    public long getItemId(int i) {
        // Returns 0 when there is no cursor or the position is out of range.
        if (mCursor == null || !mCursor.moveToPosition(i)) {
            return 0;
        }

        return mCursor.getLong(mRowIdColumn);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public void onCursorChanged(Cursor cursor) {
        // Passing the same cursor again changes nothing and causes no refresh.
        if (cursor != mCursor) {
            if (mCursor != null && mDataSetObserver != null) {
                // Detaching the observer stops the old cursor from refreshing this adapter; the
                // old cursor is not closed here.
                mCursor.unregisterDataSetObserver(mDataSetObserver);
            }
            mCursor = cursor;
            if (mCursor != null) {
                if (mDataSetObserver != null) {
                    mCursor.registerDataSetObserver(mDataSetObserver);
                }
                // Unlike the constructor, this throws IllegalArgumentException when the new cursor
                // has no _id column.
                mRowIdColumn = mCursor.getColumnIndexOrThrow("_id");
                notifyDataSetChanged();
            } else {
                mRowIdColumn = -1;
                notifyDataSetChanged();
            }
        }
    }
}
