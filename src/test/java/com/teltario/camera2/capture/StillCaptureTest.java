package com.teltario.camera2.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.util.Size;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.camera2.TestCameras;
import com.teltario.camera2.capability.Camera2Capability;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.capture3.CameraStateMachine.CameraState;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.image.storage.ImageStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class})
public class StillCaptureTest {

    /** An open, previewing camera whose captured frames are saved as the controller does. */
    private static Camera2Base previewingCameraSavingTo(CountDownLatch saved, String[] savedPath) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCameras.add(context);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        CameraDeviceStandIn.picture = picture;
        CameraDeviceStandIn.iso = 200;

        Camera2Base camera = new Camera2Base(context, null);
        CameraManager manager = context.getSystemService(CameraManager.class);
        camera.setCameraDevice(new Camera2Capability("0", manager.getCameraCharacteristics("0"), new CameraDefaults()));
        Camera2BasePreviewTest.awaitState(camera, CameraState.OPENED);
        camera.setSurfaceConfig(new SurfaceConfig.SurfaceConfigBuilder()
                .setPictureSize(new Size(640, 480)).setFormat(ImageFormat.JPEG)
                .setOutputSize(new Size(320, 240)).build());
        assertEquals(CameraState.CAMERA_PREVIEWING, Camera2BasePreviewTest.awaitState(camera, CameraState.CAMERA_PREVIEWING));

        // The controller's part: each captured frame is saved to the file ImageStorage names.
        ImageStorage.getInstance().updateDirectory();
        ImageSaver.getInstance().setListener((FrameInfo image, String path) -> {
            savedPath[0] = path;
            saved.countDown();
        });
        camera.addExtSessionListener(new VideoRecorderBase.ExtSessionListener() {
            @Override public void onExtStarted() {}
            @Override public void onExtStopped() {}
            @Override public void onExtError() {}
            @Override
            public void onExtProgress(int progress, int size, FrameInfoRetainer retainer) {
                FrameInfo frame = retainer.acquire();
                ImageSaver.getInstance().saveImage(frame, ImageStorage.getInstance().createOutputFile(frame.getFormat()));
            }
        });
        return camera;
    }

    @Test
    public void takePictureSavesJpegWithExif() throws Exception {
        CountDownLatch saved = new CountDownLatch(1);
        String[] savedPath = new String[1];
        Camera2Base camera = previewingCameraSavingTo(saved, savedPath);

        assertTrue(camera.validateParams(new CaptureParams.CaptureParamsBuilder()
                .setBurst(CaptureParams.BurstConfig.single()).setJpegQuality(90).build()));
        assertTrue(saved.await(10, TimeUnit.SECONDS));

        File file = new File(savedPath[0]);
        assertTrue(file.getName().matches("P_\\d{8}_\\d{6}(_\\d+)?\\.jpg"));
        Bitmap stored = BitmapFactory.decodeFile(file.getPath());
        assertEquals(640, stored.getWidth());
        assertTrue(Color.red(stored.getPixel(320, 240)) > 150);
        ExifInterface exif = new ExifInterface(file.getPath());
        assertEquals("200", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        assertEquals(0.01, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-9);
        camera.release();
    }

    @Test
    public void hdrBracketSavesOneFilePerExposure() throws Exception {
        CountDownLatch saved = new CountDownLatch(3);
        Camera2Base camera = previewingCameraSavingTo(saved, new String[1]);

        assertTrue(camera.validateParams(new CaptureParams.CaptureParamsBuilder()
                .setBurst(CaptureParams.BurstConfig.hdr(-2, 0, 2)).setJpegQuality(90).build()));
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        camera.release();
    }
}
