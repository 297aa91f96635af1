/*
 * Opens the camera screen with CameraDeviceStandIn's camera device and framed-image shadows
 * installed, waits until the preview streams, and checks the default state. It expects the first
 * button enabled, the top bar visible, beauty capture mode on camera id "1" and a beauty button,
 * then closes the screen.
 */
package com.teltario.camera2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class})
public class OpenCameraTest {

    @Test
    public void opensBeautyCaptureWithPreview() throws Exception {
        // open() is called without an intent here, while the video test passes one carrying an
        // action.
        CameraScreen screen = CameraScreen.open();
        // The camera streams its preview, and the photo buttons are enabled once it runs.
        screen.waitForPreview(null);
        assertTrue(screen.view(R.id.button_first).isEnabled());
        assertEquals(View.VISIBLE, screen.view(R.id.top_bar_layout).getVisibility());
        // Beauty capture on the front camera, with its beauty button.
        assertEquals(CaptureMode.BEAUTY_CAPTURE_MODE, screen.settings().getCurrentCaptureMode());
        assertEquals("1", screen.settings().getCurrentCameraId());
        assertNotNull(screen.view(R.id.camera_video_ui_beautification_btn));
        screen.close();
    }
}
