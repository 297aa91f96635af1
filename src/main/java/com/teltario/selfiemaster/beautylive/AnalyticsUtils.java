/*
 * Sends Google Analytics screen views and events through one of two static trackers, chosen by
 * whether the build type is "user". initTracker must run before sending: until the matching
 * tracker exists, getTracker returns null and each hit is silently dropped. Both send methods
 * check analyticsEnabled first, which is fixed once at class load from SkuUtils, and log a note
 * instead of sending when it is false.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.teltario.microfilm.utils.SkuUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * GoogleAnalytics Related Utils
 */
public class AnalyticsUtils {
    private static Tracker releaseTracker;
    private static Tracker debugTracker;
    /**
     * Evaluated once at class load; it decides both which tracker initTracker builds and which one
     * getTracker hands back.
     */
    public static boolean isUserBuild = Build.TYPE.equals("user");
    public static boolean analyticsEnabled = !SkuUtils.isCnSku() && !SkuUtils.isInspireDisabled();

    private static Tracker getTracker() {
        return isUserBuild ? releaseTracker : debugTracker;
    }

    public static void initTracker(Context context) {
        // A second call returns early once this build type's tracker exists. Release builds batch
        // hits every 12*60*60 = 43200 seconds and sample 10% of clients; other builds dispatch
        // every 30 seconds and sample all.
        if (isUserBuild) {
            if (releaseTracker != null) return;
            releaseTracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-2");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(12 * 60 * 60);
            releaseTracker.setSampleRate(10.0d);
            releaseTracker.enableExceptionReporting(true);
        } else {
            if (debugTracker != null) return;
            debugTracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-3");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);
            debugTracker.setSampleRate(100.0d);
            debugTracker.enableExceptionReporting(true);
        }
    }

    public static void sendView(String viewName) {
        if (analyticsEnabled) {
            Tracker tracker = getTracker();
            if (tracker != null) {
                tracker.setScreenName(viewName);
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
                Log.d("GaUtils", (isUserBuild ? "User" : "Userdebug") + " sendView: " + viewName);
            }
        } else {
            Log.d("GaUtils", "Inspire is false or CN sku");
        }
    }

    public static void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, null);
    }

    public static void sendEvent(String category, String action, String label, Long value) {
        if (analyticsEnabled) {
            com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();

            // A null value leaves the event without a value field, so the four-argument overload
            // with null matches the three-argument one.
            if (value != null) {
                eventBuilder.setCategory(category).setAction(action).setLabel(label).setValue(value.longValue());
            } else {
                eventBuilder.setCategory(category).setAction(action).setLabel(label);
            }

            Tracker tracker = getTracker();
            if (tracker != null) {
                tracker.send(eventBuilder.build());
                // Example log body: "[cat, act, label, 5]" with a value, "[cat, act, label]"
                // without.
                Log.d("GaUtils", (isUserBuild ? "User" : "Userdebug")
                        + " send events: [" + category + ", " + action + ", "
                        + ((value != null ? label + ", " + value : label) + "]"));
            }
        } else {
            Log.d("GaUtils", "Inspire is false or CN sku");
        }
    }

}
