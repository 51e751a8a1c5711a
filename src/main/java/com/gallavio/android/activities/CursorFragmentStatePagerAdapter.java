/*
 * Adapts a Cursor to a ViewPager of fragments, one page per row. Before each page is built, the
 * cursor is moved to that row and the subclass's getItem(Context, Cursor) creates the fragment, so
 * fragments should read their row during that call. Pages returned by instantiateItem are tracked
 * by position until destroyItem, which lets getItemPosition and getFragment find live fragments. A
 * null cursor gives an adapter with no pages.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gallavio.util.Log;

public abstract class CursorFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG_LOG = CursorFragmentStatePagerAdapter.class.getSimpleName();

    /**
     * True exactly when a cursor was supplied; it gates getCount, getItem and instantiateItem.
     */
    protected boolean mDataValid;

    protected Cursor mCursor;
    protected int mRowIDColumn;
    protected Context mContext;

    /**
     * Maps each page position to the object instantiateItem returned; destroyItem removes the
     * entry.
     */
    private SparseArray<Object> mPageReferences;

    public CursorFragmentStatePagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        if (cursor != null) {
            Log.debug(TAG_LOG, "created "+this.getClass().getSimpleName()+
                    " with cursor at position "+cursor.getPosition()+"/"+cursor.getCount());
        } else {
            Log.debug(TAG_LOG, "created "+this.getClass().getSimpleName()+" without cursor");
        }
        init(context, cursor);
    }

    void init(Context context, Cursor c) {
        boolean cursorPresent = c != null;
        mCursor = c;
        mDataValid = cursorPresent;
        mContext = context;
        mRowIDColumn = findRowIdColumn(c);
        // The capacity is sized from the row count at this moment; the array still grows if more
        // pages are added.
        mPageReferences = new SparseArray<>(getCount());
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Try to find relevant page in list of instantiated pages
     *
     * @param object the object to be searched
     * @return the index of the object
     */
    @Override
    public int getItemPosition(Object object) {
        int index = mPageReferences.indexOfValue(object);
        // indexOfValue compares by identity; for an untracked object its negative result is
        // returned unchanged instead of a position.
        return index >= 0 ? mPageReferences.keyAt(index) : index;
    }

    private int findRowIdColumn(Cursor cursor) {

        int tempID = -1;

        try {
            // With no cursor the index stays -1; otherwise the "_id" column is preferred, and "id"
            // is tried when that column is absent.
            tempID = cursor == null ? -1 : cursor.getColumnIndexOrThrow("_id");
        } catch (Exception e) {
            tempID = cursor.getColumnIndexOrThrow("id");
        }

        return tempID;
    }

    @Override
    public Fragment getItem(int position) {
        if (mDataValid) {
            // hack for right swiping of last element
            int positionOfElement
                    = position >= mCursor.getCount() ?
                    (mCursor.getCount() - 1) :
                    position;
            mCursor.moveToPosition(positionOfElement);
            return getItem(mContext, mCursor);
        } else {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The reference is removed before super is called, so no stale entry survives, even when
        // super throws the IllegalStateException that is swallowed here.
        mPageReferences.remove(position);
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            // Ignored
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The cursor is positioned before super.instantiateItem, which calls getItem when no saved
        // fragment exists for this position.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        Object obj = super.instantiateItem(container, position);
        mPageReferences.put(position, obj);
        return obj;
    }

    /**
     * Creates an {@link Fragment} for the current cursor position. This will be
     * wrapped into a {@link FragmentStatePagerAdapter} for the viewpager.
     */
    public abstract Fragment getItem(Context context, Cursor cursor);

    @Override
    public int getCount() {
        return mDataValid ? mCursor.getCount() : 0;
    }

    public Fragment getFragment(int position){
        // Returns the live page when it is tracked; otherwise getItem builds a new fragment that
        // is neither tracked nor attached to the pager.
        Fragment fragment = (Fragment) mPageReferences.get(position);

        if(fragment == null){
            fragment = getItem(position);
        }

        return fragment;
    }
    
}
