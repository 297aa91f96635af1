/*
 * Drives a whole video recording on the camera screen started with the video action: wait for the
 * record icon, start, pause, resume, then stop. Each step is checked by polling, through
 * screen.waitFor, the drawable resource ids of the shutter and pause buttons and the recording
 * indicator's visibility, because the camera work completes asynchronously. Stopping must start
 * the video player activity, and its video_path extra must name a file that exists on disk.
 */
package com.teltario.camera2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.view.View;
import android.widget.TextView;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.start.ClipEncoder;
import com.teltario.start.MediaThumbnails;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class, ClipEncoder.class,
        MediaThumbnails.Images.class, MediaThumbnails.Video.class})
public class RecordVideoTest {

    // Reads the drawable resource that the button's image was created from, through Robolectric's
    // drawable shadow; the view must be an ImageView or the cast throws.
    private static int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsPausesResumesAndSavesClip() throws Exception {
        // As the main page's video tile starts the camera.
        CameraScreen screen = CameraScreen.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setAction("action_mode_video"));
        View record = screen.view(R.id.button_second);
        View pause = screen.view(R.id.button_fourth);
        View indicator = screen.view(R.id.recording_indicator_layout);
        View stateIcon = screen.view(R.id.recording_state_icon);
        // Ready to record: the shutter shows the record icon.
        screen.waitFor(() -> icon(record) == R.drawable.asus_selfiemaster_ic_video_b);

        record.performClick();
        // Recording counts as started only when both the indicator and the pause button are shown.
        screen.waitFor(() -> indicator.isShown() && pause.isShown());
        TextView time = screen.view(R.id.text_playback_time);
        // A non-empty time text shows the recording clock has been written at least once before
        // pausing.
        screen.waitFor(() -> time.getText().length() > 0);

        pause.performClick();
        // Paused: the button offers to resume, and the state icon stays on instead of blinking.
        screen.waitFor(() -> icon(pause) == R.drawable.asus_selfiemaster_ic_video_resume_small_reddot_inside);
        assertEquals(View.VISIBLE, stateIcon.getVisibility());
        // A second tap on the same button resumes, so its icon returns to the pause icon.
        pause.performClick();
        screen.waitFor(() -> icon(pause) == R.drawable.asus_selfiemaster_ic_video_pause_s);

        // Tapping the record button again stops the recording and hands the clip to the player.
        record.performClick();
        Intent player = screen.waitForStarted("com.teltario.mediaviewer.VideoPlayActivity");
        screen.waitFor(() -> !indicator.isShown());
        // The clip path comes from the player intent, so the file check follows what was actually
        // handed on.
        File clip = new File(player.getStringExtra("video_path"));
        assertTrue(clip.exists());
        assertEquals(View.VISIBLE, screen.view(R.id.button_third).getVisibility());
        screen.close();
    }
}
