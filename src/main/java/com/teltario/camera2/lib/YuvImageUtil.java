/*
 * Loads a native YUV helper library once, when the class is initialised, and exposes a transform
 * on an NV21 byte buffer that takes a width, a height, a rotation and a mirror flag. A static flag
 * records whether loading succeeded. When it did not, flipNV21 logs an error and returns instead
 * of calling native code.
 */
package com.teltario.camera2.lib;

import com.teltario.camera2.util2.AppLog;

public class YuvImageUtil {
    public static String tag = "PostProcess";
    private static boolean libraryLoaded = false;

    static {
        loadLibrary();
    }

    public static void loadLibrary() {
        try {
            AppLog.logDebug(tag, "[YuvImageUtil] load YUV_UTIL lib+");
            long startLoadLibraryTime = System.currentTimeMillis();
            if (libraryLoaded) {
                AppLog.logDebug(tag, "[YuvImageUtil] load YUV_UTIL lib-");
                return;
            }
            System.loadLibrary("yuv_util");
            libraryLoaded = true;
            AppLog.logDebug(tag, "[YuvImageUtil] load YUV_UTIL lib- " + (System.currentTimeMillis() - startLoadLibraryTime) + "ms");

        } catch (Exception e) {
            libraryLoaded = false;
            AppLog.logError(tag, "[YuvImageUtil] Failed to load lib yuv_util.so", e);
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
            AppLog.logError(tag, "[YuvImageUtil] Failed to load lib yuv_util.so", new Exception(e));
        }
    }

    private native int nativeFlipNV21(byte[] yuv, int width, int height, int rotation, boolean mirror);

    public void flipNV21(byte[] yuv, int width, int height, int rotation, boolean mirror) {
        // This check comes before the timing and debug logs, so with no library each call costs
        // only one error log.
        if (!libraryLoaded) {
            AppLog.logError(tag, "[YuvImageUtil] yuv_util.so is not loaded, unable to flipNV21");
            return;
        }
        AppLog.logDebug(tag, "[YuvImageUtil] flipNV21+");
        long startTime = System.currentTimeMillis();

        nativeFlipNV21(yuv, width, height, rotation, mirror);

        AppLog.logDebug(tag, "[YuvImageUtil] flipNV21- " + (System.currentTimeMillis() - startTime) + "ms");
    }
}
