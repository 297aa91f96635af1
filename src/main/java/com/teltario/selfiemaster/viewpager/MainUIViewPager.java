package com.teltario.selfiemaster.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.HashMap;

/**
 * The Beauty Live pager. Pages form a tree given as page index to parent index (-1 for the root);
 * the back key on a page with a parent goes to that parent.
 */
public class MainUIViewPager extends ViewPager {

    private HashMap<Integer, Integer> pageTree = new HashMap<>();
    private int scrollState = SCROLL_STATE_IDLE;

    public MainUIViewPager(Context context) {
        this(context, null);
    }

    public MainUIViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    public void setPageTreeStructMap(HashMap<Integer, Integer> map) {
        pageTree = map;
    }

    /**
     * True while the pages are being dragged or settling.
     */
    public boolean isScrolled() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Integer parent = pageTree.get(getCurrentItem());
            if (parent != null && parent >= 0) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    setCurrentItem(parent);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
