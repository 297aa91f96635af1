/*
 * Records a clip on the camera screen, started in video mode. A capture tap starts the recorder.
 * Two taps on the pause/resume button switch the shown state to paused and back to recording. A
 * second capture tap stops recording and must open the player on the recorded file. The recorder
 * is reached by reflection through the activity's controller and its camera device, so renaming
 * either field breaks this test.
 */
package com.teltario.selfiemaster.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;

import com.teltario.mediaviewer.VideoPlayActivity;
import com.teltario.start.DeviceCamera;
import com.teltario.start.DeviceRenderScript;
import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DeviceRenderScript.class})
public class RecordVideoTest {

    @Test
    public void recordPauseResumeAndStopOpensTheClipInThePlayer() throws Exception {
        CameraActivity activity = CameraHost.start("action_mode_video");
        View capture = activity.findViewById(R.id.camera_video_capture_btn);
        View pauseResume = activity.findViewById(R.id.video_record_pause_resume_btn);

        capture.performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "cameraDevice"), "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_record_chronometer).getVisibility());
        pauseResume.performClick();
        // Idling the main looper lets any work posted by the click run before the indicator's
        // visibility is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_state_pause).getVisibility());
        pauseResume.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_state_recording).getVisibility());
        capture.performClick();

        // nextStarted polls up to 250 times at 20 ms, about five seconds, for the player intent;
        // if none comes it returns null and the next line fails with a NullPointerException.
        Intent player = CameraHost.nextStarted(activity);
        assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        // Play mode 2 and the recorder shadow's own output path together tie the player to the
        // clip just recorded, not to some other file.
        assertEquals(2, player.getIntExtra("video_play_mode", 0));
        assertEquals(shadowOf(recorder).getOutputPath(), player.getStringExtra("video_path"));
        // The chronometer shown while recording must be hidden again once recording stops.
        assertEquals(View.GONE, activity.findViewById(R.id.video_record_chronometer).getVisibility());
    }
}
