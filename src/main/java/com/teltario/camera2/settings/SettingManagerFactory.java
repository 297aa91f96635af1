/*
 * Hands out two lazily created, process-wide settings managers: a plain SettingManager and a
 * DefaultSettings one. Each keeps the context and ModeList from its first call.
 */
package com.teltario.camera2.settings;

import android.content.Context;

import com.teltario.camera2.capturemode.list.ModeList;

public class SettingManagerFactory {
    private static SettingManager sSettingManager = null;
    private static SettingManager sCompatSettingManager = null;

    public static SettingManager getSettingManager(Context context, ModeList capabilityProvider) {
        if (sSettingManager == null) {
            sSettingManager = new SettingManager(context, capabilityProvider);
        }
        return sSettingManager;
    }
    /**
     * Later calls return the cached instance and ignore their arguments.
     */
    public static SettingManager getCompatSettingManager(
            Context context, ModeList capabilityProvider) {
        if (sCompatSettingManager == null) {
            sCompatSettingManager = new DefaultSettings(context, capabilityProvider);
        }
        return sCompatSettingManager;
    }
}
