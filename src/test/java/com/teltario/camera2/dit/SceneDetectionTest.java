package com.teltario.camera2.dit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.camera2.TestCameras;
import com.teltario.camera2.capability.Camera2Capability;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capture.Camera2Base;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.capture3.CameraStateMachine.CameraState;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.dit.request.FilterChainService;
import com.teltario.camera2.dit.request.SceneInfo;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dit.PostProcessAlgorithm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class})
public class SceneDetectionTest {

    @Test
    public void darkPreviewFrameIsDetectedAsLowLight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCameras.add(context);
        Bitmap dark = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.rgb(12, 12, 12));
        CameraDeviceStandIn.picture = dark;

        FilterChainService dit = FilterChainService.getInstance();
        dit.onParamsChanged(100, 33000);
        for (int i = 0; i < 500 && dit.getStatus() != FilterChainService.Status.IDLE; i++) Thread.sleep(10);

        Camera2Base camera = new Camera2Base(context, null);
        // The controller's part: preview frames go to scene detection.
        camera.addCaptureListener(new VideoRecorderBase.CaptureListener() {
            @Override public void onCaptureCompleted(FrameInfo.ExifData exifData) {}
            @Override
            public void onCaptureResult(FrameInfoRetainer retainer) {
                dit.submitCapture(CaptureMode.AUTO_CAPTURE_MODE, FlashFeature.FlashMode.FLASH_OFF,
                        retainer.acquire(), HdrFeature.HdrMode.HDR_OFF);
            }
        });
        CameraManager manager = context.getSystemService(CameraManager.class);
        camera.setCameraDevice(new Camera2Capability("0", manager.getCameraCharacteristics("0"), new CameraDefaults()));
        for (int i = 0; i < 500 && camera.getCallbackSnapshot() != CameraState.OPENED; i++) Thread.sleep(10);
        camera.setSurfaceConfig(new SurfaceConfig.SurfaceConfigBuilder()
                .setPictureSize(new Size(640, 480)).setFormat(ImageFormat.JPEG)
                .setOutputSize(new Size(64, 48)).build());

        for (int i = 0; i < 500 && dit.getLastScene() == null; i++) Thread.sleep(10);
        SceneInfo scene = dit.getLastScene();
        assertNotNull(scene);
        assertEquals(PostProcessAlgorithm.DIT_LLHDR.ordinal(), scene.getPostProcessAlg());
        assertEquals(4, scene.getPostProcessFrameCount());
        camera.release();
    }
}
