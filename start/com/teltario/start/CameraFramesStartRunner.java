package com.teltario.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

/**
 * The start under Robolectric's legacy graphics, where the camera2 stand-in's frames reach the app's ImageReaders, so
 * that a camera2 still capture reaches its file; its screenshots show no pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {DeviceCamera.class, DeviceRenderScript.class, CameraDeviceStandIn.class,
        CameraDeviceStandIn.FramedImage.class, CameraDeviceStandIn.JpegEncoder.class, MediaThumbnails.Images.class,
        MediaThumbnails.Video.class, MediaScannerShadow.class})
public class CameraFramesStartRunner {

    @Test
    public void start() throws IOException {
        new AppStart(System.getProperties()).run(System.getProperties());
    }
}
