/*
 * Makes a view blink by flipping it between visible and invisible on a fixed period. The flips run
 * through a Handler bound to the activity's main looper, so each one happens on the UI thread;
 * start begins the cycle and stop ends it.
 */
package com.teltario.selfiemaster.component;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

public class BlinkController {
    private Handler handler;
    private View targetView;
    private int intervalMs;
    /**
     * Flips visibility once and then reposts itself, so a single post keeps the cycle going until
     * its callbacks are removed.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            int visible = targetView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
            targetView.setVisibility(visible);
            handler.postDelayed(this, intervalMs);
        }
    };

    public BlinkController(Activity activity, View targetView) {
        // Uses a default period of one second.
        this(activity, targetView, 1000);
    }

    public BlinkController(Activity activity, View view, int intervalMs) {
        this.targetView = view;
        this.intervalMs = intervalMs;
        this.handler = new Handler(activity.getMainLooper());
    }

    public void start() {
        handler.post(blinkRunnable);
    }

    public void stop() {
        // removeCallbacks drops the pending flip, and the view is then left hidden whichever phase
        // it was in.
        handler.removeCallbacks(blinkRunnable);
        targetView.setVisibility(View.INVISIBLE);
    }
}
