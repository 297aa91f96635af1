/*
 * Persists quick launch data and feature preferences; SettingManager treats 0 from a read as
 * success and discards any other result.
 */
package com.teltario.camera2.settings;

import com.teltario.camera2.capturemode.list.ModeList;

interface SettingStore {

    int writeQuickLaunchSettings(QuickLaunchData data);
    int readQuickLaunchSettings(QuickLaunchData data);

    int readFeatureSettings(ModeList capabilityConfig,
                            CameraPrefs prefs);
    int writeFeatureSettings(CameraPrefs data);
}
