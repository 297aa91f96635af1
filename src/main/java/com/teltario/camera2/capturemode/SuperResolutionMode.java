/*
 * Controls super-resolution still capture, from requesting a burst to handing the frames to
 * post-processing. configureCapture requests a burst of four frames, or the last scene's
 * post-process frame count when that feature is enabled. The preview callback collects each
 * burst's YUV frames in order and sends the first frame to BitmapProcessor for a preview image. It
 * hands the full set to PostProcessScheduler: a denoise task with post-processing, a
 * super-resolution task without it. A five-second TimeoutChecker guards each burst; on expiry it
 * releases the partial frames, and later frames of that sequence are dropped.
 */
package com.teltario.camera2.capturemode;

import android.graphics.ImageFormat;
import android.os.CountDownTimer;
import android.util.Log;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.postprocess.PostProcessScheduler;
import com.teltario.camera2.dit.request.FilterChainService;
import com.teltario.camera2.dit.request.SceneInfo;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.util2.BitmapProcessor;

public class SuperResolutionMode extends FileSavingCaptureMode {
    private static final String TAG = "AbstractMode";
    /**
     * Created once, so its collected frames, timer and start time carry over between bursts for
     * the life of this mode.
     */
    private VideoRecorderBase.ExtSessionListener pictureCallback = new TakePictureCallback(this);
    private ImageSaver.Listener captureStateListener = new CameraModes.ImageSaverAdapter();
    /**
     * Returned by getSaveListener; all of its callbacks are empty.
     */
    private VideoRecorderBase.SessionListener callbackListener = new NoOpCallback(this);

    public SuperResolutionMode(CapabilityProvider capabilityProvider,
                               CameraDefaults cameraDefaults) {
        super(capabilityProvider, cameraDefaults);
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.SUPER_RESOLUTION_CAPTURE_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CaptureMode mode,
                                          CapabilityProvider capabilityProvider,
                                          CameraDefaults cameraDefaults) {
        return new SuperResolutionCaptureMode(mode, capabilityProvider, cameraDefaults);
    }

    /**
     * Example: with the post-process feature enabled and a last scene reporting 6 frames, the
     * scene is attached as metadata and a 6-frame super-resolution burst is requested. Without the
     * feature, the burst is 4 frames. onExtProgress sizes its frame array from the count it
     * receives.
     */
    @Override
    protected void configureCapture(CaptureParams.CaptureParamsBuilder builder) {
        int requestCount = 4;
        if (hasFeature(FeatureType.DIT_POST_PROCESS_FEATURE)) {
            SceneInfo sceneInfo = FilterChainService.getInstance().getLastScene();
            builder.setMetadata(sceneInfo);
            requestCount = sceneInfo.getPostProcessFrameCount();
        }

        CaptureParams.BurstConfig burstConfig = CaptureParams.BurstConfig.superResolution(requestCount);
        builder.setBurst(burstConfig);
    }

    @Override
    public VideoRecorderBase.ExtSessionListener getPreviewCallback() {
        return pictureCallback;
    }

    @Override
    public VideoRecorderBase.SessionListener getSaveListener() {
        return callbackListener;
    }

    /**
     * Per-burst watchdog. start arms a five-second timer, and setCaptureTarget records the burst's
     * sequence id and size. onFinish marks that sequence as timed out and reports the target and
     * received counts to the listener. isTimeoutFrame then flags frames of that sequence until
     * reset clears the mark.
     */
    static class TimeoutChecker {
        /**
         * Used as both the duration and the tick interval; onTick is empty, so only onFinish has
         * an effect.
         */
        private final long timeoutMs = 5 * 1000;
        private final CountDownTimer timer;
        private int sequenceId = 0;
        private int captureTarget = 0;
        private int receivedPictures = 0;
        /**
         * -1 means no burst has timed out, and isTimeoutFrame returns false at once in that state.
         */
        private int timeoutSequenceId = -1;

        interface TimeoutListener {
            void onTimeout(int sequenceId, int captureTarget, int receivedPictures);
        }

        TimeoutListener listener;

