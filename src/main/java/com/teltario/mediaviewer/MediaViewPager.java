package com.teltario.mediaviewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * The viewer's pager. A pinch on a zoomable page can hand the pager a pointer index it no longer
 * tracks; that event is dropped instead of crashing the viewer.
 */
public class MediaViewPager extends ViewPager {

    public MediaViewPager(Context context) {
        super(context);
    }

    public MediaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w("MediaViewer", "MediaViewPager, onInterceptTouchEvent: " + e.getMessage());
            return false;
        }
    }
}
