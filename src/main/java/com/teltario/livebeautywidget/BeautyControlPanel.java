/*
 * Shows a full-screen overlay panel for the live beauty effect, with an intensity bar, a torch
 * toggle, a settings button and, when CameraConfigManager.isBeautyAvailable() is true, a mirror
 * toggle on an alternate layout. The constructor inflates the layout, adds it to the
 * WindowManager, wires the listeners and starts a TimeoutTimer. Each control writes its change
 * through WidgetUtility and then restarts that timer. The PanelDismissListener is called when the
 * timer reaches its second stage, when the back key is released or when a view with no id is
 * touched. The window stays on screen until dismiss() is called.
 */
package com.teltario.livebeautywidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.DeviceInfo;
import com.teltario.selfiemaster.beautylive.ScreenUtils;
import com.teltario.selfiemaster.camera.config.CameraConfigManager;
import com.teltario.selfiemaster.settings.BeautyLiveSettingsActivity;
import com.teltario.selfiemaster.view.BeautyIntensityBar;

public class BeautyControlPanel {
    private static final String TAG = "BeautyControlPanel";
    private WindowManager windowManager;
    private Context themedContext;
    private View panelView;
    private TimeoutTimer timer;
    private PanelDismissListener dismissListener;
    private ImageView torchButton;
    /**
     * Set once from CameraConfigManager.isBeautyAvailable(). It picks the layout and the icon
     * pair, and decides whether the notch inset and the mirror button are handled.
     */
    private boolean isZenPhone;
    /**
     * Drawable ids for the torch button, chosen in the constructor so they match the layout that
     * was inflated.
     */
    private int flashOnIcon;
    private int flashOffIcon;

    public BeautyControlPanel(Context context) {
        isZenPhone = CameraConfigManager.isBeautyAvailable();

        int layoutId = R.layout.panel_beauty;
        flashOnIcon = R.drawable.asus_selfiemaster_ic_beautylive_light_on;
        flashOffIcon = R.drawable.asus_selfiemaster_ic_beautylive_light_off;

        if (isZenPhone) {
            layoutId = R.layout.panel_beauty_zen_phone_5;
            flashOnIcon = R.drawable.ic_asus_selfiemaster_ic_beautylive_light_on;
            flashOffIcon = R.drawable.ic_asus_selfiemaster_ic_beautylive_light_off;
        }

        themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
        // Inflating with a null root gives the view no parent layout params. The window params
        // from createLayoutParams size it to the full screen instead.
        panelView = LayoutInflater.from(themedContext).inflate(layoutId, null);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(panelView, createLayoutParams());

        setupViews();
        applyNotchInset(context);
    }

