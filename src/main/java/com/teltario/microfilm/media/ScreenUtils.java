/*
 * Chooses a window mode from how much of the physical display the app window takes up, and applies
 * full screen to the window for mode 3. On Android N and later, the window-to-display ratio along
 * the landscape width or portrait height is matched to the nearest entry of a fixed table. Older
 * releases always get mode 3.
 */
package com.teltario.microfilm.media;

import android.app.Activity;
import android.util.DisplayMetrics;

import android.view.WindowManager;
import com.teltario.selfiemaster.beautylive.AppUtils;

public class ScreenUtils {

    /**
     * A ratio of 1 sits at index 3, so a window filling the display maps to mode 3.
     */
    private static final float[] aspectRatios = new float[]{0.6f, 0.5f, 0.3f, 1F};
    public static int getWindowMode(Activity activity) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return pickAspectIndex(activity, AppUtils.isLandscape(activity.getApplicationContext()));
        } else {
            return 3;
        }
    }

    private static int pickAspectIndex(Activity activity, boolean isLandscape) {
        int index = -1;
        float ratio = 0;
        float minDifference = 99f;
        float realRatio;
        float difference;
        DisplayMetrics measureMetrics = new DisplayMetrics();
        DisplayMetrics realMetrics = new DisplayMetrics();

        // getMetrics gives the area available to the app and getRealMetrics the full display, so
        // their quotient is the share in use.
        activity.getWindowManager().getDefaultDisplay().getMetrics(measureMetrics);
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);

        ratio = isLandscape ? (measureMetrics.widthPixels / (float)realMetrics.widthPixels):
                (measureMetrics.heightPixels / (float)realMetrics.heightPixels);

        for(int i = 0; i < aspectRatios.length; i++) {
            realRatio = aspectRatios[i];
            difference = Math.abs(realRatio - ratio);

            // Strict comparison keeps the first index on a tie. For example, a ratio of 0.92 is
            // 0.08 from 1, closer than 0.32 from 0.6, so it gives index 3.
            if(minDifference > difference) {
                minDifference = difference;
                index = i;
            }
        }

        // Index 1 is reported as 6 in landscape, so landscape callers never see mode 1 and
        // portrait callers never see mode 6.
        if(index == 1) {
            index = isLandscape ? 6 : 1;
        }

        return index;
    }

    public static void updateWindowMode(Activity activity) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Only mode 3 makes the window full screen; every other mode clears the flag.
            boolean isFull = ScreenUtils.getWindowMode(activity) == 3;

            if(isFull) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
