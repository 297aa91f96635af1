/*
 * Robolectric tests that start CameraActivity with the image and video capture intents, both with
 * and without EXTRA_OUTPUT. Each test takes a picture or records a clip and waits for the review
 * screen the camera starts for a result. answerReview then runs that review screen, taps a button
 * on it and feeds its result back to the camera. Each test then checks what the camera returns to
 * its caller: the requested URI, a small bitmap, or the recorded clip's URI.
 */
package com.teltario.camera2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.start.ClipEncoder;
import com.teltario.start.MediaThumbnails;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.ui.ReviewActivity;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * JpegEncoder and ClipEncoder are shadowed as well, so photos and clips are really written. The
 * video tests also read ClipEncoder.last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class, CameraDeviceStandIn.JpegEncoder.class,
        ClipEncoder.class, MediaThumbnails.Images.class, MediaThumbnails.Video.class})
public class IntentCaptureTest {
    // It is compared with the component's class name, so it must be fully qualified.
    private static final String REVIEW = "com.teltario.camera2.ui.ReviewActivity";

    /** The review screen the camera started, where the user taps the button given; the camera gets its result. */
    private static void answerReview(CameraScreen screen, Intent review, int button) {
        // The review activity is built from the exact intent the camera sent, and the chosen
        // button is clicked. Its result code and intent go back through receiveResult, which needs
        // the intent to have been started for result.
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class, review).setup().get();
        activity.findViewById(button).performClick();
        shadowOf(screen.activity).receiveResult(review, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void imageCaptureIntentReviewsRetakesAndReturnsPhotoInRequestedFile() throws Exception {
        // The output file lives in the cache dir. Its length is compared later with the file the
        // review names.
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "requested.jpg");
        Uri outputUri = Uri.fromFile(output);
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outputUri));
        screen.waitForPreview(null);
        // The image capture action puts the screen into INTENT_CAPTURE_MODE.
        assertEquals(CaptureMode.INTENT_CAPTURE_MODE, screen.settings().getCurrentCaptureMode());

        screen.view(R.id.button_second).performClick();
        // Passing true takes the intent from the started-for-result list, which receiveResult in
        // answerReview relies on.
        Intent review = screen.waitForStarted(REVIEW, true);
        // Retake returns to the camera, which shoots again.
        answerReview(screen, review, R.id.review_retake);
        // Retake leaves the camera open instead of finishing it.
        assertFalse(screen.activity.isFinishing());
        // pauseAndResume waits for a fresh preview, which enables the shutter again for the second
        // shot.
        screen.pauseAndResume();
        screen.view(R.id.button_second).performClick();
        review = screen.waitForStarted(REVIEW, true);
        // The extra is named MINE, and that is the name the review intent carries.
        assertEquals("image/jpeg", review.getStringExtra("MINE"));
        // The photo is written to the file the caller named, and that is what review returns.
        assertEquals(outputUri, review.getData());
        // The filepath extra names the written file. Matching lengths tie that file to the
        // requested output.
        long photo = new File(review.getStringExtra("filepath")).length();
        assertTrue(photo > 0);
        assertEquals(photo, output.length());

        // Done on the review screen hands the picture back to the app that asked for it.
        answerReview(screen, review, R.id.review_done);
        ShadowActivity camera = shadowOf(screen.activity);
        // Done finishes the camera with RESULT_OK and the requested URI.
        assertTrue(screen.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, camera.getResultCode());
        assertEquals(outputUri, camera.getResultIntent().getData());
        screen.close();
    }

    @Test
    public void imageCaptureIntentWithoutOutputReturnsSmallBitmap() throws Exception {
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction(MediaStore.ACTION_IMAGE_CAPTURE));
        screen.waitForPreview(null);
        screen.view(R.id.button_second).performClick();
        answerReview(screen, screen.waitForStarted(REVIEW, true), R.id.review_done);

        // Without EXTRA_OUTPUT, the result carries a bitmap in the data extra. The assertion
        // message prints its size if the bounds check fails.
        Bitmap data = shadowOf(screen.activity).getResultIntent().getParcelableExtra("data");
        // The bitmap must be non-empty and no more than 400 px on either side.
        assertTrue(data.getWidth() + "x" + data.getHeight(), data.getWidth() > 0 && data.getWidth() <= 400 && data.getHeight() <= 400);
        screen.close();
    }

    @Test
    public void videoCaptureIntentRecordsWithinLimitReviewsAndReturnsClip() throws Exception {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "requested.mp4");
        Uri outputUri = Uri.fromFile(output);
        // EXTRA_DURATION_LIMIT is given in seconds, and the encoder shows it as 30_000 ms.
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30));
        View record = screen.view(R.id.button_second);
        // Waiting for the video icon on the shutter shows that the video mode's UI is in place
        // before recording starts.
        screen.waitFor(() -> shadowOf(((ImageView) record).getDrawable()).getCreatedFromResId()
                == R.drawable.asus_selfiemaster_ic_video_b);
        assertEquals(CaptureMode.INTENT_VIDEO_MODE, screen.settings().getCurrentCaptureMode());

        record.performClick();
        // The second click must come after recording has begun, so the test waits for the
        // recording indicator.
        screen.waitFor(() -> screen.view(R.id.recording_indicator_layout).isShown());
        // The recorder writes to the intent's output and stops by itself after 30 s.
        assertEquals(30_000, ClipEncoder.last.getMaxDuration());
        // The second click stops recording, which leads to the review screen.
        record.performClick();

        Intent review = screen.waitForStarted(REVIEW, true);
        assertEquals("video/mp4", review.getStringExtra("MINE"));
        assertEquals(outputUri, review.getData());
        answerReview(screen, review, R.id.review_done);
        ShadowActivity camera = shadowOf(screen.activity);
        assertEquals(Activity.RESULT_OK, camera.getResultCode());
        assertEquals(outputUri, camera.getResultIntent().getData());
        screen.close();
    }

    @Test
    public void videoCaptureIntentWithoutOutputReturnsClipAndOpensNoPlayer() throws Exception {
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction(MediaStore.ACTION_VIDEO_CAPTURE));
        View record = screen.view(R.id.button_second);
        screen.waitFor(() -> shadowOf(((ImageView) record).getDrawable()).getCreatedFromResId()
                == R.drawable.asus_selfiemaster_ic_video_b);
        record.performClick();
        screen.waitFor(() -> screen.view(R.id.recording_indicator_layout).isShown());
        record.performClick();

        Intent review = screen.waitForStarted(REVIEW, true);
        File clip = new File(review.getStringExtra("filepath"));
        // Without an output, the clip gets a name starting with V_ and ending in .mp4, and it must
        // not be empty.
        assertTrue(clip.getName(), clip.getName().startsWith("V_") && clip.getName().endsWith(".mp4") && clip.length() > 0);
        assertEquals(Uri.fromFile(clip), review.getData());
        // Only the review screen opens, no video player.
        for (Intent started; (started = screen.nextStarted()) != null; ) {
            assertNotEquals("com.teltario.mediaviewer.VideoPlayActivity", started.getComponent().getClassName());
        }
        answerReview(screen, review, R.id.review_done);
        // The caller receives the URI of the clip that was reviewed.
        assertEquals(Uri.fromFile(clip), shadowOf(screen.activity).getResultIntent().getData());
        screen.close();
    }
}
