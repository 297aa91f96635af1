/*
 * Keeps the beauty-live level, enable switch and flip directions in a private SharedPreferences
 * file, and each setter writes asynchronously with apply. A null context makes the setters do
 * nothing and makes the getters return the same defaults as an unset key.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.content.SharedPreferences;

public class BeautyLivePreferences {
    public static void setLevel(Context context, int level) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit().putInt("beauty_live_level", level).apply();
    }

    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit().putBoolean("beauty_live_enabled", enabled).apply();
    }

    public static void setFlip(Context context, boolean horizontal, boolean vertical) {
        if (context == null) {
            return;
        }
        // Both directions are packed into one int: horizontal adds 2 and vertical adds 1, so both
        // give 3. isFlipHorizontal divides by 2 and isFlipVertical takes the remainder to read
        // them back.
        int flip = horizontal ? 2 : 0;
        flip +=  vertical ? 1 : 0;
        getPreferences(context).edit().putInt("beauty_live_flip", flip).apply();
    }

    public static boolean isEnabled(Context context) {
        if (context == null) {
            return true;
        }
        return getPreferences(context).getBoolean("beauty_live_enabled", true);
    }

    /**
     * Defaults to 5; neither this getter nor setLevel checks the range.
     */
    public static int getLevel(Context context) {
        if (context == null) {
            return 5;
        }
        return getPreferences(context).getInt("beauty_live_level", 5);
    }

    public static boolean isFlipHorizontal(Context context) {
        if (context == null) {
            return false;
        }
        int flip = getPreferences(context).getInt("beauty_live_flip", 0) / 2;
        return flip == 1;
    }

    public static boolean isFlipVertical(Context context) {
        if (context == null) {
            return false;
        }
        int flip = getPreferences(context).getInt("beauty_live_flip", 0) % 2;
        return flip == 1;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("beauty_live_preference", Context.MODE_PRIVATE);
    }
}
