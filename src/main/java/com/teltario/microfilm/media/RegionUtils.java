package com.teltario.microfilm.media;

import java.util.Locale;

/**
 * Tells whether the device is set to a region whose users share through the Baidu or Tencent
 * cloud apps (mainland China).
 */
public class RegionUtils {

    private static boolean isChinaMainland() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public static boolean isBaiduRegion() {
        return isChinaMainland();
    }

    public static boolean isTencentRegion() {
        return isChinaMainland();
    }
}
