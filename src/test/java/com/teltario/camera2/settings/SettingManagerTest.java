package com.teltario.camera2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltario.camera2.TestCameras;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.list.ModeList;
import com.teltario.camera2.capturemode.list.ModeListRegistry;
import com.teltario.camera2.feature.FlashFeature.FlashMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {

    /** Settings saved on pause are what the next start of the camera screen loads. */
    @Test
    public void settingsSavedOnPauseAreLoadedOnResume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCameras.add(context);
        ModeList modeList = ModeListRegistry.getCameraModeList(context);
        AbstractModeInfo back = modeList.getMode("0", CaptureMode.AUTO_CAPTURE_MODE).getModeInfo();

        SettingManager paused = new SettingManager(context, modeList);
        paused.initSettings();
        paused.setModeConfig(back);
        assertTrue(paused.setFlash(FlashMode.FLASH_ON));
        paused.applySettings();

        SettingManager resumed = new SettingManager(context, modeList);
        resumed.initSettings();
        resumed.setModeConfig(back);
        assertEquals(FlashMode.FLASH_ON, resumed.getCaptureSetting());
    }
}
