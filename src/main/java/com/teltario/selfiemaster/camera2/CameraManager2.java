/*
 * Wraps CameraBase1Controller behind a photo and video API and tracks whether the camera is open,
 * previewing or busy. Open, close and shutdown requests are posted as messages to a PreviewHandler
 * on a dedicated HandlerThread, which calls the controller there. Camera events come back through
 * CallbackForwarder, which sets cameraOpened, cameraId, previewState and the busy flag before
 * relaying them to the caller's listener. A working sequence is: setCameraCallback with a non-null
 * listener, openCamera, wait for onCameraOpened, set parameters, applyParameters and
 * setSurfaceHolder in either order, then wait for the first frame. Only after that do takePicture
 * or startRecording pass their readiness checks.
 */
package com.teltario.selfiemaster.camera2;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.teltario.selfiemaster.beautylive.AppUtils;
import com.teltario.selfiemaster.camera.params.AntiBandingMode;
import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.camera.params.FocusMode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class CameraManager2 {

    /**
     * Prefix put before every message logged under the shared CameraUtil.TAG, so the first log
     * reads "CameraManager2: created".
     */
    private static final String logTag = CameraManager2.class.getSimpleName() + ": ";
    private Activity activity;
    private CameraBase1Controller controller;

    // 0: picture capture mode, 1: video recording mode
    private int captureMode = 0;
    /**
     * prepareRecorder creates a new recorder each time. resetRecordingStatus resets and releases
     * it but keeps the reference, so pauseRecording, resumeRecording and stopRecording act on the
     * last one created.
     */
    protected MediaRecorder mediaRecorder = null;
    /**
     * Only read on the hand-set path in prepareRecorder. When a camcorder profile exists,
     * setProfile supplies the audio settings, and the CAMCORDER audio source is set in both cases.
     */
    protected boolean audioEnabled = true;
    /**
     * Busy flag shared by photo and video. takePicture and startRecording set it. onPictureData,
     * the info listener, resetRecordingStatus and closeCamera clear it, and isReadyForCapture
     * refuses while it is set.
     */
    private boolean recordingActive = false;

    /**
     * Set only inside CallbackForwarder.onCameraOpened. closeCamera clears it on the caller's
     * thread before the close message runs.
     */
    private boolean cameraOpened;
    /**
     * Id reported by the last onCameraOpened, used by isFrontCameraId to choose rotation and flip
     * settings. While it is null no front id equals it, so back-camera rotation is used.
     */
    private String cameraId;

    /**
     * Guarded by stateLock. Once shutdown clears it, a late onCameraOpened is dropped:
     * cameraOpened stays false and the delegate is not told.
     */
    private boolean dispatchAllowed = true;

    /**
     * Records a startPreview call made before any surface holder was set. setSurfaceHolder starts
     * the preview and clears it, and closeCamera also clears it.
     */
    private boolean previewPending;
    private SurfaceHolder surfaceHolder;
    /**
     * True while face detection started by lockFocus is running. unlockFocus, run from the close
     * message, stops detection and clears it.
     */
    private boolean focusLocked;

    /**
     * Moves NOT_PREVIEW → PREVIEW_START in startPreviewInternal, then → PREVIEWING on a frame in
     * CallbackForwarder.onFrameData. The close message resets it, and only PREVIEWING satisfies
     * isPreviewing.
     */
    private PreviewState previewState = PreviewState.PREVIEW_STATE_NOT_PREVIEW;
    /**
     * Makes the dispatchAllowed change in shutdown and the check-then-set in onCameraOpened atomic
     * with respect to each other.
     */
    private final Object stateLock = new Object();
    /**
     * Bound to the looper of the thread started in init. Open, close and shutdown messages run one
     * at a time on that thread, in the order they were posted.
     */
    private PreviewHandler handler = null;

    /**
     * Copy of the size the controller actually chose in setPreviewSize; null until that method is
     * called.
     */
    private Size2 previewSize;

    /**
     * Releases the recorder, relocks the camera and clears the busy flag.
     */
    protected MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int arg1, int arg2) {
            Log.e(CameraUtil.TAG, logTag + "video error, arg1=" + arg1 + " arg2=" + arg2);
            resetRecordingStatus();
        }
    };

    /**
     * Any info event detaches both listeners and clears the busy flag. It does not stop or release
     * the recorder or relock the camera; resetRecordingStatus does those.
     */
    protected MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.v(CameraUtil.TAG, String.format(logTag + "video, infoListener what=%s, extra=%s", what, extra));
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            setRecordingActive(false);
        }
    };

    /**
     * Calls init, so the controller and the handler thread exist as soon as the constructor
     * returns.
     */
    public CameraManager2(Activity activity) {

        Log.d(CameraUtil.TAG, logTag + "created");

        this.activity = activity;
        init();
    }

    /**
     * Runs after an error, after a failed start and at the end of every stopRecording. Exceptions
     * from reset or release are logged and swallowed so that lockCamera and clearing the busy flag
     * still run. When no recorder was ever created it only relocks and clears.
     */
    private void resetRecordingStatus() {

        Log.v(CameraUtil.TAG, logTag + "Reset recording status");

        try {
            if (null != mediaRecorder) {
                mediaRecorder.reset();
                mediaRecorder.release();
            }
        } catch (Exception e) {
            Log.w(CameraUtil.TAG, logTag + e);
        }

        controller.lockCamera();

        setRecordingActive(false);
    }

    /**
     * Creates an AutomaticGainControl for audio session -1 and releases it at once. The result is
     * true only when an instance was obtained, false when create threw or returned null.
     */
    private boolean isAgcAvailable() {

        AutomaticGainControl agc = null;
        try {
            agc = AutomaticGainControl.create(-1);
        } catch (Exception e) {
            Log.e(CameraUtil.TAG, logTag + e);
        }

        if (null == agc) {
            Log.w(CameraUtil.TAG, "video, create AGC fail");
            return false;
        } else {
            agc.release();
            return true;
        }
    }

    /**
     * A maximum of zero detectable faces makes lockFocus do nothing.
     */
    private boolean canDetectFaces() {
        return controller.getMaxDetectedFaces() > 0;
    }

    private void unlockFocus() {

        if (focusLocked) {
            focusLocked = false;
            controller.stopFaceDetection();
        }
    }

    /**
     * Opens the first id listed for the facing, through the same queued openCamera. A null or
     * empty list only logs a warning; no open-failed callback is sent.
     */
    private void openCameraByFacing(int cameraFacing, boolean isLegacy) {
        Log.i(CameraUtil.TAG, logTag + "Open camera with facing start, facing = " + cameraFacing);

        List<String> cameraIdList = getCameraIds(cameraFacing);
        if (null != cameraIdList && cameraIdList.size() > 0) {
            String id = cameraIdList.get(0);
            openCamera(id, isLegacy);
        } else {
            Log.w(CameraUtil.TAG, logTag + "Camera id list is null. camera facing = " + cameraFacing);
        }

        Log.i(CameraUtil.TAG, logTag + "Open camera with facing end, facing = " + cameraFacing);
    }

    /**
     * Order matters. The camera is unlocked before it is handed to the recorder, sources are set
     * before the profile or output format, and prepare comes last; MediaRecorder rejects these
     * setters out of order. Returns false only when prepare throws IOException.
     */
    private boolean prepareRecorder(int orientation, String filePath) {

        // Uses the controller's 720p camcorder profile when one exists; null selects the hand-set
        // encoder values below.
        CamcorderProfile profile = controller.getCamcorderProfile(CamcorderProfile.QUALITY_720P);
        if (null != profile) {
            Log.v(CameraUtil.TAG, logTag + "video, prepare recorder, " + profile.videoFrameWidth + "," + profile.videoFrameHeight);
        } else {
            Log.v(CameraUtil.TAG, logTag + "video, profile is null,using custom recording param!");
        }

        isAgcAvailable();

        controller.unlockCamera();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(errorListener);
        mediaRecorder.setOnInfoListener(infoListener);
        controller.setMediaRecorder(mediaRecorder);

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (profile != null) {
            mediaRecorder.setProfile(profile);
        } else {
            // The fallback records 1080 wide by 720 high, as H.264 in MPEG-4, at 30 frames per
            // second.
            Size2 size = new Size2(1080, 720);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(size.width, size.height);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            int bitRate = 8000000;
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            // Logged in megabits: 8000000 / 1000000.0 = 8.0.
            Log.d(CameraUtil.TAG, logTag + "video, set Bitrate: " + bitRate / 1000000.0 + "M");
            mediaRecorder.setVideoFrameRate(30);
            if (audioEnabled) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(96000);
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioChannels(2);
            }
            Log.v(CameraUtil.TAG, logTag + "video, prepare by hardcode, width=" + size.width + " height=" + size.height);
        }
        // MediaRecorder treats zero as no limit, so neither duration nor file size ends the
        // recording.
        mediaRecorder.setMaxDuration(0);
        mediaRecorder.setOutputFile(filePath);
        mediaRecorder.setMaxFileSize(0);

        // Uses the same formula as photos and is written as a hint into the file. Orientation 90
        // gives 180 for both cameras: 90 + 90 = 180, and on the front camera 360 − 180 = 180.
        int rotation = CameraUtil.computeRotation(orientation, isFrontCameraId(this.cameraId));
        mediaRecorder.setOrientationHint(rotation);

        Log.v(CameraUtil.TAG, logTag + "video, prepare recorder, filePath:" + filePath);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sets the JPEG rotation on the controller. takePicture follows it with syncParameters so that
     * this capture uses it.
     */
    private void applyOrientation(int orientation) {
        final int rotation = CameraUtil.computeRotation(orientation, isFrontCameraId(this.cameraId));
        controller.setRotation(rotation);
    }

    // Calls a no-argument MediaRecorder method looked up by its name.
    private boolean invokeRecorderMethod(String methodName) {

        boolean result = true;

        try {

            Method method = mediaRecorder.getClass().getMethod(methodName);
            method.setAccessible(true);
            method.invoke(mediaRecorder);

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Only front-camera snapshots get their flip settings changed; back-camera captures keep
     * whatever the controller has.
     */
    private void applyCameraSpecificSettings(int orientation) {
        if (isFrontCameraId(this.cameraId)) {
            applyFacingSettings(orientation);
        }
    }

    /**
     * Clears vertical flip when AppUtils.isPortrait accepts the orientation; otherwise clears
     * horizontal flip.
     */
    private void applyFacingSettings(int orientation) {
        if (AppUtils.isPortrait(orientation)) {
            controller.setSnapshotFlipVertical(false);
        } else {
            controller.setSnapshotFlipHorizontal(false);
        }
    }

    private void createController() {
        controller = new CameraBase1Controller(activity);
    }

    /**
     * The thread is named after the class and runs until the shutdown message quits its looper.
     * PreviewHandler holds the manager only weakly.
     */
    private void startHandlerThread() {
        HandlerThread thread = new HandlerThread(getClass().getName());
        thread.start();
        handler = new PreviewHandler(this, thread.getLooper());
    }

    /**
     * The state becomes PREVIEW_START before the preview starts, so isPreviewing stays false until
     * the first frame arrives. The display surface is attached before startPreview.
     */
    private void startPreviewInternal() {
        previewState = PreviewState.PREVIEW_STATE_PREVIEW_START;
        controller.setPreviewDisplay(surfaceHolder);
        controller.startPreview();
    }

    public void init() {
        createController();
        startHandlerThread();
    }

    /**
     * Throws IllegalStateException unless in photo mode, previewing and not busy. recordingActive works as a
     * busy flag here and is cleared in onPictureData.
     */
    public void takePicture(int orientation) {

        if (!isReadyForCapture()) {
            throw new IllegalStateException("Not ready to start capture!");
        }

        Log.i(CameraUtil.TAG, logTag + "capture start");
        setRecordingActive(true);
        // Rotation and flip are staged first and pushed together by syncParameters just before the
        // shot.
        applyOrientation(orientation);
        applyCameraSpecificSettings(orientation);
        controller.syncParameters();
        controller.takePicture();
        Log.i(CameraUtil.TAG, logTag + "capture end");
    }

    /**
     * Picks the largest supported size that fits within the request and has the same ratio in
     * tenths. Without a match, the picture size is left unchanged.
     */
    public void setCaptureSize(int width, int height) {
        Log.d(CameraUtil.TAG, String.format(logTag + "set capture size = (%d, %d)", width, height));
        List<Size2> supportedList = controller.getSupportedPictureSizes();
        Size2 size = CameraUtil.chooseSize(supportedList, width, height);
        if (null == size) {
            Log.w(CameraUtil.TAG, logTag + "no matching capture size");
            return;
        }
        controller.setPictureSize(size.width, size.height, false);
    }

    public void setJpegQuality(int quality, boolean useRelativeParams) {
        Log.v(CameraUtil.TAG, logTag + "set jpg quality = " + quality);
        controller.setJpegQuality(quality, useRelativeParams);
    }

    /**
     * Synchronized with startPreview so that a pending request set there is seen here. Storing
     * null is allowed, and a later startPreview then waits again.
     */
    public synchronized void setSurfaceHolder(SurfaceHolder holder) {
        Log.v(CameraUtil.TAG, logTag + "set surface holder");
        surfaceHolder = holder;
        if (previewPending) {
            startPreviewInternal();
            previewPending = false;
        }
    }

    public void setAntibanding(AntiBandingMode antibanding) {
        Log.i(CameraUtil.TAG, logTag + "set antibanding = " + antibanding);
        controller.setAntibanding(antibanding);
    }

    /**
     * Unlike the other setters here, this one pushes its change to the camera at once with
     * syncParameters.
     */
    public void setFlashMode(FlashMode flashMode) {
        controller.setFlashMode(flashMode);
        controller.syncParameters();
    }

    public void setFocusMode(FocusMode focusMode) {
        setFocusMode(focusMode, false);
    }

    public void setFocusMode(FocusMode focusMode, boolean useRelativeParams) {
        controller.setFocusMode(focusMode, useRelativeParams);
    }

    /**
     * A non-null listener is wrapped in CallbackForwarder, which keeps the manager's state up to
     * date. Passing null gives the controller no listener, so cameraOpened and previewState never
     * change and the capture and record checks keep failing.
     */
    public void setCameraCallback(CameraEventListener callback) {

        CameraEventListener forwarder = callback;

        if (callback != null) {
            forwarder = new CallbackForwarder(callback);
        }

        controller.setEventListener(forwarder);
    }

    /**
     * Each raw preview frame from the controller is passed unchanged to onJpegCaptured. Its byte
     * format is whatever the controller supplies.
     */
    public void setPreviewCallback(final JpegCallback jpegCallback) {
        controller.setPreviewFrameListener(new CameraBase1Controller.PreviewFrameListener() {
            @Override
            public void onFrame(byte[] data) {
                jpegCallback.onJpegCaptured(data);
            }
        });
    }

    /**
     * Both requests go to the same handler queue, so the close runs before the open. The switch
     * always opens the camera in legacy mode.
     */
    public void switchCamera(String cameraID) {
        Log.i(CameraUtil.TAG, logTag + "switch camera start, cameraId = " + cameraID);
        closeCamera();
        openLegacyCamera(cameraID);
        Log.i(CameraUtil.TAG, logTag + "switch camera end");
    }

    public void setCameraParameter(String key, String value) {
        setCameraParameter(key, value, false);
    }

    public void setCameraParameter(String key, String value, boolean useRelativeParams) {
        controller.setCustomParameter(key, value, useRelativeParams);
    }

    /**
     * Asynchronous: this returns before the camera opens. cameraOpened becomes true only when the
     * forwarder's onCameraOpened runs. arg1 carries the legacy flag as 1 or 0.
     */
    public void openCamera(String cameraID, boolean isLegacy) {
        Log.i(CameraUtil.TAG, logTag + "open camera, id = " + cameraID + "  legacy = " + isLegacy);
        PreviewHandler handler = this.handler;
        int mode = MSG_OPEN_CAMERA;
        Message msg = handler.obtainMessage(mode, cameraID);
        msg.arg1 = isLegacy ? 1 : 0;
        msg.sendToTarget();
    }

    public void openFrontCamera(boolean isLegacy) {
        openCameraByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT, isLegacy);
    }

    /**
     * Throws unless in video mode and previewing. If prepare or start fails, resetRecordingStatus
     * releases the recorder, relocks the camera and clears the busy flag before false is returned.
     */
    public boolean startRecording(int orientation, String filePath) {

        if (!isReadyForRecord()) {
            throw new IllegalStateException("Not ready to start record!");
        }

        boolean result = true;

        Log.i(CameraUtil.TAG, logTag + "start recording start");
        setRecordingActive(true);
        result = prepareRecorder(orientation, filePath);
        if (result) {
            try {
                mediaRecorder.start();
            } catch (Exception e) {
                Log.e(CameraUtil.TAG, "video, startRecording failed." + e);
                result = false;
            }
        }

        if (result == false) {
            resetRecordingStatus();
        }
        Log.i(CameraUtil.TAG, logTag + "start recording end");

        return result;
    }

    /**
     * Any facing value other than CAMERA_FACING_BACK returns the front ids.
     */
    public List<String> getCameraIds(int camaraFacing) {
        List<String> cameraIdList;
        if (camaraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraIdList = controller.getBackCameraIds();
        } else {
            cameraIdList = controller.getFrontCameraIds();
        }
        return cameraIdList;
    }

    public void setVideoSize(int width, int height) {
        Log.d(CameraUtil.TAG, String.format(logTag + "set video size = (%d, %d)", width, height));
        List<Size2> supportedList = controller.getSupportedVideoSizes();
        Size2 size = CameraUtil.chooseSize(supportedList, width, height);
        if (null == size) {
            Log.w(CameraUtil.TAG, logTag + "no matching video size");
            return;
        }
        controller.setVideoSize(size.width, size.height, false);
    }

    public void openLegacyCamera(String cameraID) {
        openCamera(cameraID, true);
    }

    protected void setRecordingActive(boolean recordingActive) {
        this.recordingActive = recordingActive;
    }

    public String[] getCameraIds() {
        return controller.getCameraIds();
    }

    public List<FlashMode> getSupportedFlashModes() {
        return controller.getSupportedFlashModes();
    }

    public void setJpegQualityDefault(int quality) {
        setJpegQuality(quality, false);
    }

    /**
     * The controller may choose a size other than the one requested, so the size actually chosen
     * is read back and cached.
     */
    public void setPreviewSize(int width, int height) {
        controller.setPreviewSizeFor(width, height);
        previewSize = controller.getPreviewSize();
    }

    /**
     * Linear scan comparing each front id with equals. A null or unknown id returns false, so that
     * camera is treated as a back camera for rotation.
     */
    public boolean isFrontCameraId(String id) {
        List<String> list = getFrontCameraIds();
        for (String sId : list) {
            if (sId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also decides which readiness check can pass: 0 allows isReadyForCapture and 1 allows
     * isReadyForRecord.
     */
    public void setRecordingMode(boolean recordingMode) {
        captureMode = recordingMode ? 1 : 0;
        controller.setRecordingHint(recordingMode);
    }

    public List<FocusMode> getSupportedFocusModes() {
        return controller.getSupportedFocusModes();
    }

    /**
     * All three conditions must hold. For example, in photo mode, previewing, with a picture still
     * in flight, recordingActive is true and the result is false.
     */
    public boolean isReadyForCapture() {

        boolean result = true;
        result &= (this.captureMode == 0);
        result &= isPreviewing();
        result &= !recordingActive;
        return result;
    }

    /**
     * Without a surface holder the request is only recorded, and setSurfaceHolder completes it.
     */
    public synchronized void startPreview() {
        Log.i(CameraUtil.TAG, logTag + "startPreview, mSurfaceHolder = " + surfaceHolder);
        if (surfaceHolder == null) {
            previewPending = true;
            return;
        }
        startPreviewInternal();
    }

    public boolean isReadyForRecord() {
        boolean result = true;
        result &= (this.captureMode == 1);
        result &= isPreviewing();
        return result;
    }

    /**
     * If stop throws, for example when stopped before any data was recorded, false is returned,
     * but the finally block still releases the recorder and relocks the camera. With no recorder
     * it only resets the state.
     */
    public boolean stopRecording() {

        Log.i(CameraUtil.TAG, logTag + "stop recording start");

        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (Exception e) {
            Log.w(CameraUtil.TAG, "CameraManager, Recording stop failed", e);
            return false;
        } finally {
            resetRecordingStatus();
        }

        Log.i(CameraUtil.TAG, logTag + "stop recording end");

        return true;
    }

    public int getBackCameraCount() {
        return controller.getBackCameraCount();
    }

    public int getFrontCameraCount() {
        return controller.getFrontCameraCount();
    }

    public List<String> getBackCameraIds() {
        return controller.getBackCameraIds();
    }

    public List<String> getFrontCameraIds() {
        return controller.getFrontCameraIds();
    }

    public boolean isPreviewing() {
        return previewState == PreviewState.PREVIEW_STATE_PREVIEWING;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public Size2 getPreviewSize() {
        return previewSize;
    }

    /**
     * Pushes the staged parameters to the camera, then starts the preview (deferred until a
     * surface holder is set).
     */
    public void applyParameters() {
        controller.syncParameters();
        startPreview();
    }

    public void syncParameters() {
        controller.syncParameters();
    }

    /**
     * Starts face detection at most once until unlockFocus runs, and only when the camera reports
     * face detection support.
     */
    public void lockFocus() {

        if (canDetectFaces()) {
            if (focusLocked == false) {
                controller.startFaceDetection();
                focusLocked = true;
            }
        }
    }

    /**
     * The flags change at once on the calling thread. Stopping face detection and closing the
     * camera happen later on the handler thread.
     */
    public void closeCamera() {

        Log.i(CameraUtil.TAG, logTag + "close camera start" + (cameraOpened ? "" : " (camera is not opened yet)"));

        cameraOpened = false;
        previewPending = false;
        setRecordingActive(false);
        handler.obtainMessage(MSG_CLOSE_CAMERA).sendToTarget();

        Log.i(CameraUtil.TAG, logTag + "close camera end");
    }

    /**
     * The flag is cleared under the lock first, so an onCameraOpened arriving later is rejected.
     * The message is queued behind any pending open or close, so those run before the controller
     * is reset.
     */
    public void shutdown() {

        Log.i(CameraUtil.TAG, logTag + "dispatch start");
        synchronized (stateLock) {
            dispatchAllowed = false;
        }
        handler.obtainMessage(MSG_DISPATCH_SHUTDOWN).sendToTarget();

        Log.i(CameraUtil.TAG, logTag + "dispatch end");
    }

    public boolean isRecordingActive() {
        return recordingActive;
    }

    /**
     * Pause and resume are looked up by name at run time and return false if the lookup or call
     * fails. The busy flag is left unchanged in both cases.
     */
    public boolean pauseRecording() {

        Log.i(CameraUtil.TAG, logTag + "pause record start");
        boolean result = invokeRecorderMethod("pause");
        Log.i(CameraUtil.TAG, logTag + "pause record end" + ", result = " + result);

        return result;
    }

    public boolean resumeRecording() {

        Log.i(CameraUtil.TAG, logTag + "pause record start");
        boolean result = invokeRecorderMethod("resume");
        Log.i(CameraUtil.TAG, logTag + "pause record end" + ", result = " + result);

        return result;
    }

    /**
     * Only MSG_OPEN_CAMERA carries data: the camera id in obj and the legacy flag in arg1.
     */
    private final static int MSG_OPEN_CAMERA = 1;
    private final static int MSG_CLOSE_CAMERA = 2;
    private final static int MSG_DISPATCH_SHUTDOWN = 3;

    private enum PreviewState {
        PREVIEW_STATE_NOT_PREVIEW,
        PREVIEW_STATE_PREVIEW_START,
        PREVIEW_STATE_PREVIEWING
    }

    public interface JpegCallback {
        void onJpegCaptured(byte[] data);
    }

    /**
     * Static and holding the manager through a WeakReference, so queued messages do not keep it
     * alive. If the manager has been collected, messages are ignored.
     */
    private static class PreviewHandler extends Handler {

        private WeakReference<CameraManager2> owner;

        PreviewHandler(CameraManager2 owner, Looper looper) {
            super(looper);
            this.owner = new WeakReference<CameraManager2>(owner);
        }

        @Override
        public void handleMessage(Message msg) {

            CameraManager2 owner = this.owner.get();
            if (null == owner) {
                return;
            }

            switch (msg.what) {
                case MSG_OPEN_CAMERA: {
                    String id = (String) msg.obj;
                    boolean isLegacy = (msg.arg1 == 1);
                    owner.controller.openCamera(id, isLegacy);
                    break;
                }
                case MSG_CLOSE_CAMERA: {
                    owner.unlockFocus();
                    // True for both PREVIEW_START and PREVIEWING, telling the controller whether a
                    // preview has to be stopped while closing.
                    final boolean previewWasStarted = owner.previewState != PreviewState.PREVIEW_STATE_NOT_PREVIEW;
                    owner.previewState = PreviewState.PREVIEW_STATE_NOT_PREVIEW;
                    owner.controller.closeCamera(previewWasStarted);
                    break;
                }
                case MSG_DISPATCH_SHUTDOWN: {
                    // After quit the thread ends, and messages posted to this handler afterwards
                    // are not handled.
                    owner.controller.reset();
                    owner.controller = null;
                    getLooper().quit();
                    break;
                }
            }
        }
    }

    /**
     * An inner class, so it can update the manager's fields and stateLock directly.
     */
    private class CallbackForwarder implements CameraEventListener {

        private CameraEventListener delegate;

        CallbackForwarder(CameraEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onCameraOpened(String id) {

            Log.i(CameraUtil.TAG, logTag + "camera opened start, cameraId = " + id);

            // Checking dispatchAllowed and setting the open state under one lock keeps shutdown
            // from changing the flag in between.
            synchronized (stateLock) {

                if (dispatchAllowed == false) {
                    Log.i(CameraUtil.TAG, logTag + "CameraManager already dispatched. No need to do the process after camera opened.");
                    return;
                }

                cameraOpened = true;
                cameraId = id;
                if (null != delegate) {
                    delegate.onCameraOpened(id);
                }
            }

            Log.i(CameraUtil.TAG, logTag + "camera opened end, cameraId = " + id);
        }

        @Override
        public void onFrameData(byte[] data) {
            Log.i(CameraUtil.TAG, logTag + "preview started");
            if (null != delegate) {
                delegate.onFrameData(data);
            }
            // Set after every frame, so the first frame is what moves the state to PREVIEWING.
            previewState = PreviewState.PREVIEW_STATE_PREVIEWING;
        }

        @Override
        public void onCameraOpenFailed(String cameraId) {
            if (null != delegate) {
                delegate.onCameraOpenFailed(cameraId);
            }
        }

        @Override
        public void onPictureData(byte[] data) {
            Log.i(CameraUtil.TAG, logTag + "Picture taken, data = " + (null != data ? data.length : "null"));
            if (null != delegate) {
                delegate.onPictureData(data);
            }
            // android.hardware.Camera stops its preview after a picture is taken, so the preview
            // is restarted before the busy flag is cleared. Without a surface holder the restart
            // waits.
            startPreview();
            setRecordingActive(false);
        }
    }
}
