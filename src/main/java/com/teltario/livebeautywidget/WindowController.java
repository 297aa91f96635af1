/*
 * Positions a group of overlay views that share one WindowManager.LayoutParams. moveTo turns touch
 * coordinates into offsets from the screen centre. snapToSide pins the x offset to the left or
 * right edge and saves the side and relative y as "side fraction" in preferences, and
 * restorePosition reads that back into the params. setHalfHidden works on a separate view given to
 * setView, which must be called first, and pushes it half off-screen with a negative margin.
 */
package com.teltario.livebeautywidget;

import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class WindowController {
    private Context context;
    /**
     * All views share layoutParams; a view without a window token is not attached and is skipped
     * on update.
     */
    private View[] views;

    private WindowManager windowManager;
    private Display display;
    private WindowManager.LayoutParams layoutParams;
    private View mView;

    private float touchX;
    private float touchY;

    // 200 = aligned to the left side, 201 = aligned to the right side
    public int widgetSide;

    /**
     * layoutParams is not copied but changed in place, so the caller's object tracks every move;
     * the side starts as left (200).
     */
    public WindowController(Context context, View[] views, WindowManager.LayoutParams layoutParams) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        this.views = views;
        this.layoutParams = layoutParams;

        widgetSide = 200;
    }

    public float getTouchX() {
        return touchX;
    }

    public void setTouchPosition(float x, float y) {
        touchX = x;
        touchY = y;
    }

    public void setView(View mView) {
        this.mView = mView;
    }

    /**
     * Acts only when the view's params carry margins. For example, a width of 120 gives a margin
     * of -60 on the widget's side. The result is only meaningful for a fixed pixel width, and
     * unhiding clears both margins.
     */
    public void setHalfHidden(boolean halfHidden) {
        if (mView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
            if (halfHidden) {
                if (widgetSide == 200) {
                    layoutParams.leftMargin = - layoutParams.width / 2;
                } else {
                    layoutParams.rightMargin = - layoutParams.width / 2;
                }
            } else {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }
            mView.requestLayout();
        }
    }

    public float getTouchY() {
        return touchY;
    }

    /**
     * Offsets are taken from the screen centre with integer halving. On a 1080x1920 screen, a
     * touch at (100, 300) gives x = 100 - 540 = -440 and y = 300 - 960 = -660.
     */
    public void moveTo(float x, float y) {
        touchX = x;
        touchY = y;
        Point size = new Point();
        display.getSize(size);
        layoutParams.x = (int) (x - size.x / 2);
        layoutParams.y = (int) (y - size.y / 2);
        for (View v: views) {
            if (v.getWindowToken() != null) {
                windowManager.updateViewLayout(v, layoutParams);
            }
        }
    }

    /**
     * Rebuilds the params from the saved "side top" string. For example, "201 -0.25" on a
     * 1920-high screen gives x = width/2 and y = -480. Without a saved value, the current side and
     * a top of -1/3 are used.
     */
    public void restorePosition() {
        Point size = new Point();
        display.getSize(size);

        String pos = PreferenceManager.getDefaultSharedPreferences(context).getString("widget_position", null);
        float top = -1.0f/3;
        if (pos!= null) {
            String[] str = pos.split(" ");

            // A missing second token throws on str[1] and is caught below, so each part falls back
            // on its own.
            try {
                widgetSide = Integer.parseInt(str[0]);
            } catch (Exception e) {
                Log.e("WindowController", "Failed to parse last widget, reset to left side.");
                widgetSide = 200;
            }

            try {
                top = Float.parseFloat(str[1]);
            } catch (Exception e) {
                Log.e("WindowController", "Failed to parse last widget yposition, reset to 5/6 top.");
                top = -1.0f/3;
            }

            // Keeps the stored fraction within half a screen of the centre either way.
            if (top > 1.0/2 || top < -1.0/2) {
                top = -1.0f/3; //could not be too high or too low, reset to 5/6 top
            }
        }

        if (widgetSide == 200) {
            layoutParams.x = -size.x/2;
        } else {
            layoutParams.x = size.x/2;
        }
        layoutParams.y = (int) (top * size.y);
    }

    /**
     * Positive x snaps right (201); zero or negative snaps left (200). The y offset is then saved
     * as a fraction of the height, for example y = -640 on 1920 stores about "-0.333".
     */
    public void snapToSide() {
        Point size = new Point();
        display.getSize(size);

        if (layoutParams.x > 0) { // larger than half screen left
            layoutParams.x = size.x / 2;
            widgetSide = 201;
        } else {
            layoutParams.x = -size.x / 2;
            widgetSide = 200;
        }

        for (View v: views) {
            if (v.getWindowToken() != null) {
                windowManager.updateViewLayout(v, layoutParams);
            }
        }

        // The float cast avoids integer division, which would store 0 for any offset smaller than
        // the screen height.
        String to = Integer.toString(widgetSide) + " " + Float.toString((float)layoutParams.y / size.y);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("widget_position", to).commit();
    }
}
