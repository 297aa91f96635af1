package com.teltario.mediaviewer.a;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.teltario.mediaviewer.d.MediaCursorWrapper;

/**
 * One page per cursor row. Subclasses build the page's fragment from the row the cursor is moved
 * to. Every page is rebuilt after a cursor swap.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    protected Context mContext;
    private MediaCursorWrapper mCursor;
    /**
     * The fragments currently instantiated, by position.
     */
    private final SparseArray<Fragment> mItems = new SparseArray<Fragment>();

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager, MediaCursorWrapper cursor) {
        super(fragmentManager);
        this.mContext = context;
        this.mCursor = cursor;
    }

    public abstract Fragment getItem(Context context, MediaCursorWrapper cursor, int position);

    @Override
    public Fragment getItem(int position) {
        this.mCursor.moveToPosition(position);
        return getItem(this.mContext, this.mCursor, position);
    }

    @Override
    public int getCount() {
        return this.mCursor == null ? 0 : this.mCursor.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        this.mItems.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        this.mItems.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns the old cursor for the caller to close, or null when it is the same cursor.
     */
    public MediaCursorWrapper swapCursor(MediaCursorWrapper cursor) {
        if (cursor == this.mCursor) {
            return null;
        }
        MediaCursorWrapper old = this.mCursor;
        this.mCursor = cursor;
        notifyDataSetChanged();
        return old;
    }

    /**
     * The position of an instantiated page, or -1.
     */
    public int indexOfFragment(Fragment fragment) {
        int index = this.mItems.indexOfValue(fragment);
        return index < 0 ? -1 : this.mItems.keyAt(index);
    }
}
