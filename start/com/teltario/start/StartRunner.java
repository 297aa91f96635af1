/*
 * Runs the app's start as one Robolectric JUnit test, with native graphics and the listed shadow
 * classes in place.
 */
package com.teltario.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

/** The README's start command runs this under Robolectric; AppStart does the work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceCamera.class, DeviceRenderScript.class, CameraDeviceStandIn.class,
        CameraDeviceStandIn.FramedImage.class, CameraDeviceStandIn.JpegEncoder.class, MediaThumbnails.Images.class,
        MediaThumbnails.Video.class, MediaScannerShadow.class, ClipEncoder.class})
public class StartRunner {

    @Test
    public void start() throws IOException {
        // Both construction and run get the JVM system properties, so values set with -D reach
        // each step.
        new AppStart(System.getProperties()).run(System.getProperties());
    }
}
