package com.teltario.selfiemaster.view;

import android.view.View;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.SurfaceCallback;
import com.teltario.selfiemaster.camera.CameraActivity;
import com.teltario.selfiemaster.camera.CameraActivityController;
import com.teltario.selfiemaster.component.BlinkController;
import com.teltario.selfiemaster.component.ChronometerController;

/**
 * Video variant of BaseView. The controller suspends the view while it records, and that is when
 * the recording state shows: the blinking recording (or pause) icon, the chronometer and the
 * pause/resume button in place of the viewer button. While recording, only the capture button
 * (stop) and the pause/resume button take clicks.
 */
public class VideoView extends BaseView {

    // Set in initLayout, which runs from the base constructor: no field initializers here.
    private ChronometerController chronometer;
    private BlinkController recordingBlink;
    private BlinkController pauseBlink;

    public VideoView(CameraActivity activity,
                     CameraActivityController camera,
                     SurfaceCallback callback) {
        super(activity, camera, callback);
    }

    @Override
    public void initLayout() {
        getCaptureButton().setImageResource(R.drawable.video_capture_btn);
        chronometer = new ChronometerController(getRecordChronometer());
        recordingBlink = new BlinkController(activity, getRecordingIcon());
        pauseBlink = new BlinkController(activity, getPauseIcon());
    }

    @Override
    public void onClick(View v) {
        if (!isSuspended()) {
            super.onClick(v);
            return;
        }
        switch (v.getId()) {
            case R.id.camera_video_capture_btn:
                camera.takeCapture();
                break;
            case R.id.video_record_pause_resume_btn:
                if (camera.isRecordingPaused()) {
                    camera.resumeRecording();
                } else {
                    camera.pauseRecording();
                }
                showPaused(camera.isRecordingPaused());
                break;
        }
    }

    /**
     * true when a recording has started, false when it has stopped.
     */
    @Override
    public void setSuspended(boolean b) {
        super.setSuspended(b);
        getViewerButton().setVisibility(b ? View.GONE : View.VISIBLE);
        getPauseResumeButton().setVisibility(b ? View.VISIBLE : View.GONE);
        getCaptureButton().setImageResource(b ? R.drawable.video_stop_btn : R.drawable.video_capture_btn);
        if (b) {
            chronometer.start();
            showPaused(false);
        } else {
            chronometer.stop();
            recordingBlink.stop();
            pauseBlink.stop();
            getPauseIcon().setVisibility(View.GONE);
        }
    }

    private void showPaused(boolean paused) {
        getPauseResumeButton().setImageResource(paused ? R.drawable.video_resume_btn : R.drawable.video_pause_btn);
        if (paused) {
            chronometer.pause();
            recordingBlink.stop();
            getRecordingIcon().setVisibility(View.GONE);
            pauseBlink.start();
        } else {
            chronometer.resume();
            pauseBlink.stop();
            getPauseIcon().setVisibility(View.GONE);
            recordingBlink.start();
        }
    }
}