        TimeoutChecker() {
            timer = new CountDownTimer(timeoutMs, timeoutMs) {
                @Override
                public void onTick(long l) {
                }


                @Override
                public void onFinish() {
                    Log.w("AbstractMode", "[SuperResolution] TimeoutChecker onFinish, TAKE PICTURE TIMEOUT");
                    // Set before the listener runs, so frames of this sequence that arrive
                    // afterwards are recognised by isTimeoutFrame.
                    timeoutSequenceId = sequenceId;

                    if (listener != null) {
                        listener.onTimeout(sequenceId, captureTarget, receivedPictures);
                    }
                }
            };
        }

        final void stop() {
            Log.v(TAG, "[SuperResolution] TimeOutChecker stop");
            if (timer != null) {
                timer.cancel();
            } else {
                Log.w(TAG, "[SuperResolution] TimeoutChecker is not work");
            }
        }

        /**
         * Cancelling first makes a call during a running countdown restart the full five seconds
         * rather than keep the old deadline.
         */
        public void start() {
            Log.v(TAG, "[SuperResolution] TimeOutChecker start");
            if (timer != null) {
                timer.cancel();
                timer.start();
            } else {
                Log.w(TAG, "[SuperResolution] TimeoutChecker is not work");
            }
        }

        public void setReceivedPicture(int received) {
            Log.d(TAG, String.format("[SuperResolution] TimeoutChecker setReceivedPicture %d", received));
            this.receivedPictures = received;
        }

        public void setCaptureTarget(int sequenceId, int target) {
            Log.d(TAG, String.format("[SuperResolution] TimeoutChecker setCaptureTarget sequenceId:%d target:%d", sequenceId, target));
            this.sequenceId = sequenceId;
            this.captureTarget = target;
        }

        public void setListener(TimeoutListener listener) {
            this.listener = listener;
        }

        /**
         * The sequence id is read from the frame's EXIF and the frame info is closed again.
         * Example: with timeoutSequenceId 12, a frame from sequence 12 returns true and one from
         * sequence 13 returns false.
         */
        public boolean isTimeoutFrame(FrameInfoRetainer frame) {
            boolean isTimeout = false;
            if (timeoutSequenceId == -1) {
                return false;
            }

            FrameInfo frameInfo = frame.acquire();
            int sequenceId = frameInfo.getExif().getSequenceId();
            frameInfo.close();

            if (timeoutSequenceId == sequenceId) {
                isTimeout = true;
            }

            Log.d(TAG, "[SuperResolution] TimeoutChecker isTimeoutFrame " + isTimeout);
            return isTimeout;
        }

        public void reset() {
            timeoutSequenceId = -1;
        }

    }

    private class NoOpCallback extends SaveCallback {

        final SuperResolutionMode mode;

        NoOpCallback(SuperResolutionMode mode) {
            super();
            this.mode = mode;
        }

        @Override
        public void onSessionStarted() {
            // do nothing
        }

        @Override
        public void onSessionProgress(int total, int i, FrameInfoRetainer retainer) {
            // do nothing
        }

        @Override
        public void onSessionStopped() {
            // do nothing
        }

    }

    private class TakePictureCallback extends CameraModes.ExtSessionAdapter {
        /**
         * Null between bursts; allocated with the burst size on the first frame, then set back to
         * null once handed to the scheduler or released.
         */
        private FrameInfo[] inputFrames = null;
        private TimeoutChecker timeoutChecker = new TimeoutChecker();
        private long startTime = 0;
        private TimeoutChecker.TimeoutListener timeoutCallback = new TimeoutCallback(this);
        final SuperResolutionMode mode;

        TakePictureCallback(SuperResolutionMode mode) {
            super();
            this.mode = mode;
        }

        private void releaseFrames(FrameInfo[] frames) {
            if (frames != null) {
                for (FrameInfo frame : frames) {
                    if (frame != null) {
                        frame.close();
                    }
                }
            }
        }

        /**
         * Invoked on timeout; closes every frame collected so far, skipping empty slots, and
         * clears the array so the next first frame starts fresh.
         */
        final void onTakePictureFailed() {
            Log.d("AbstractMode", "[SuperResolution] TakePictureCallback handleTakePictureFailed");
            releaseFrames(inputFrames);
            inputFrames = null;
        }

