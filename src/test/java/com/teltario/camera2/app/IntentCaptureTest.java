package com.teltario.camera2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.start.MediaThumbnails;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class, CameraDeviceStandIn.JpegEncoder.class,
        ClipEncoder.class, MediaThumbnails.Images.class, MediaThumbnails.Video.class})
public class IntentCaptureTest {

    @Test
    public void imageCaptureIntentReviewsAndReturnsPhoto() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "requested.jpg");
        Uri outputUri = Uri.fromFile(output);
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outputUri));
        screen.waitForPreview(null);
        assertEquals(CaptureMode.INTENT_CAPTURE_MODE, screen.settings().getCurrentCaptureMode());

        screen.view(R.id.button_second).performClick();
        Intent review = screen.waitForStarted("com.teltario.camera2.ui.ReviewActivity", true);
        assertEquals("image/jpeg", review.getStringExtra("MINE"));
        assertTrue(new File(review.getStringExtra("filepath")).length() > 0);

        // Done on the review screen hands the picture back to the app that asked for it.
        ShadowActivity camera = shadowOf(screen.activity);
        camera.receiveResult(review, Activity.RESULT_OK, new Intent().setData(review.getData()));
        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, camera.getResultCode());
        assertEquals(review.getData(), camera.getResultIntent().getData());
        screen.close();
    }

    @Test
    public void videoCaptureIntentRecordsWithinLimitReviewsAndReturnsClip() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "requested.mp4");
        Uri outputUri = Uri.fromFile(output);
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30));
        View record = screen.view(R.id.button_second);
        screen.waitFor(() -> shadowOf(((ImageView) record).getDrawable()).getCreatedFromResId()
                == R.drawable.asus_selfiemaster_ic_video_b);
        assertEquals(CaptureMode.INTENT_VIDEO_MODE, screen.settings().getCurrentCaptureMode());

        record.performClick();
        screen.waitFor(() -> screen.view(R.id.recording_indicator_layout).isShown());
        // The recorder writes to the intent's output and stops by itself after 30 s.
        assertEquals(30_000, ClipEncoder.last.getMaxDuration());
        record.performClick();

        Intent review = screen.waitForStarted("com.teltario.camera2.ui.ReviewActivity", true);
        assertEquals("video/mp4", review.getStringExtra("MINE"));
        assertEquals(outputUri, review.getData());
        ShadowActivity camera = shadowOf(screen.activity);
        camera.receiveResult(review, Activity.RESULT_OK, new Intent().setData(review.getData()));
        assertEquals(Activity.RESULT_OK, camera.getResultCode());
        assertEquals(outputUri, camera.getResultIntent().getData());
        screen.close();
    }
}
