/*
 * Detects horizontal swipes on a view by comparing the touch x position at press and release, then
 * calls onSwipeRight or onSwipeLeft, which subclasses override.
 */
package com.teltario.filter;

import android.view.MotionEvent;
import android.view.View;

class SwipeListener implements View.OnTouchListener {
    private float startX;

    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        float x = event.getX( );
        int action = event.getActionMasked( );
        switch( action ) {

            case MotionEvent.ACTION_DOWN:
                startX = x;
                break;
            case MotionEvent.ACTION_UP:
                float offsetX = x - startX;
                // Release must be more than 50 px from the press: down at 100 and up at 180 gives
                // 80, a right swipe.
                if( offsetX > 50 ) {
                    onSwipeRight( );
                } else if( offsetX < -50 ) {
                    onSwipeLeft( );
                }
            default:
                break;
        }
        return true;
    }
}
