/*
 * Shows a small draggable floating button in its own overlay window. A second, full-screen
 * remove-zone overlay appears while the button is dragged. touchListener serves both the button
 * and its container. A press pauses the TimeoutTimer and restores the button, a drag moves the
 * window through dragHelper, and a release counts as a click, reports a drop on the remove zone,
 * or snaps the button to the side before restarting the timer. Timer stages and outside touches
 * post messages to handler, which dims or half-hides the button. The listener is used without a
 * null check, so setListener must run before any click or drop.
 */
package com.teltario.livebeautywidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;

public class FloatingWidget implements View.OnClickListener {
    private static final String TAG = "FloatingWidget";

    private WindowManager windowManager;
    private View widgetView;
    private View removeZoneView;
    private ImageButton widgetButton;
    private Context themedContext;
    private WindowController dragHelper;
    /**
     * Set to true once the vibration for the current entry into the remove zone has fired. It is
     * cleared on leaving the zone and on release, so each entry vibrates once.
     */
    private boolean vibrated = false;
    private Vibrator vibrator;
    private ImageView removeIcon;
    private ImageView removeTrigger;
    private FloatingWidgetListener listener;
    private TimeoutTimer timer;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    dragHelper.snapToSide();
                    break;
                case 1:
                    setWidgetAlpha(0.5f);
                    break;
                case 2:
                    dragHelper.setHalfHidden(true);
                    break;
                default:
                    break;
            }
        }
    };

    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        // The press start in wall-clock milliseconds. It is set on ACTION_DOWN and used on
        // ACTION_UP to tell a tap from a drag.
        private long pressTime;
        private long pressDuration;

        public boolean onTouch(View v, MotionEvent event) {
            Log.v(TAG, "onTouch: " + v.getId() + ", action: " + event.getAction());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN must return true so that the MOVE and UP events of the same
                    // gesture keep reaching this listener.
                    pressTime = System.currentTimeMillis();
                    dragHelper.setTouchPosition(event.getRawX(), event.getRawY());
                    setWidgetAlpha(1.0f);
                    dragHelper.setHalfHidden(false);
                    timer.stop();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release within 200 ms of the press counts as a tap. A view with an id gets
                    // performClick, which reaches onClick; the id-less container instead returns
                    // false and skips the rest. Example: a 150 ms press on widget_btn clicks it,
                    // then still goes on to the remove-zone check and the snap.
                    pressDuration = System.currentTimeMillis() - pressTime;

                    if (v.isClickable()) {
                        v.setPressed(false);
                    }

                    if (pressDuration < 200) {
                        if (v.getId() == View.NO_ID) {
                            return false;
                        }
                        v.performClick();
                    }

                    // Only a release of widget_btn over the remove zone reports onExitAreaClick;
                    // every other release posts a snap. The zone check runs before the zone is
                    // hidden below.
                    if (v.getId() == R.id.widget_btn && isOverRemoveZone()) {
                        listener.onExitAreaClick();
                    } else {
                        postSnapMessage();
                    }

                    vibrated = false;
                    removeZoneView.setVisibility(View.GONE);
                    // Restarting resets the count, so the dim happens about 0.5 s and the
                    // half-hide about 5 s after the last release.
                    timer.start();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    Log.v(TAG, "Motion ACTION_MOVE X: " + event.getRawX()
                            + ", ACTION_MOVE Y: " + event.getRawY());
                    if (v.getId() == R.id.widget_btn) {
                        // Show remove zone if the widget has been moved significantly
                        // from the press location.
                        if (removeZoneView.getVisibility() == View.GONE
                                && ((int) Math.abs(dragHelper.getTouchX() - event.getRawX()) > 10
                                        || (int) Math.abs(dragHelper.getTouchY() - event.getRawY()) > 10)) {
                            removeZoneView.setVisibility(View.VISIBLE);
                        }

                        // Swap the remove icons when the widget enters or leaves the remove zone.
                        if (isOverRemoveZone()) {
                            removeIcon.setVisibility(View.INVISIBLE);
                            removeTrigger.setVisibility(View.VISIBLE);
                            // Vibrate when widget enters the remove zone.
                            if (!vibrated) {
                                vibrator.vibrate(100);
                                vibrated = true;
                            }
                        } else {
                            removeIcon.setVisibility(View.VISIBLE);
                            removeTrigger.setVisibility(View.INVISIBLE);
                            vibrated = false;
                        }
                    }

                    // A move is ignored while it stays within 10 px on both axes of the touch
                    // position that ACTION_DOWN recorded, so small jitter during a tap leaves the
                    // window in place. The int cast truncates, so a 10.9 px move counts as 10 and
                    // is ignored. A move of 8 px right and 12 px down is accepted because the y
                    // difference exceeds 10.
                    if ((int) Math.abs(dragHelper.getTouchX() - event.getRawX()) > 10
                            || (int) Math.abs(dragHelper.getTouchY() - event.getRawY()) > 10) {
                        dragHelper.moveTo(event.getRawX(), event.getRawY());
                    }

                    return true;

                // Touch outside the widget: stop the timer, then dim and half-hide the widget.
                case MotionEvent.ACTION_OUTSIDE:
                    timer.stop();
                    // Both messages are sent without delay, so the dim and the half-hide happen at
                    // once instead of waiting for the timer stages. Returning false leaves the
                    // outside event unconsumed.
                    Message message1 = handler.obtainMessage(1);
                    handler.sendMessage(message1);
                    Message message2 = handler.obtainMessage(2);
                    handler.sendMessage(message2);
                    return false;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Forwards stages 1 and 2 as messages 1 and 2, so an idle button dims after about 0.5 s and
     * half-hides after about 5 s. The handler makes the view changes.
     */
    public TimeoutTimer.TimeoutListener timeoutListener = new TimeoutTimer.TimeoutListener() {
        public void onTimeout(int index) {
            if (index == 1) {
                Message message = handler.obtainMessage(1);
                handler.sendMessage(message);
            } else if (index == 2) {
                Message message = handler.obtainMessage(2);
                handler.sendMessage(message);
            } else {
                Log.e(TAG, "timeout error index: " + index);
            }
        }
    };

    public FloatingWidget(Context context) {
        themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
        widgetView = LayoutInflater.from(themedContext).inflate(R.layout.widget_button, null);
        removeZoneView =
                LayoutInflater.from(themedContext)
                        .inflate(R.layout.asusres_floating_button_remove_layout, null);
        removeIcon = (ImageView)
                removeZoneView.findViewById(R.id.asusres_floating_btn_remove);
        removeTrigger = (ImageView)
                removeZoneView.findViewById(R.id.asusres_floating_btn_remove_trigger);
        removeTrigger.setVisibility(View.INVISIBLE);
        // Add widget to windows.
        WindowManager.LayoutParams layoutParams = createWidgetLayoutParams();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(widgetView, layoutParams);
        // dragHelper gets the same layoutParams object that was used to add widgetView.
        dragHelper = new WindowController(context, new View[]{widgetView}, layoutParams);
        AnalyticsUtils.sendEvent("FloatingButton", "LiveStream", "FloatingButtonWorking");
        // The remove zone is added after the button and is hidden with GONE further down, so it
        // shows only once a drag begins.
        windowManager.addView(removeZoneView, createRemoveZoneLayoutParams());
        widgetView.setOnTouchListener(touchListener);
        widgetButton = (ImageButton) widgetView.findViewById(R.id.widget_btn);
        widgetButton.setOnTouchListener(touchListener);
        widgetButton.setOnClickListener(this);
        dragHelper.setView(widgetButton);
        vibrator = (Vibrator) themedContext.getSystemService(Context.VIBRATOR_SERVICE);
        removeZoneView.setVisibility(View.GONE);
        widgetView.setVisibility(View.VISIBLE);
        // restorePosition runs before the first snap message is posted. The queued snap therefore
        // starts from the restored position.
        dragHelper.restorePosition();
        postSnapMessage();

        // Only a stored level of 0 swaps in the off icon. Any other level keeps the icon from the
        // layout.
        if (WidgetUtility.getBeautyLiveLevel(themedContext) == 0) {
            widgetButton.setImageResource(R.drawable.asus_live_floating_button_off);
        }

        // Start timer
        timer = new TimeoutTimer(500 /* tickMs */, 5000 /* durationMs */, timeoutListener);
        timer.start();
    }

    private void setWidgetAlpha(float alpha) {
        widgetButton.setAlpha(alpha);
    }

    /**
     * Adds half the measured size to the view's top-left corner on screen. Example: a 120x120 view
     * at (900, 400) gives (960, 460). Before the view is measured its sizes are 0, and the corner
     * itself is returned.
     */
    private int[] getCenterOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        location[0] += view.getMeasuredWidth() / 2;
        location[1] += view.getMeasuredHeight() / 2;
        return location;
    }

    /**
     * Wrap-content and not focusable, so key events go to other windows. FLAG_WATCH_OUTSIDE_TOUCH
     * lets touchListener receive ACTION_OUTSIDE for taps elsewhere on screen. Before O,
     * TYPE_SYSTEM_ALERT replaces TYPE_APPLICATION_OVERLAY.
     */
    private WindowManager.LayoutParams createWidgetLayoutParams() {
        int valueOverlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            valueOverlay = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                valueOverlay,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        return layoutParams;
    }

    /**
     * Full-screen and not focusable. The window stays added, and its view's visibility decides
     * whether the remove icons show. It is built as WindowManager.LayoutParams, which addView
     * accepts through the ViewGroup.LayoutParams type.
     */
    private ViewGroup.LayoutParams createRemoveZoneLayoutParams() {
        int valueOverlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            valueOverlay = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                valueOverlay,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        return lp;
    }

    private void postSnapMessage() {
        // The snap is queued on handler instead of running snapToSide immediately.
        Message message = handler.obtainMessage(0);
        handler.sendMessage(message);
    }

    /**
     * The widget counts as over the zone when its center lies strictly inside a square around the
     * remove icon's center, extending asusres_floating_button_remove_zone pixels each way.
     * Example: with the icon center at (540, 1800) and a 100 px dimension, centers with x from 441
     * to 639 and y from 1701 to 1899 match.
     */
    private boolean isOverRemoveZone() {
        int iconCenter[] = getCenterOnScreen(removeIcon);
        int widgetCenter[] = getCenterOnScreen(widgetView);
        int dimen = themedContext.getResources().getDimensionPixelSize(
                R.dimen.asusres_floating_button_remove_zone);

        if (widgetCenter[0] > (iconCenter[0] - dimen) && widgetCenter[0] < (iconCenter[0] + dimen)
                && widgetCenter[1] < (iconCenter[1] + dimen) && widgetCenter[1] > (iconCenter[1] - dimen)) {
            return true;
        }
        return false;
    }

    public void destroy() {
        windowManager.removeView(widgetView);
        windowManager.removeView(removeZoneView);
        timer.stop();
    }

    public void setListener(FloatingWidgetListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards clicks on the widget button and the exit area to the listener.
     */
    public void onClick(View v) {
        Log.v(TAG, "onClick: " + v.getId());
        if (v.getId() == R.id.widget_btn) {
            listener.onWidgetClick();
        } else if (v.getId() == R.id.exit_area) {
            listener.onExitAreaClick();
        }
    }

    /**
     * onExitAreaClick is reported for a click on exit_area and also for a release of widget_btn
     * over the remove zone.
     */
    public interface FloatingWidgetListener {
        void onWidgetClick();

        void onExitAreaClick();
    }
}
