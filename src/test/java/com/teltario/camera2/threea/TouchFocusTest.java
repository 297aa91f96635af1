package com.teltario.camera2.threea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.camera2.TestCameras;
import com.teltario.camera2.capability.Camera2Capability;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capture.Camera2Base;
import com.teltario.camera2.capture3.CameraStateMachine.CameraState;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.capture4.MeteringRegions;
import com.teltario.camera2.imaging.CoordinateTranslator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class})
public class TouchFocusTest {

    @Test
    public void touchFocusLocksFocusAndReportsTheRegion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCameras.add(context);
        CameraDeviceStandIn.picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        CameraManager manager = context.getSystemService(CameraManager.class);
        Camera2Capability capability = new Camera2Capability("0", manager.getCameraCharacteristics("0"), new CameraDefaults());
        Camera2Base camera = new Camera2Base(context, null);
        camera.setCameraDevice(capability);
        for (int i = 0; i < 500 && camera.getCallbackSnapshot() != CameraState.OPENED; i++) Thread.sleep(10);
        camera.setSurfaceConfig(new SurfaceConfig.SurfaceConfigBuilder()
                .setPictureSize(new Size(640, 480)).setFormat(ImageFormat.JPEG)
                .setOutputSize(new Size(64, 48)).build());
        for (int i = 0; i < 500 && camera.getCallbackSnapshot() != CameraState.CAMERA_PREVIEWING; i++) Thread.sleep(10);

        CoordinateTranslator translator = new CoordinateTranslator();
        translator.setActiveRect(new Rect(0, 0, 640, 480));
        ThreeAManager threeA = new ThreeAManager(translator);
        camera.addStateListener(threeA.getResultListener());
        CountDownLatch focused = new CountDownLatch(1);
        Object[] regions = new Object[1];
        threeA.addListener(new ThreeAManager.ThreeAListener() {
            @Override public void onFocusStarted() {}
            @Override public void onContinuousFocus() {}
            @Override public void onFocusRegionsChanged(List<Point> focusRegions) {}
            @Override public void onWhiteBalanceRegionsChanged(List<Point> whiteBalanceRegions) {}
            @Override
            public void onMeteringRegionsChanged(List<Point> meteringRegions) {
                regions[0] = meteringRegions;
                focused.countDown();
            }
        });

        // What touchFocus asks of the mode: a 250 x 250 touch-focus region around the point.
        Point point = new Point(500, 300);
        MeteringRegions request = new MeteringRegions(MeteringRegions.MeteringMode.TOUCH_AUTO_FOCUS, false, false);
        request.addRects(translator.toSensorRects(new Rect[]{new Rect(375, 175, 625, 425)}));
        request.addPoint(point);
        assertTrue(camera.applyMeteringRegions(request));
        assertTrue(focused.await(10, TimeUnit.SECONDS));
        assertEquals(new Point(500, 300), ((List<?>) regions[0]).get(0));
        camera.release();
    }
}
