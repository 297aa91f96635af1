/*
 * Starts, stops and forwards clicks to LiveBeautyWidgetService in response to widget broadcasts.
 * On a camera-open broadcast it waits 300 ms, then starts the service only if the app that opened
 * the camera is the foreground app and passes the BeautyLiveDb checks. Every service start goes
 * through startTargetService, which fixes the target component. Before START_SERVICE,
 * saveWidgetStateAndStart writes the "widget_writestate2db" preference, which the service's
 * onCreate and onDestroy read to decide whether to record the widget status in BeautyLiveDb.
 */
package com.teltario.livebeautywidget;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.selfiemaster.beautylive.AnalyticsUtils;
import com.teltario.selfiemaster.beautylive.BeautyLiveDb;
import com.teltario.camera2.util2.SystemPropertyReader;
import com.teltario.selfiemaster.devicecheck.AppConfig;

import java.util.SortedMap;
import java.util.TreeMap;

public class LiveBeautyWidgetReceiver extends BroadcastReceiver {
    /**
     * Read once when the class loads; it only gates the extra debug logging.
     */
    private static final boolean isDebuggable = SystemPropertyReader.getStringWithDefault("ro.debuggable", "0").equals("1");

    /**
     * Returns the newest event of the given type from recent usage history, or a blank Event when
     * there is none. A blank Event has null package and class names, so the equals checks in
     * isWidgetAllowedInApp fail instead of matching.
     */
    private UsageEvents.Event queryLastUsageEvent(Context context, int eventType) {
        long currentTime = System.currentTimeMillis();
        UsageStatsManager statsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The window is 1,000,000 ms, about 16.7 minutes back from now.
        UsageEvents events = statsManager.queryEvents(currentTime - 1000000, currentTime);
        SortedMap<Long, UsageEvents.Event> sortMap = new TreeMap<>();
        while (events.hasNextEvent()) {
            // A new Event object is needed for each pass, because getNextEvent fills the object it
            // is given and the map keeps a reference to it.
            UsageEvents.Event event = new UsageEvents.Event();
            events.getNextEvent(event);
            if (event.getEventType() == eventType) {
                // Keyed by timestamp: if two matching events share a timestamp, the one read later
                // replaces the earlier one, and lastKey then picks the newest.
                sortMap.put(event.getTimeStamp(), event);
            }
        }

        UsageEvents.Event retEvent = new UsageEvents.Event();
        if (!sortMap.isEmpty()) {
            long lastKey = sortMap.lastKey();
            retEvent = sortMap.get(lastKey);
        }

        return retEvent;
    }