    /**
     * Acts only on devices that DeviceInfo reports as notched, and only on the
     * panel_beauty_zen_phone_5 layout. It shifts the settings bar by the status bar height, from
     * the top in portrait or from the left in landscape, and sets the bar height from
     * beauty_panel_bar_notch_height. Example: with a 96 px status bar in landscape, the bar gets
     * leftMargin 96 and keeps its topMargin. The cast requires the bar's parent to be a
     * RelativeLayout.
     */
    private void applyNotchInset(Context context) {
        if (!DeviceInfo.hasNotch(context)) {
            return;
        }

        if (isZenPhone) {
            View settingsBarView = panelView.findViewById(R.id.beauty_panel_setting_bar);
            int notchHeight = ScreenUtils.getStatusBarHeight(context);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) settingsBarView.getLayoutParams();
            if (WidgetUtility.isPortrait(context)) {
                layoutParams.topMargin = notchHeight;
            } else {
                layoutParams.leftMargin = notchHeight;
            }

            layoutParams.height = (int)context.getResources().getDimension(R.dimen.beauty_panel_bar_notch_height);
            settingsBarView.setLayoutParams(layoutParams);
        }
    }

    private void setupViews() {
        // Listen for touches and the back key on the whole panel.
        panelView.setOnTouchListener(touchListener);
        panelView.setOnKeyListener(keyListener);

        // Setup panel UI.
        panelView.findViewById(R.id.beauty_intensity_bar_layout).setOnTouchListener(touchListener);
        BeautyIntensityBar intensityBar = (BeautyIntensityBar) panelView.findViewById(R.id.beauty_intensity_bar);
        // The bar starts at the stored level, so the panel opens showing the current setting.
        intensityBar.setActiveIntensityIndex(
                WidgetUtility.getBeautyLiveLevel(themedContext));
        intensityBar.setOnIntensityChangeListener(intensityListener);
        intensityBar.setOnTouchListener(touchListener);

        // Add torch icon.
        torchButton = (ImageView) panelView.findViewById(R.id.beauty_intensity_bar_torch);
        // The torch button is made visible and given a click handler only when
        // WidgetUtility.isBeautyLiveReady() is true. Otherwise it keeps the visibility from its
        // layout and has no handler. Its icon reflects the current torch state.
        if (WidgetUtility.isBeautyLiveReady()) {
            torchButton.setVisibility(View.VISIBLE);
            torchButton.setOnClickListener(flashClickListener);
            if (WidgetUtility.isTorchOn(themedContext)) {
                torchButton.setImageResource(flashOnIcon);
            } else {
                torchButton.setImageResource(flashOffIcon);
            }
            torchButton.bringToFront();
        }

        // Add setting icon.
        View settingButton = panelView.findViewById(R.id.beauty_intensity_bar_setting);
        settingButton.setOnClickListener(settingClickListener);
        settingButton.bringToFront();

        // The mirror button exists only in the alternate layout. INVISIBLE hides it but keeps its
        // space in the layout.
        if (isZenPhone) {
            View mirrorButton = panelView.findViewById(R.id.beauty_intensity_bar_mirror);
            if (WidgetUtility.isBeautyLiveAvailable()) {
                mirrorButton.setVisibility(View.VISIBLE);
                mirrorButton.setOnClickListener(mirrorClickListener);
                mirrorButton.bringToFront();
            } else {
                mirrorButton.setVisibility(View.INVISIBLE);
            }
        }

        // Start timer.
        timer = new TimeoutTimer(500 /* tickMs */, 5000 /* durationMs */, timeoutListener);
        // With a 500 ms tick and a 5000 ms duration, the timer reports stage 1 after about 0.5 s
        // and stage 2 after about 5 s without a restart. Only stage 2 dismisses this panel.
        timer.start();
    }

    /**
     * TYPE_APPLICATION_OVERLAY only exists from Android O, so older releases fall back to
     * TYPE_SYSTEM_ALERT. Unlike the widget and tutorial windows, FLAG_NOT_FOCUSABLE is left out,
     * so this window can take key focus and keyListener receives the back key.
     * FLAG_NOT_TOUCH_MODAL sends touches outside the window's bounds to the windows behind it.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        int valueOverlay = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            valueOverlay = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                valueOverlay,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        return lp;
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG, "onKey");
            // Only the release of the back key dismisses the panel, and returning true consumes
            // it. The press, and every other key, returns false and is passed on.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return true;
            }
            return false;
        }
    };

    private BeautyIntensityBar.IntensityChangeListener intensityListener =
            new BeautyIntensityBar.IntensityChangeListener() {
                @Override
                public void onIntensityChanged(Context context, int intensity) {
                    WidgetUtility.setBeautyLiveLevel(
                            themedContext,
                            intensity,
                            true /* live */,
                            WidgetUtility.isTorchOn(themedContext),
                            WidgetUtility.isLeftRightFlipped(themedContext),
                            WidgetUtility.isUpDownFlipped(themedContext));
                }
            };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.v(TAG, "onTouch: " + v.getId());

            if (View.NO_ID == v.getId()) {
                // A touch on a view without an id dismisses the panel.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                // Returning false lets the view's own onTouchEvent handle the event.
                return false;
            }

            // ACTION_UP restarts the countdown from zero and ACTION_DOWN pauses it, so a finger
            // held on the bar never triggers the dismissal. MOVE and other actions leave the timer
            // as it is.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                timer.start();
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                timer.stop();
            }

            return true;
        }
    };

    private TimeoutTimer.TimeoutListener timeoutListener = new TimeoutTimer.TimeoutListener() {
        public void onTimeout(int index) {
            if (index == 1) {
                // In this case, do nothing.
            } else if (index == 2) {
                if (dismissListener != null) {
                    Log.d(TAG, "timeout index: " + index);
                    dismissListener.onDismiss();
                }
            } else {
                Log.e(TAG, "timeout error index: " + index);
            }
        }
    };

    private View.OnClickListener flashClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The timer is stopped while the torch setting is written and restarted afterwards, so
            // the 5 s countdown begins again after the click. setBeautyLiveLevel receives live
            // false and the inverted torch flag, and keeps the current level and flips. The icon
            // and the analytics action follow the new state.
            timer.stop();
            String action = "FLASH_OFF";
            int level = WidgetUtility.getBeautyLiveLevel(themedContext);
            if (WidgetUtility.isTorchOn(themedContext)) {
                WidgetUtility.setBeautyLiveLevel(themedContext, level, false /* live */, false,
                        WidgetUtility.isLeftRightFlipped(themedContext),
                        WidgetUtility.isUpDownFlipped(themedContext));
                torchButton.setImageResource(flashOffIcon);
            } else {
                WidgetUtility.setBeautyLiveLevel(themedContext, level, false /* live */, true,
                        WidgetUtility.isLeftRightFlipped(themedContext),
                        WidgetUtility.isUpDownFlipped(themedContext));
                torchButton.setImageResource(flashOnIcon);
                action = "FLASH_ON";
            }
            AnalyticsUtils.sendEvent("FloatingButton", "Flash", action);
            timer.start();
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The timer is stopped here and not restarted, so after settings are opened the panel
            // is not dismissed by the idle timeout.
            timer.stop();
            Intent i = new Intent(themedContext, BeautyLiveSettingsActivity.class);
            // startActivity requires FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack
            // and out of recents.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // This extra is FBS_Overlay here and FBS_Notification in NotificationHelper, which
            // tells the two entry points apart.
            i.putExtra("Setting", "FBS_Overlay");
            themedContext.startActivity(i);
        }
    };

    private View.OnClickListener mirrorClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG, "toggle mirror");
            timer.stop();
            String action = "MIRROR_H_OFF";

            // In portrait only the up-down flip is toggled and the left-right flip is cleared; in
            // landscape it is the reverse. The flag is read again after the write, so the action
            // reports the new state. Example: in portrait with up-down off, the flip turns on and
            // MIRROR_V_ON is sent. In landscape, turning the flip off keeps the default
            // MIRROR_H_OFF.
            if (WidgetUtility.isPortrait(themedContext)) {
                WidgetUtility.setBeautyLiveState(themedContext, false, !WidgetUtility.isUpDownFlipped(themedContext));
                if (WidgetUtility.isUpDownFlipped(themedContext)) {
                    action = "MIRROR_V_ON";
                } else {
                    action = "MIRROR_V_OFF";
                }
            } else {
                WidgetUtility.setBeautyLiveState(themedContext, !WidgetUtility.isLeftRightFlipped(themedContext), false);
                if (WidgetUtility.isLeftRightFlipped(themedContext)) {
                    action = "MIRROR_H_ON";
                }
            }
            AnalyticsUtils.sendEvent("FloatingButton", "Mirror", action);
            timer.start();
        }
    };

    /**
     * Removes the window and stops the timer. The dismiss listener is not called from here.
     */
    public void dismiss() {
        windowManager.removeView(panelView);
        timer.stop();
    }

    public void setDismissListener(PanelDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Called on a back-key release, on a touch of a view without an id and on the timer's second
     * stage. Nothing stops it from firing again when a later event of these kinds arrives.
     */
    interface PanelDismissListener {
        void onDismiss();
    }
}
