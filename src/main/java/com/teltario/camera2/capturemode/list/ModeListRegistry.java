/*
 * Lazily creates and caches one instance each of the camera, basic and simple mode lists. The
 * context is needed only on the first call for a given list, and that call throws
 * IllegalArgumentException if the context is null. Later calls return the cached list and ignore
 * the context, even a null one.
 */
package com.teltario.camera2.capturemode.list;

import android.content.Context;

public class ModeListRegistry {
    private static ModeList cameraModeList;
    private static ModeList simpleModeList;
    private static ModeList basicModeList;

    public static ModeList getCameraModeList(Context context) {
        if (cameraModeList == null) {
            if (context == null)
                throw new IllegalArgumentException("The context can not be null");
            cameraModeList = new CameraModeList(context);
        }
        return cameraModeList;
    }

    public static ModeList getBasicModeList(Context context) {
        if (basicModeList == null) {
            if (context == null)
                throw new IllegalArgumentException("The context can not be null");
            basicModeList = new BasicModeList(context);
        }
        return basicModeList;
    }

    public static ModeList getSimpleModeList(Context context) {
        if (simpleModeList == null) {
            if (context == null)
                throw new IllegalArgumentException("The context can not be null");
            simpleModeList = new SimpleModeList(context);
        }
        return simpleModeList;
    }
}
