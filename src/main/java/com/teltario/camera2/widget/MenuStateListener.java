/*
 * Callbacks for a menu being shown, hidden, reset or dismissed.
 */
package com.teltario.camera2.widget;

public interface MenuStateListener {
        void onMenuShown();
        void onMenuHidden();
        void onMenuReset();
        void onMenuDismissed();
    }
