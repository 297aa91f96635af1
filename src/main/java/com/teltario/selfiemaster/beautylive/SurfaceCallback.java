/*
 * Callback used to report a SurfaceHolder once its surface is ready.
 */
package com.teltario.selfiemaster.beautylive;

import android.view.SurfaceHolder;

public interface SurfaceCallback {
    void onSurfaceReady(SurfaceHolder holder);
}
