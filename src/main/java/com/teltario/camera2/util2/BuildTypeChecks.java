/*
 * Reports the device build type from Build.TYPE, read once at class load into two flags, plus a
 * flag check that always returns false.
 */
package com.teltario.camera2.util2;

import android.os.Build;

public class BuildTypeChecks {

    private static final boolean userdebug = "userdebug".equals(Build.TYPE);
    private static final boolean eng = "eng".equals(Build.TYPE);

    public static boolean isFlagDisabled() {
        return false;
    }

    public static boolean isUserdebug() {
        return userdebug;
    }

    public static boolean isEng() {
        return eng;
    }

}
