/*
 * Burst capture mode that keeps a fixed number of frames, spaced apart in time. When the session
 * ends, it opens a viewer activity on the folder of the last saved image, with extras asking for a
 * GIF. Its save listener creates a new FrameTimer when a session starts and passes at most one
 * frame per interval to the inherited save logic. It stops the burst once the count is reached,
 * and launches the viewer after the session stops. The frame count comes from the camera option's
 * video setting and the interval is 200 ms; setCaptureQuality sizes the burst from their product.
 */
package com.teltario.camera2.capturemode;

import android.content.Intent;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.security.SecureModeChecker;
import com.teltario.camera2.util2.AppLog;

import java.io.File;
import java.io.FileNotFoundException;

public class GifCaptureMode extends FileSavingCaptureMode {
    /**
     * Throttles burst frames. A fresh instance is created on each session start, so counts do not
     * carry over between bursts.
     */
    class FrameTimer {
        private long lastShotTime = 0L;
        private int shotCount = 0;

        void recordShot() {
            lastShotTime = System.currentTimeMillis();
            shotCount++;
        }

        boolean isIntervalElapsed() {
            // The test is strictly greater than; the first call passes because lastShotTime starts
            // at 0.
            return (System.currentTimeMillis() - lastShotTime) > frameIntervalMs;
        }

        int getShotCount() {
            return shotCount;
        }

        boolean isCountReached() {
            // Becomes true once shotCount equals frameCount; for example, with frameCount 10 it is
            // true after the tenth recorded shot.
            return shotCount > (frameCount - 1);
        }
    }

    private static final String TAG = "GIFCaptureMode";
    /**
     * Ignores every extension preview event.
     */
    private VideoRecorderBase.ExtSessionListener previewListener = new CameraModes.ExtSessionAdapter() {
        @Override
        public void onExtStarted() {
        }

        @Override
        public void onExtProgress(int count, int target, FrameInfoRetainer retainer) {
        }

        @Override
        public void onExtStopped() {
        }

        @Override
        public void onExtError() {
        }
    };
    private VideoRecorderBase.SessionListener saveListener = new SaveCallback() {
        @Override
        public void onSessionStarted() {
            frameTimer = new FrameTimer();
            super.onSessionStarted();
        }

        // Keeps one frame per interval until the frame count is reached, then stops the burst
        @Override
        public void onSessionProgress(int count, int target, FrameInfoRetainer image) {
            if (frameTimer.isCountReached()) {
                // Frames arriving after the count is reached only request a stop and are not
                // saved; this repeats for each late frame.
                stopContinuousCapture();
            } else if (frameTimer.isIntervalElapsed()) {
                frameTimer.recordShot();
                // SaveCallback reads its second argument as the target, so the shot count is what
                // the UI and the output file name receive; for example, the third kept frame
                // passes 3.
                super.onSessionProgress(frameCount, frameTimer.getShotCount(), image);
            }
        }

        @Override
        public void onSessionStopped() {
            // The parent stops feedback first, and the viewer is launched afterwards.
            super.onSessionStopped();
            launchGalleryForGif();
        }
    };
    private ImageSaver.Listener fileSaver = new CameraModes.ImageSaverAdapter();
    final int frameCount;
    private final int frameIntervalMs;
    FrameTimer frameTimer;

    public GifCaptureMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
        // Read once at construction; later changes to the video setting do not change frameCount.
        frameCount = getModeInfo().getCameraOption().getVideoSetting();
        frameIntervalMs = 200;
    }

    final void launchGalleryForGif() {
        // Secure mode selects startActivityForResult with request code 1 instead of startActivity,
        // and is also passed as an extra.
        boolean secureMode = SecureModeChecker.isSecureMode(activity);
        String getSrcDir;
        try {
            // If nothing was saved or the saved file is gone, a warning is logged and no activity
            // starts.
            getSrcDir = getGifSourceDir();
        } catch (FileNotFoundException e) {
            AppLog.logWarning(TAG,"launchGalleryToCreateGif: skip launch gallery.", e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.teltario.ephotoburst", "com.teltario.ephotoburst.app.EPhoto");
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("goGIF", true);
        intent.putExtra("item_array", getSrcDir);
        intent.putExtra("command", "Gif");
        intent.putExtra("secure_mode", secureMode);
        if (secureMode) activity.startActivityForResult(intent, 1);
        else activity.startActivity(intent);
    }

    private String getGifSourceDir() throws FileNotFoundException {
        String src = ImageSaver.getInstance().getLastSavedPath();
        if (src == null) throw new FileNotFoundException("no file saved to generate gif");
        File file = new File(src);
        if (!file.exists()) throw new FileNotFoundException("source file dose not exists: " + file.getAbsolutePath());
        // Returns the parent directory, not the file itself; a path without a parent gives null.
        return file.getParent();
    }

    @Override
    public CameraModes.CaptureMode getCaptureMode() {
        return CameraModes.CaptureMode.GIF_CAPTURE_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CameraModes.CaptureMode mode, CapabilityProvider capabilities, CameraDefaults defaults) {
        return new PhotoCaptureState(mode, capabilities, defaults);
    }

    @Override
    protected void setCaptureQuality(CaptureParams.CaptureParamsBuilder params) {
        // For example, 10 frames at 200 ms pass 2000 to BurstConfig.continuous.
        params.setBurst(CaptureParams.BurstConfig.continuous(frameCount * frameIntervalMs));
    }

    @Override
    public VideoRecorderBase.ExtSessionListener getPreviewCallback() {
        return previewListener;
    }

    @Override
    public VideoRecorderBase.SessionListener getSaveListener() {
        return saveListener;
    }
}
