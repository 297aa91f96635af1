/*
 * Shows a full-screen tutorial overlay as soon as it is constructed. Taps on its try-it and
 * not-now buttons are forwarded to a TutorialListener.
 */
package com.teltario.livebeautywidget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.teltario.selfiemaster.R;

public class TutorialView implements View.OnClickListener {
    private View view;
    private WindowManager windowManager;
    private TutorialListener listener;

    public TutorialView(Context context) {
        Context themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
        view = LayoutInflater.from(themedContext).inflate(R.layout.tutorial_view, null);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setupViews();
    }

    /**
     * The not-now button is shown and wired only above N_MR1, which means from Android O on. On
     * older releases it is INVISIBLE and only try-it responds.
     */
    private void setupViews() {
        WindowManager.LayoutParams layoutParams = createLayoutParams();
        windowManager.addView(view, layoutParams);
        view.findViewById(R.id.tryit_btn).setOnClickListener(this);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            view.findViewById(R.id.notnow_btn).setOnClickListener(this);
            view.findViewById(R.id.notnow_btn).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.notnow_btn).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A full-screen overlay. Before O, TYPE_SYSTEM_ALERT replaces TYPE_APPLICATION_OVERLAY, and
     * FLAG_NOT_FOCUSABLE keeps key events going to other windows.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        int valueOverlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            valueOverlay = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                valueOverlay,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        return layoutParams;
    }

    /**
     * Takes the view off screen. The instance has no method that adds it again.
     */
    public void remove() {
        windowManager.removeView(view);
    }

    public void setListener(TutorialListener listener) {
        this.listener = listener;
    }

    /**
     * Clicks that arrive before setListener are dropped. Ids other than the two buttons do
     * nothing.
     */
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.notnow_btn:
                    listener.onNotNow();
                    break;
                case R.id.tryit_btn:
                    listener.onTryIt();
                    break;
            }
        }
    }

    interface TutorialListener {
        void onTryIt();

        void onNotNow();
    }
}
