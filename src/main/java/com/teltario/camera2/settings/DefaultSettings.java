/*
 * A SettingManager subclass that keeps the parent's construction and answers applySettings with
 * the fixed code 3.
 */
package com.teltario.camera2.settings;

import android.content.Context;

import com.teltario.camera2.capturemode.list.ModeList;

public class DefaultSettings extends SettingManager {

    DefaultSettings(Context context, ModeList modes) {
        super(context, modes);
    }

    @Override
    public int applySettings() {
        return 3;
    }
}
