/*
 * Funnels app logging through android.util.Log under the single tag SelfieMaster, with the
 * caller's tag folded into the message text. Each level has an overload with and without a
 * Throwable, and each call is gated by isLoggable before anything is formatted or written.
 */
package com.teltario.camera2.util2;

import android.util.Log;

/**
 * Utility for processing app logging.
 *
 * <p>Enabling development logging simply requires executing 'setprop log.tag.SelfieMaster DEBUG', in
 * ADB, which will cause logging to occur regardless of whether the app has
 * been installed on a userdebug build.</p>
 */
public class AppLog {

    /**
     * Parses to true, so isLoggable returns true at its first check and the platform and
     * build-type checks after it are not reached.
     */
    private static final boolean loggable = Boolean.parseBoolean("true");

    public static void logVerbose(String tag, String message) {
        if (isLoggable("SelfieMaster", Log.VERBOSE)) {
            Log.v("SelfieMaster", formatMessage(tag, message));
        }
    }

    public static void logVerbose(String tag, String message, Throwable throwable) {
        if (isLoggable("SelfieMaster", Log.VERBOSE)) {
            Log.v("SelfieMaster", formatMessage(tag, message), throwable);
        }
    }

    /**
     * Returns true if any listed condition holds; the || chain short-circuits, so a later check
     * runs only when every earlier one is false.
     */
    private static boolean isLoggable(String tag, int level) {
        return loggable
                || Log.isLoggable(tag, level)
                || BuildTypeChecks.isUserdebug()
                || BuildTypeChecks.isFlagDisabled()
                || BuildTypeChecks.isEng();
    }

    public static void logDebug(String tag, String message) {
        if (isLoggable("SelfieMaster", Log.DEBUG)) {
            Log.d("SelfieMaster", formatMessage(tag, message));
        }
    }

    public static void logDebug(String tag, String message, Throwable throwable) {
        if (isLoggable("SelfieMaster", Log.DEBUG)) {
            Log.d("SelfieMaster", formatMessage(tag, message), throwable);
        }
    }

    public static void logInfo(String tag, String message) {
        if (isLoggable("SelfieMaster", Log.INFO)) {
            Log.i("SelfieMaster", formatMessage(tag, message));
        }
    }

    public static void logInfo(String tag, String message, Throwable throwable) {
        if (isLoggable("SelfieMaster", Log.INFO)) {
            Log.i("SelfieMaster", formatMessage(tag, message), throwable);
        }
    }

    public static void logWarning(String tag, String message) {
        if (isLoggable("SelfieMaster", Log.WARN)) {
            Log.w("SelfieMaster", formatMessage(tag, message));
        }
    }

    public static void logWarning(String tag, String message, Throwable throwable) {
        if (isLoggable("SelfieMaster", Log.WARN)) {
            Log.w("SelfieMaster", formatMessage(tag, message), throwable);
        }
    }

    public static void logError(String tag, String message) {
        if (isLoggable("SelfieMaster", Log.ERROR)) {
            Log.e("SelfieMaster", formatMessage(tag, message));
        }
    }

    public static void logError(String tag, String message, Throwable throwable) {
        if (isLoggable("SelfieMaster", Log.ERROR)) {
            Log.e("SelfieMaster", formatMessage(tag, message), throwable);
        }
    }

    /**
     * Gated on the ERROR level like logError, then written through Log.wtf.
     */
    public static void logWtf(String tag, String message) {
        if (isLoggable("SelfieMaster", Log.ERROR)) {
            Log.wtf("SelfieMaster", formatMessage(tag, message));
        }
    }

    /**
     * Example: tag "Preview" and message "started" give "Preview, started"; a null tag or message
     * shows as the text null.
     */
    private static String formatMessage(String tag, String message) {
        return tag + ", " + message;
    }
}
