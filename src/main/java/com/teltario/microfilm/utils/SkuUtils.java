package com.teltario.microfilm.utils;

import com.teltario.camera2.util2.SystemPropertyReader;

/**
 * Build SKU checks. The SKU's country is the one in ro.config.versatility, the same property the
 * widget reads for its country; "inspire" is the user's opt-in to usage reports, off when its
 * property is "0".
 */
public class SkuUtils {

    public static boolean isCnSku() {
        return "CN".equalsIgnoreCase(SystemPropertyReader.getStringWithDefault("ro.config.versatility", ""));
    }

    public static boolean isInspireDisabled() {
        return "0".equals(SystemPropertyReader.getStringWithDefault("persist.sys.inspire", "1"));
    }
}