        /**
         * Restarts the five-second window for each burst and records the start time that the
         * last-frame log measures against.
         */
        @Override
        public void onExtStarted() {
            timeoutChecker.start();
            timeoutChecker.setListener(timeoutCallback);
            startTime = System.currentTimeMillis();
            super.onExtStarted();
        }

        /**
         * i is the 1-based position of this frame in a burst of count frames. With count 4: i = 1
         * allocates four slots, fills index 0 and gives the checker the sequence id and target 4.
         * i = 2 and 3 fill indices 1 and 2. i = 4 fills index 3, dispatches the array, clears the
         * field, and stops and resets the timer. Non-YUV_420_888 frames are ignored, and
         * exceptions are printed and swallowed.
         */
        @Override
        public void onExtProgress(int count, int i, FrameInfoRetainer retainer) {
            if (retainer == null) {
                return;
            }

            // The partial array of a timed-out burst was already released, so its late frames are
            // skipped here.
            if (timeoutChecker.isTimeoutFrame(retainer)) {
                return;
            }

            try {
                boolean needFlash;
                CaptureParams captureParams = getCaptureParams(retainer);
                if (captureParams != null && captureParams.isFlashEnabled()) {
                    needFlash = true;
                } else {
                    needFlash = false;
                }

                int imageFormat = getImageFormat(retainer);
                if (imageFormat == ImageFormat.YUV_420_888) {
                    boolean firstFrame = (i == 1);
                    boolean lastFrame = (i == count);
                    // The first frame is acquired separately for the asynchronous preview bitmap,
                    // with the flash flag taken from that frame's capture params; this step needs
                    // a UI messenger.
                    if (firstFrame && mode.uiMessenger != null) {
                        BitmapProcessor.getInstance().processYuvAsync(mode.uiMessenger, retainer.acquire(), needFlash);
                    }

                    int index = i - 1;
                    // A leftover array means the previous burst never reached its last frame; its
                    // frames are closed before the new array is allocated.
                    if (firstFrame) {
                        if (inputFrames != null) {
                            Log.w(TAG, "INPUT FRAME LIST IS NOT NULL ON FIRST FRAME, maybe maxPictureCount inconsistent");
                            releaseFrames(inputFrames);
                            inputFrames = null;
                        }
                        inputFrames = new FrameInfo[count];

                        inputFrames[index] = retainer.acquire();
                        // The first frame's EXIF sequence id becomes the id that a timeout will
                        // mark.
                        timeoutChecker.setCaptureTarget(inputFrames[index].getExif().getSequenceId(), count);
                    } else {
                        inputFrames[index] = retainer.acquire();
                    }

                    timeoutChecker.setReceivedPicture(i);
                    // The frames are not closed here; the array goes whole to the scheduler task
                    // before the field is cleared.
                    if (lastFrame) {
                        Log.i(TAG, String.format("[SuperResolution] receive %d frame %dms", count, System.currentTimeMillis() - startTime));
                        // Uses the same feature test as configureCapture, so a post-processed
                        // burst becomes a denoise task and a plain one a super-resolution task.
                        if (mode.hasFeature(FeatureType.DIT_POST_PROCESS_FEATURE)) {
                            PostProcessScheduler.getInstance().addDenoiseTask(inputFrames);
                        } else {
                            PostProcessScheduler.getInstance().addSuperResolutionTask(inputFrames);
                        }
                        inputFrames = null;
                        timeoutChecker.stop();
                        timeoutChecker.reset();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onExtStopped() {
            super.onExtStopped();
        }

        @Override
        public void onExtError() {
            super.onExtError();
        }
    }

    /**
     * Links the checker to TakePictureCallback: on timeout it logs the sequence, target and
     * received counts, then calls onTakePictureFailed to release the partial burst.
     */
    private static class TimeoutCallback implements TimeoutChecker.TimeoutListener {
        final TakePictureCallback callback;

        TimeoutCallback(TakePictureCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onTimeout(int sequenceId, int captureTarget, int receivedPictures) {
            Log.e(TAG, String.format("[SuperResolution] TAKE PICTURE TIMEOUT sequenceId:%d target:%d receive:%d", sequenceId, captureTarget, receivedPictures));
            callback.onTakePictureFailed();
        }
    }

}
