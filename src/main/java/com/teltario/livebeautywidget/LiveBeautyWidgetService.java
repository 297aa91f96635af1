/*
 * Runs as a foreground service that owns the live-beauty UI: the floating widget, the beauty
 * control panel, the tutorial overlay, a hint view and a notification. The "widget_mode"
 * preference picks the UI: 1 means floating widget, 2 means notification, and 3 means floating
 * widget while waiting for the overlay permission. UI changes are posted to one Handler: message 1
 * runs startView and message 2 runs clearViews, so they run in the order they were posted.
 * onStartCommand turns the receiver's actions into these messages or into stopSelf. The listeners
 * for the widget, panel and tutorial move between the views. While the service lives, an
 * accelerometer listener updates the beauty-live state from the device tilt, and onDestroy either
 * resets the beauty level or keeps it, depending on keepBeautyLevel.
 */
package com.teltario.livebeautywidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.BeautyLiveDb;
import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;
import com.teltario.selfiemaster.camera.config.CameraConfigManager;

import java.util.Locale;

public class LiveBeautyWidgetService extends Service {
    private static final String TAG = "LiveBeautyWidgetService";
    /**
     * Set in onCreate and null before it; views and preferences use the application context, not
     * the service.
     */
    private Context appContext;
    /**
     * Created in onCreate with handlerCallback, on the thread that runs onCreate.
     */
    private Handler handler;

    private FloatingWidget floatingWidget;
    /**
     * Chooses what a floating-mode startView shows: false shows the floating widget, true shows
     * the control panel.
     */
    private boolean floatingMode = false;
    private BeautyControlPanel beautyControlPanel;
    private TutorialView tutorialView;
    private NotificationHelper notificationHelper = null;
    private OverlayView hintView = null;
    /**
     * Set by setPanelMode. setNotificationShown uses it once to start the notification timer
     * instead of showing the normal notification, then clears it.
     */
    private boolean pendingNotification = false;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    /**
     * Set only by STOP_SERVICE_WITH_EFFECT. onDestroy reads it to decide whether the beauty level
     * is reset to 0.
     */
    private boolean keepBeautyLevel = false;
    /**
     * Becomes true on START_SERVICE. The beauty level is logged on STOP_SERVICE only when this is
     * true.
     */
    private boolean serviceStarted = false;

    Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other code returns false, so the Handler falls back to its own handleMessage.
            switch (msg.what) {
                case 1: // start view
                    startView();
                    break;
                case 2: // clear views
                    clearViews();
                    break;
                default:
                    return false;
            }

