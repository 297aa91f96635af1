package com.teltario.camera2.widget;

/**
 * Implementers may pass the mode on to child views, as TopBarLayout does for its buttons.
 */
public interface ModeSettable {

    /**
     * Set the View to specific mode.
     *
     * @param mode The mode to change to.
     */
    void setMode(int mode, boolean isCameraChanged);
}
