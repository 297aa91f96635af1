package com.teltario.camera2.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.camera2.TestCameras;
import com.teltario.camera2.capability.Camera2Capability;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capture3.CameraStateMachine.CameraState;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.image.storage.ImageStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class})
public class VideoRecordingTest {

    @Test
    public void recordsToTheMp4FileImageStorageNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCameras.add(context);
        CameraDeviceStandIn.picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        CameraManager manager = context.getSystemService(CameraManager.class);
        Camera2Base camera = new Camera2Base(context, null);
        camera.setCameraDevice(new Camera2Capability("0", manager.getCameraCharacteristics("0"), new CameraDefaults()));
        assertEquals(CameraState.OPENED, Camera2BasePreviewTest.awaitState(camera, CameraState.OPENED));

        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch saved = new CountDownLatch(1);
        Object[] result = new Object[2];
        camera.addRecordingListener(new VideoRecorderBase.RecordingListener() {
            @Override public void onRecordingPrepared(VideoRecorderBase recorder) {}
            @Override public void onRecordingStarted(VideoRecorderBase recorder) { started.countDown(); }
            @Override public void onRecordingStopped(VideoRecorderBase recorder, File outputFile, Size videoSize) {}
            @Override public void onRecordingPaused(VideoRecorderBase recorder) {}
            @Override public void onRecordingResumed(VideoRecorderBase recorder) {}
            @Override public void onRecordingReleased(VideoRecorderBase recorder) {}
            @Override
            public void onRecordingSaved(VideoRecorderBase recorder, File outputFile, Size videoSize) {
                result[0] = outputFile;
                result[1] = videoSize;
                saved.countDown();
            }
        });

        ImageStorage.getInstance().updateDirectory();
        File file = ImageStorage.getInstance().createOutputFile(2);
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_480P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2_000_000, 30, 640, 480,
                MediaRecorder.AudioEncoder.AAC, 128_000, 44100, 1);
        camera.startRecording(null, profile, file,
                new CaptureParams.CaptureParamsBuilder().setSizeLimit(0).build(), false);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertEquals(CameraState.VIDEO_RECORD_STARTED, camera.getCallbackSnapshot());

        camera.shutdown();
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        assertTrue(((File) result[0]).getName().matches("V_\\d{8}_\\d{6}(_\\d+)?\\.mp4"));
        assertEquals(new Size(640, 480), result[1]);
        camera.release();
    }
}