            return true;
        }
    };

    private void startView() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        int widgetMode = sharedPreferences.getInt("widget_mode", 1);
        Log.d("LiveBeautyWidgetService", "startView mode: " + ModeNames.MODE_NAMES[widgetMode]);
        // Applies the stored level, torch and flip settings again before the views are chosen.
        WidgetUtility.setBeautyLiveLevel(this, WidgetUtility.getBeautyLiveLevel(this), false,
                WidgetUtility.isTorchOn(this), WidgetUtility.isLeftRightFlipped(this), WidgetUtility.isUpDownFlipped(this));

        // In each branch a view is hidden and then shown. Show only creates a view when none
        // exists, so this pair replaces any existing view with a new one.
        if (widgetMode == 1) { // floating widget
            if (Settings.canDrawOverlays(appContext)) {
                if (!WidgetUtility.isFirstRun(appContext)) {
                    if (!floatingMode) {
                        showBeautyControlPanel(false);
                        showFloatingWidget(false);
                        showFloatingWidget(true);
                    } else {
                        showFloatingWidget(false);
                        showBeautyControlPanel(false);
                        showBeautyControlPanel(true);
                    }
                } else {
                    showTutorialView(false);
                    showTutorialView(true);
                }
            } else {
                // Without overlay permission: mode becomes 2 and message 1 is posted again, so the
                // next startView shows the notification with its timer.
                setPanelMode(true);
            }
            return;
        } else if (widgetMode == 2) { // notification
            setNotificationShown(true);
            return;
        } else if (widgetMode == 3) { // floating widget, waiting for the overlay permission
            if (Settings.canDrawOverlays(appContext)) {
                setFloatingMode(true);
            } else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                editor.putInt("widget_mode", 2).apply();
            }
            handler.sendEmptyMessage(1);
            return;
        }

        // Any other mode value reaches here and changes no view.
        Log.d("LiveBeautyWidgetService", "Unkown mode~~!!!!");
    }

    /**
     * When system UI draws its own navigation-bar button, this broadcast to the system UI package
     * shows or hides that button in place of the floating widget.
     */
    private void sendShowOrHideIcon(Context context, boolean show) {
        Log.d("LiveBeautyWidgetService", "sendShowOrHideIcon: " + show);
        Intent intent = new Intent("com.teltario.selfiemaster.action.SHOW_WIDGET_BTN");
        intent.setPackage("com.android.systemui");
        intent.putExtra("show", show);
        context.sendBroadcast(intent);
    }

    /**
     * Each reference is set to null after release, so later show calls create new views. The
     * sensor listener is left registered.
     */
    private void clearViews() {
        Log.d("LiveBeautyWidgetService", "clearView");
        if (floatingWidget != null) {
            floatingWidget.destroy();
            floatingWidget = null;
        }
        if (beautyControlPanel != null) {
            beautyControlPanel.dismiss();
            beautyControlPanel = null;
        }
        if (tutorialView != null) {
            tutorialView.remove();
            tutorialView = null;
        }
        if (hintView != null) {
            hintView.remove();
            hintView = null;
        }
        if (notificationHelper != null) {
            notificationHelper.cancel();
            notificationHelper = null;
        }
    }

    /**
     * For example, level 3 is sent as the label "LABEL_FB_BL_3". Locale.ROOT keeps the digits
     * ASCII whatever the device locale.
     */
    private void logBeautyLevel() {
        int level = WidgetUtility.getBeautyLiveLevel(this);
        AnalyticsUtils.sendEvent(
                "FloatingButton",
                "LiveBeautyLevel",
                String.format(Locale.ROOT, "%s%d", "LABEL_FB_BL_", level));
    }

    private SensorEventListener createSensorListener() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                // Events from other sensors, or an unavailable beauty live, clear both state
                // flags.
                if (!WidgetUtility.isBeautyLiveAvailable() || sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                    WidgetUtility.setBeautyLiveState(appContext, false, false);
                    return;
                }
                double x = sensorEvent.values[0];
                double y = sensorEvent.values[1];
                // atan2(x, y) in degrees, range -180 to 180. Gravity along +y (x=0, y=9.8) gives
                // 0; x=9.8, y=0 gives 90.
                double angle = Math.atan2(x, y) / (Math.PI / 180.0f);

                // In portrait, with up/down flip on: 90 (device on its side) gives (true, true),
                // and 0 gives (false, true). With the flip off the result is always (false,
                // false).
                if (WidgetUtility.isPortrait(appContext)) {
                    if (WidgetUtility.isUpDownFlipped(appContext)) {
                        if ((angle > 45 && angle < 135)
                                || (angle > -135 && angle < -45)) {
                            WidgetUtility.setBeautyLiveState(appContext, true, true);
                        } else {
                            WidgetUtility.setBeautyLiveState(appContext, false, true);
                        }
                    } else {
                        WidgetUtility.setBeautyLiveState(appContext, false, false);
                    }
                } else { // isLandscape
                    if (WidgetUtility.isLeftRightFlipped(appContext)) {
                        // In landscape, with left/right flip on: angles within 45 of 0 or of 180
                        // give (true, true), and other angles give (true, false). The exact
                        // boundaries ±45 and ±135 fall to the else branch.
                        if ((angle > -45 && angle < 45)
                                || angle > 135 || angle < -135) {
                            WidgetUtility.setBeautyLiveState(appContext, true, true);
                        } else {
                            WidgetUtility.setBeautyLiveState(appContext, true, false);
                        }
                    } else {
                        WidgetUtility.setBeautyLiveState(appContext, false, false);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
                return;
            }
        };
    }

    /**
     * Always writes mode 1, whatever attached is; only floatingMode takes the argument.
     */
    private void setFloatingMode(boolean attached) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putInt("widget_mode", 1).apply();
        this.floatingMode = attached;
    }

    /**
     * Attaching creates the helper only when none exists. A pending panel-mode request starts the
     * timer instead of the normal notification. If creation fails the service stops and false is
     * returned. Detaching cancels and drops the helper.
     */
    private boolean setNotificationShown(boolean attached) {
        if (attached) {
            if (notificationHelper == null) {
                try {
                    notificationHelper = new NotificationHelper(appContext);
                    if (!pendingNotification) {
                        notificationHelper.showNormalNotification();
                    } else {
                        pendingNotification = false;
                        notificationHelper.startTimer();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Can not create LBNotificationManager: ", ex);
                    stopSelf();
                    return false;
                }
            } else {
                Log.e(TAG, "showNotification(true) LBNotificationManager not null");
            }
        } else {
            if (notificationHelper != null) {
                notificationHelper.cancel();
                notificationHelper = null;
            }
        }
        return true;
    }

    /**
     * Switches to notification mode and posts message 1. Only attached=true sets
     * pendingNotification, so only then is the timer used.
     */
    private void setPanelMode(boolean attached) {
        if (attached) {
            pendingNotification = true;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt("widget_mode", 2).apply();
        handler.sendEmptyMessage(1);
        return;
    }

    /**
     * The first click, before the tutorial has been shown, opens the tutorial and records it as
     * shown; later clicks open the control panel.
     */
    private FloatingWidget.FloatingWidgetListener floatingListener = new FloatingWidget.FloatingWidgetListener() {
        @Override
        public void onWidgetClick() {
            if (!WidgetUtility.isTutorialShown(appContext)) {
                showFloatingWidget(false);
                showTutorialView(true);
                WidgetUtility.setTutorialShown(appContext, true);
            } else {
                showFloatingWidget(false);
                showBeautyControlPanel(true);
            }
        }

        @Override
        public void onExitAreaClick() {
            AnalyticsUtils.sendEvent("FloatingButton", "FBAction", "FloatingButtonHide");
            // The clear message is posted before setPanelMode posts message 1, so the views are
            // removed before the notification is shown.
            handler.sendEmptyMessage(2);
            setPanelMode(true);
        }
    };

    /**
     * When the panel is dismissed, the floating widget is shown again and the panel reference is
     * dropped.
     */
    private BeautyControlPanel.PanelDismissListener beautyPanelListener = new BeautyControlPanel.PanelDismissListener() {
        @Override
        public void onDismiss() {
            showFloatingWidget(true);
            showBeautyControlPanel(false);
        }
    };

    private TutorialView.TutorialListener tutorialListener = new TutorialView.TutorialListener() {
        @Override
        public void onTryIt() {
            WidgetUtility.setFirstRun(appContext, false);
            // Let panel start at default location
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            // putString with null removes the key, so no saved position is left.
            sharedPreferences.edit().putString("widget_position", null).apply();
            showTutorialView(false);
            showBeautyControlPanel(true);
        }

        @Override
        public void onNotNow() {
            // Declining hands control to the system UI button when available, or to the
            // notification otherwise, and sets the beauty level to 0.
            if (WidgetUtility.isSystemUiSupportNavigationBar(appContext)) {
                sendShowOrHideIcon(appContext, true);
            } else {
                setPanelMode(true);
            }
            showTutorialView(false);
            WidgetUtility.setBeautyLiveLevel(appContext, 0, true, false, false, false);
        }
    };

    public boolean showFloatingWidget(boolean attached) {
        // When the system UI button is supported, no FloatingWidget is ever created; attached only
        // toggles the button.
        if (WidgetUtility.isSystemUiSupportNavigationBar(this)) {
            sendShowOrHideIcon(this, attached);
        } else if (attached) {
            if (floatingWidget == null) {
                try {
                    floatingWidget = new FloatingWidget(appContext);
                    floatingWidget.setListener(floatingListener);
                } catch (Exception ex) {
                    Log.e(TAG, "Can not create FloatingWidget: ", ex);
                    stopSelf();
                    // Returns false only after a creation failure, once stopSelf has been
                    // requested.
                    return false;
                }
            }
        } else {
            if (floatingWidget != null) {
                floatingWidget.destroy();
                floatingWidget = null;
            }
        }
        return true;
    }

    /**
     * Follows the same pattern as showFloatingWidget: create once on attach, and stop the service
     * if creation throws.
     */
    public boolean showBeautyControlPanel(boolean attached) {
        if (attached) {
            if (beautyControlPanel == null) {
                try {
                    beautyControlPanel = new BeautyControlPanel(appContext);
                    beautyControlPanel.setDismissListener(beautyPanelListener);
                } catch (Exception ex) {
                    Log.e(TAG, "Can not create BeautyControlPanel: ", ex);
                    stopSelf();
                    return false;
                }
            }
        } else {
            if (beautyControlPanel != null) {
                beautyControlPanel.dismiss();
                beautyControlPanel = null;
            }
        }
        return true;
    }

    /**
     * Same create-once and stop-on-failure pattern, for the tutorial overlay.
     */
    public boolean showTutorialView(boolean attached) {
        if (attached) {
            if (tutorialView == null) {
                try {
                    tutorialView = new TutorialView(appContext);
                    tutorialView.setListener(tutorialListener);
                } catch (Exception ex) {
                    Log.e(TAG, "Can not create TutorialView: ", ex);
                    stopSelf();
                    return false;
                }
            }
        } else {
            if (tutorialView != null) {
                tutorialView.remove();
                tutorialView = null;
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs startView again so the current views are rebuilt after a configuration change such
        // as rotation.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // Comes first in onCreate, since the receiver starts this service with
        // startForegroundService on Android O and later.
        NotificationHelper.startForegroundCompat(this);

        // appContext holds the application context, not the service.
        appContext = getApplicationContext();
        handler = new Handler(handlerCallback);

        // Initialize the camera config singleton
        CameraConfigManager.getInstance(appContext);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Pairs with onDestroy: status 1 is written here and 0 there, both only when the receiver
        // set the flag.
        if (sharedPreferences.getBoolean("widget_writestate2db", false)) {
            Log.d(TAG, "onDestroy: write Floating View Status");
            BeautyLiveDb.setWidgetStatus(this, 1);
        }

        // Clearing first run while the tutorial is unshown makes startView show the widget; the
        // tutorial then appears on the first widget click.
        if (!WidgetUtility.isTutorialShown(appContext)) {
            WidgetUtility.setFirstRun(appContext, false);
        }

        // Restore the saved flip config.
        if (CameraConfigManager.isBeautyAvailable()) {
            // Restores the flips saved by a previous onDestroy before the sensor starts updating
            // the state.
            WidgetUtility.setBeautyLiveState(appContext, BeautyLivePreferences.isFlipHorizontal(appContext), BeautyLivePreferences.isFlipVertical(appContext));
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorListener = createSensorListener();
            // The listener is registered only when beauty is available and a SensorManager exists;
            // onDestroy checks the same condition before unregistering.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (sharedPreferences.getBoolean("widget_writestate2db", false)) {
            Log.d(TAG, "onDestroy: write Floating View Status");
            BeautyLiveDb.setWidgetStatus(this, 0);
        }

        clearViews();

        // Without keepBeautyLevel, the flips are saved and the level is reset to 0. With it, the
        // level stays and only the state flags are cleared.
        if (!keepBeautyLevel) {
            BeautyLivePreferences.setFlip(appContext, WidgetUtility.isLeftRightFlipped(appContext), WidgetUtility.isUpDownFlipped(appContext));
            WidgetUtility.setBeautyLiveLevel(appContext, 0, false, WidgetUtility.isTorchOn(appContext), false, false);
        } else {
            Log.d(TAG, "onDestroy() keep beauty level: " + WidgetUtility.getBeautyLiveLevel(appContext));
            WidgetUtility.setBeautyLiveState(appContext, false, false);
        }

        // true also removes the foreground notification.
        stopForeground(true);

        if (CameraConfigManager.isBeautyAvailable() && sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent.
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand:" + intent.toString());
        if (action.equals("com.teltario.livebeautywidget.action.START_SERVICE")) {
            handler.sendEmptyMessage(1);
            serviceStarted = true;
        } else if (action.equals("com.teltario.livebeautywidget.action.STOP_SERVICE")) {
            if (serviceStarted) {
                logBeautyLevel();
            }
            sendShowOrHideIcon(this, false);
            stopSelf();
        } else if (action.equals("com.teltario.livebeautywidget.action.STOP_SERVICE_WITH_EFFECT")) {
            // Set before stopSelf so that onDestroy reads it.
            keepBeautyLevel = true;
            sendShowOrHideIcon(this, false);
            stopSelf();
        } else if (action.equals("com.teltario.livebeautywidget.action.nfn_click")) {
            // The notification was tapped: it is removed and floating mode is tried.
            setNotificationShown(false);
            AnalyticsUtils.sendEvent("FloatingButton", "Notification", "FloatingButtonShow");

            // Without overlay permission the mode becomes 3 and the permission activity opens; no
            // message is posted, so mode 3 waits for the next startView.
            if (!Settings.canDrawOverlays(appContext)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                editor.putInt("widget_mode", 3).apply();

                Intent overlayCheckIntent = new Intent(appContext, OverlayCheckActivity.class);
                // NEW_TASK is required to start an activity from a service context. NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep the dialog activity out of the back stack and the
                // recents list.
                overlayCheckIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                startActivity(overlayCheckIntent);
                return START_NOT_STICKY;
            } else {
                setFloatingMode(true);
                // The first time floating mode is used, the tutorial is shown in place of the
                // panel and startView is skipped.
                if (!WidgetUtility.isTutorialShown(appContext)) {
                    showTutorialView(true);
                    WidgetUtility.setTutorialShown(appContext, true);
                    return START_NOT_STICKY;
                }
            }
            // floatingMode is now true, so startView shows the control panel.
            handler.sendEmptyMessage(1);
        } else if (action.equals("com.teltario.livebeautywidget.action.turnoffbeauty")) {
            setNotificationShown(false);
            AnalyticsUtils.sendEvent("FloatingButton", "Notification", "DisableBL");
            // The level becomes 0; posting message 1 then shows a new notification, since the mode
            // is still 2.
            WidgetUtility.setBeautyLiveLevel(this, 0, true, WidgetUtility.isTorchOn(appContext),
                    WidgetUtility.isLeftRightFlipped(appContext), WidgetUtility.isUpDownFlipped(appContext));

            handler.sendEmptyMessage(1);
        } else if (action.equals("com.teltario.selfiemaster.action.WIDGET_BTN_CLICKED")) {
            Log.i(TAG, "live beauty widget service: clicked");
            // The system UI button is hidden and the floating widget dropped before the panel
            // opens.
            sendShowOrHideIcon(this, false);
            showFloatingWidget(false);
            showBeautyControlPanel(true);
        }
        return START_NOT_STICKY;
    }
}
