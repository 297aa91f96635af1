/*
 * Pairs a view with the WindowManager that holds it, so that remove() can take it off screen
 * later. It never adds the view itself.
 */
package com.teltario.livebeautywidget;

import android.view.View;
import android.view.WindowManager;

public class OverlayView {
    private View view;
    private WindowManager windowManager;

    public OverlayView(WindowManager windowManager, View view) {
        this.windowManager = windowManager;
        this.view = view;
    }

    public void remove() {
        windowManager.removeView(view);
    }
}
