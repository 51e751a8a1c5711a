package com.gallavio.android.activities.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

import com.gallavio.util.Log;

/**
 * Base adapter backed by a cursor.
 * It provides to the adapters the basic methods and properties of the
 * CursorAdapter class that the Recyclerview.Adapter class does not have
 *
 * @param <VH> the {@link RecyclerView.ViewHolder}
 */
public abstract class CursorRVAdapter<VH extends RecyclerView.ViewHolder>
        extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter<VH> {

    /**
     * The cursor must have the item id in column 0 and the media type in column 1.
     */
    private static final int ITEM_ID_COLUMN_NUMBER = 0;
    private static final int ITEM_MEDIA_TYPE_COLUMN_NUMBER = 1;
    private static final String TAG_LOG = CursorRVAdapter.class.getSimpleName();

    protected boolean mDataValid;

    protected Cursor mCursor;
    private final DataSetObserver mDataSetObserver;

    public CursorRVAdapter(Cursor cursor) {
        mCursor = cursor;
        // With no cursor the adapter starts invalid, so getItemCount returns 0.
        mDataValid = (cursor != null);
        mDataSetObserver = new CursorDataSetObserver();

        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
        // Stable ids rely on getItemId returning the column 0 value, which must be unique and
        // unchanging per row.
        setHasStableIds(true);
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return isCursorOperable() ? mCursor.getCount() : 0;
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     *
     * @param cursor the new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        // Passing the current cursor again leaves it open. Only a different, replaced cursor is
        // closed.
        if (old != null && !old.equals(cursor)) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance as the previously set
     * Cursor, that same Cursor is returned.
     */
    private Cursor swapCursor(Cursor newCursor) {
        if (newCursor == null && mCursor == null) {
           return null;
        }
        // The same instance leaves the observer registration unchanged and sends no change
        // notification.
        if (newCursor != null && newCursor.equals(mCursor)) {
            return mCursor;
        }
        Cursor oldCursor = mCursor;
        // Unregister first so changes to the old cursor no longer refresh this adapter.
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    protected Long getItemId(Cursor cursor) {
        return cursor.getLong(ITEM_ID_COLUMN_NUMBER);
    }

    protected String getItemType(Cursor cursor) {
        // Returns null if the type column cannot be read.
        String itemType = null;
        try {
            itemType = cursor.getString(ITEM_MEDIA_TYPE_COLUMN_NUMBER);
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Failed to read item type", ex);
        }
        return itemType;
    }

    @Override
    public long getItemId(int position) {
        // Throws rather than returning an id when the cursor is unusable or the position is out of
        // range. On success this also moves the shared cursor to the position.
        if (!isCursorOperable() || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        long id;
        try {
            id = mCursor.getLong(ITEM_ID_COLUMN_NUMBER);
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Failed to read item id", ex);
            // If the id column cannot be read, the parent's id for the position is used instead.
            id = super.getItemId(position);
        }
        return id;

    }

    /**
     * A closed cursor counts as unusable even while mDataValid is still true.
     */
    protected boolean isCursorOperable() {
        return mDataValid && (mCursor != null)
                && !mCursor.isClosed();
    }

    /**
     * Follows the cursor's own notifications: invalidation makes the item count drop to 0 until
     * the next change.
     */
    private class CursorDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
