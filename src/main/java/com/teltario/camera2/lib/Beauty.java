/*
 * Wraps a native beauty-filter library behind Java methods that each log their start and elapsed
 * time. The library is loaded once, when the class is initialised, and a static flag records
 * whether the load worked. Every instance method checks that flag and only logs when the load
 * failed, so native code is never reached without the library. init stores the frame size and
 * passes the buffer and its length to native code, while setParameter, process and release forward
 * to their native counterparts.
 */
package com.teltario.camera2.lib;

import com.teltario.camera2.util2.AppLog;

public class Beauty {

    public static String tag = "PostProcess";
    /**
     * Shared by all instances. It stays false after a failed load, so each native call below is
     * skipped instead of throwing UnsatisfiedLinkError.
     */
    private static boolean libraryLoaded = false;
    private static BeautyCallback callback = null;

    static {
        // Runs once when the class is initialised, so the load has already been attempted before
        // any instance method checks libraryLoaded.
        loadLibrary();
    }

    private int width;
    private int height;

    public interface BeautyCallback {

    }

    public static void loadLibrary() {
        try {
            AppLog.logDebug(tag, "[BEAUTY] load BEAUTY lib+");
            long startLoadLibraryTime = System.currentTimeMillis();
            // Later calls return here without reloading. The elapsed-time log line appears only on
            // the first successful load.
            if (libraryLoaded) {
                AppLog.logDebug(tag, "[BEAUTY] load BEAUTY lib-");
                return;
            }
            System.loadLibrary("asus_camera_beauty");
            libraryLoaded = true;
            AppLog.logDebug(tag, "[BEAUTY] load BEAUTY lib- " + (System.currentTimeMillis() - startLoadLibraryTime) + "ms");

        } catch (Exception e) {
            libraryLoaded = false;
            AppLog.logError(tag, "[BEAUTY] Failed to load lib asus_camera_beauty.so", e);
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
            AppLog.logError(tag, "[BEAUTY] Failed to load lib asus_camera_beauty.so", new Exception(e));
        }
    }

    public void setParameter( int smooth, int slim, int eyes, int age, int redden) {

        AppLog.logDebug(tag, "[BEAUTY] setParameter+");
        long startTime = System.currentTimeMillis();

        // smooth and slim are integer-divided by three before reaching native code, while eyes,
        // age and redden pass through unchanged. For example, smooth 10 and slim 5 arrive as 3 and
        // 1.
        if (libraryLoaded)
            nativeSetParameter(smooth / 3, slim / 3, eyes, age, redden);
        else
            AppLog.logDebug(tag, "[BEAUTY] setParameter+, library not loaded");

        AppLog.logDebug(tag, "[BEAUTY] setParameter- " + (System.currentTimeMillis() - startTime) + "ms");
    }

    public void init(int width, int height, byte[] ree_buffer) {
        AppLog.logDebug(tag, "[BEAUTY] init+");
        long startTime = System.currentTimeMillis();

        this.width = width;
        this.height = height;

        // The buffer length is read only on this branch. A null buffer therefore throws
        // NullPointerException when the library is loaded, but is ignored when it is not.
        if (libraryLoaded)
            nativeInit(this.width, this.height, ree_buffer, ree_buffer.length);
        else
            AppLog.logDebug(tag, "[BEAUTY] init+, library not loaded");

        AppLog.logDebug(tag, "[BEAUTY] init- " + (System.currentTimeMillis() - startTime) + "ms");
    }

    public void setCallback(BeautyCallback mCallback) {
        callback = mCallback;
    }

    public void process(byte[] ree_buffer) {
        AppLog.logDebug(tag, "[BEAUTY] process+");
        long startTime = System.currentTimeMillis();

        if (libraryLoaded)
            nativeProcess(ree_buffer);
        else
            AppLog.logDebug(tag, "[BEAUTY] process+, library not loaded");

        AppLog.logDebug(tag, "[BEAUTY] process- " + (System.currentTimeMillis() - startTime) + "ms");
    }

    public void release() {
        AppLog.logDebug(tag, "[BEAUTY] release+");
        long startTime = System.currentTimeMillis();

        if (libraryLoaded)
            nativeRelease();
        else
            AppLog.logDebug(tag, "[BEAUTY] release+, library not loaded");

        AppLog.logDebug(tag, "[BEAUTY] release- " + (System.currentTimeMillis() - startTime) + "ms");
    }


    public native void nativeSetParameter(final int target_width, final int target_height, int blur, int thin, int eye);

    public native void nativeInit(final int screenEnd_width, final int screenEnd_height, byte[] ree_buffer, final int buf_size);

    public native void nativeProcess(byte[] ree_buffer);

    public native void nativeRelease();
}