    /**
     * Sets the component on the caller's intent, so the intent object is changed. From Android O
     * on, startForegroundService requires the service to enter the foreground soon after it
     * starts, and the service's onCreate calls NotificationHelper.startForegroundCompat first.
     */
    private void startTargetService(Context context, Intent intent) {
        intent.setComponent(new ComponentName(
                "com.teltario.selfiemaster",
                "com.teltario.livebeautywidget.LiveBeautyWidgetService"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void saveWidgetStateAndStart(Context context, boolean writeStateToDb) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is written before the service starts, so the service's onCreate reads this
        // request's value: true only when START arrived without a package name.
        sharedPreferences.edit().putBoolean("widget_writestate2db", writeStateToDb).apply();
        startTargetService(context, new Intent("com.teltario.livebeautywidget.action.START_SERVICE"));
    }

    /**
     * All four checks must pass: the camera-opening package
     * is the focused one, it matches the one package checked by name, and both it and its focused
     * activity are listed in BeautyLiveDb.
     */
    private boolean isWidgetAllowedInApp(Context context, String packageName) {
        // The latest MOVE_TO_FOREGROUND event stands for the focused app. packageName must not be
        // null, because equals is called on it.
        UsageEvents.Event focusEvent = queryLastUsageEvent(context, UsageEvents.Event.MOVE_TO_FOREGROUND);
        String focusPackageName = focusEvent.getPackageName();
        String className = focusEvent.getClassName();
        if (isDebuggable) {
            Log.d("LiveBeautyReceiver", String.format("allowShowWidgetInIG? packageName: %s, focusPackageName: %s, className: %s", packageName, focusPackageName, className));
        }
        // The two string comparisons run before the two database lookups and short-circuit them.
        return packageName.equals(focusPackageName) &&
                packageName.equals("com.instagram.android") &&
                BeautyLiveDb.isBeautyLivePackage(context, packageName) &&
                BeautyLiveDb.isBeautyLiveActivity(context, packageName, className);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("LiveBeautyReceiver", "onReceive: " + intent.getAction());

        if (intent.getAction().equals("com.teltario.beautylive_widget.START")) {
            AnalyticsUtils.sendEvent("FloatingButton", "LiveStream", "StartLiveStream");
            WidgetUtility.syncCountryCodeOverride(context);
            if (WidgetUtility.isBeautyLiveEnabled(context)) {
                boolean writeStateToDb = false;
                // No package name means the widget was started without a named app, so the service
                // is asked to record the widget status in BeautyLiveDb.
                String packageName = intent.getStringExtra("com.teltario.beautylive_widget.extra.PACKAGE_NAME");
                if (packageName == null) {
                    writeStateToDb = true;
                } else {
                    // For this package the widget starts only when the AppConfig feature flag is
                    // on. For the next package, START does nothing, and the widget is shown only
                    // through the CAMERA_OPENED path.
                    if (packageName.equals("sg.bigo.live") && !AppConfig.getInstance().getFeatureEnabled()) {
                        return;
                    } else if (packageName.equals("com.instagram.android")) {
                        return;
                    } else {
                        if (isDebuggable) {
                            Log.d("LiveBeautyReceiver", "Show widget: non-IG");
                        }
                    }
                }
                saveWidgetStateAndStart(context, writeStateToDb);
            } else {
                Log.i("LiveBeautyReceiver", "getBeautyLiveEnabled return false");
            }
        } else if (intent.getAction().equals("com.teltario.beautylive_widget.STOP")) {
            Intent serviceIntent = new Intent("com.teltario.livebeautywidget.action.STOP_SERVICE");
            startTargetService(context, serviceIntent);
        } else if (intent.getAction().equals("com.teltario.beautylive_widget.STOP_WITH_EFFECT_ENABLE")) {
            Intent serviceIntent = new Intent("com.teltario.livebeautywidget.action.STOP_SERVICE_WITH_EFFECT");
            startTargetService(context, serviceIntent);
        } else if (intent.getAction().equals("com.teltario.hardware.camera.action.CAMERA_OPENED")) {
            if (WidgetUtility.isBeautyLiveEnabled(context)) {
                // goAsync keeps the broadcast open after onReceive returns, so the delayed check
                // can still run. pendingResult.finish() is reached whether or not the check
                // passes.
                final PendingResult pendingResult = goAsync();
                final String packageName = intent.getStringExtra("com.teltario.hardware.camera.extra.PACKAGE_NAME");
                // Check the foreground app after a short delay.
                Handler handler = new Handler();
                // The no-argument Handler binds to the looper of the thread running onReceive, so
                // run() executes on that same thread 300 ms later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isWidgetAllowedInApp(context, packageName)) {
                            if (isDebuggable) {
                                Log.d("LiveBeautyReceiver", "Show widget: IG");
                            }
                            // Here false is passed, so a widget shown for a camera-opening app
                            // does not write its status to BeautyLiveDb.
                            saveWidgetStateAndStart(context, false);
                        }
                        pendingResult.finish();
                    }
                }, 300);
            } else {
                Log.i("LiveBeautyReceiver", "getBeautyLiveEnabled return false");
            }
        } else if (intent.getAction().equals("com.teltario.selfiemaster.action.WIDGET_BTN_CLICKED")) {
            if (!WidgetUtility.isBeautyLiveEnabled(context)) {
                Log.d("LiveBeautyReceiver", "onReceive: widget btn clicked with disabled beauty live widget");
            } else {
                Log.d("LiveBeautyReceiver", "onReceive: widget btn clicked with enabled beauty live widget");
                // The same action string is passed on to the service, which hides the system UI
                // icon and opens the control panel.
                Intent serviceIntent = new Intent("com.teltario.selfiemaster.action.WIDGET_BTN_CLICKED");
                startTargetService(context, serviceIntent);
            }
        } else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The country code override is synced again after this app's package is replaced.
            WidgetUtility.syncCountryCodeOverride(context);
        }
    }
}
