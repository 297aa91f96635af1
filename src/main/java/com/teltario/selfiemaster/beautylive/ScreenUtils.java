/*
 * Reads screen geometry from the default display of an activity's window: the usable size via
 * getMetrics, the full size via getRealMetrics, and the status bar height from a system dimension
 * resource. The navigation bar height is the gap between real and usable heights, and the ratio
 * checks compare long to short side so orientation does not matter.
 */
package com.teltario.selfiemaster.beautylive;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

import java.util.Locale;

public class ScreenUtils {
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found, so the height stays 0.
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    public static Size getScreenSize(Activity activity, boolean applyMetric) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // True gives the usable area, which can be smaller than the real display; false gives the
        // full real size.
        if(applyMetric) activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        else activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        return new Size(displayMetrics.widthPixels,displayMetrics.heightPixels);
    }

    public static ScreenRatio getScreenRatio(Activity activity) {
        Size size = getRealScreenSize(activity);

        int length0 = size.getWidth();
        int length1 = size.getHeight();

        // Checks run in declaration order 4:3, 16:9, 18:9 and the first match wins; a size
        // matching none throws.
        for(ScreenRatio ratio: ScreenRatio.values()){
            if(ratio.matchesRatio(length0, length1)) return ratio;
        }

        throw new IllegalArgumentException(String.format(Locale.getDefault(),"Unknown screen ratio = (%d, %d)", length0, length1));
    }

    public static int getNavigationBarHeight(Activity activity) {
        int navigationBarHeight = 0;

        int screenHeight = getScreenSize(activity, true).getHeight();
        int realScreenHeight = getRealScreenSize(activity).getHeight();

        // E.g. a real height of 2160 and a usable height of 2028 give 132; if the two are equal
        // the result stays 0.
        if (realScreenHeight > screenHeight){
            navigationBarHeight = realScreenHeight - screenHeight;
        }

        return navigationBarHeight;
    }

    public static boolean isFullScreenRatio(Activity activity) {
        Size size = getRealScreenSize(activity);

        int length0 = size.getWidth();
        int length1 = size.getHeight();
        // E.g. 1080x2160 in either orientation gives 2.0, inside the band, so it counts as
        // full-screen.
        float ratio = length0 < length1 ? ((float) length1 / (float) length0) : ((float) length0 / (float) length1);
        // long side : short side between 1.9 and 2.1, in either orientation
        if (ratio <= 2.1f && ratio >= 1.9f) {
            return true;
        }
        return false;
    }

    public static Size getRealScreenSize(Activity activity) {
        return getScreenSize(activity, false);
    }
}
