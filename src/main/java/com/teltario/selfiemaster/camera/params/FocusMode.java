/*
 * Lists focus modes, from auto through continuous, macro and EDOF to fixed.
 */
package com.teltario.selfiemaster.camera.params;

public enum FocusMode {
    FOCUS_MODE_AUTO,
    FOCUS_MODE_INFINITY,
    FOCUS_MODE_CONTINUOUS_PICTURE,
    FOCUS_MODE_CONTINUOUS_VIDEO,
    FOCUS_MODE_MACRO,
    FOCUS_MODE_EDOF,
    FOCUS_MODE_FIXED
}
