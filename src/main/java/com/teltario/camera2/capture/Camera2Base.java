/*
 * Drives one Android camera through the camera2 API: it opens the device, builds the preview
 * capture session, and applies user settings to the repeating request. It also takes single, HDR,
 * sensor-raw and continuous captures, runs AF-lock metering requests, and records video with
 * MediaRecorder. Most state-changing entry points test the transition with
 * listenerRegistry.canChangeTo() once outside and once inside synchronized (lock), then call a
 * *Locked helper. Device and session callbacks arrive on a private HandlerThread and carry the
 * flow on: onOpened stores the device, startPreviewLocked() builds readers and a session, and
 * onConfigured starts the repeating request. Capture work runs as CaptureCommand objects, one at a
 * time, on a single-thread executor, and their callbacks restore the preview afterwards. Every
 * request starts from applyCommonRequestSettings(), so most setters only store a field and reissue
 * the repeating request.
 */
package com.teltario.camera2.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.teltario.camera2.capability.AsusCaptureKeys;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture2.AfLockTask;
import com.teltario.camera2.capture2.BurstCapture;
import com.teltario.camera2.capture2.CaptureCommand;
import com.teltario.camera2.capture2.CaptureListener;
import com.teltario.camera2.capture2.CaptureRequestConfig;
import com.teltario.camera2.capture2.CommandExecutor;
import com.teltario.camera2.capture2.ContinuousCapture;
import com.teltario.camera2.capture2.ConvergedCapture;
import com.teltario.camera2.capture2.HdrCapture;
import com.teltario.camera2.capture2.ImageReaderHolder;
import com.teltario.camera2.capture2.PreviewFrameProcessor;
import com.teltario.camera2.capture2.PreviewFramePublisher;
import com.teltario.camera2.capture2.SensorRawCapture;
import com.teltario.camera2.capture2.SessionReadyTracker;
import com.teltario.camera2.capture2.ShotResultListener;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.capture3.CameraStateMachine.CameraState;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.capture4.MeteringRegions;
import com.teltario.camera2.capture4.MeteringRequest;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.feature.AntiBandingFeature;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.FaceDetectionFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Holds at most one CameraDevice in cameraDevice2 and one session in captureSession. The lock,
 * listenerRegistry, cameraDevice provider and notify/on* hooks used throughout come from
 * VideoRecorderBase. Most reads and writes of the fields below happen inside synchronized (lock),
 * and the state registry decides which public calls may proceed.
 */
public class Camera2Base
        extends VideoRecorderBase
{
    private static final String                 TAG                             = "Camera2Base";

    /**
     * Started in the constructor and stopped with quitSafely() in release(). Its looper backs
     * cameraHandler, so every camera device, session and repeating-request callback registered
     * below runs on this one thread, in order.
     */
    private HandlerThread                       cameraThread;
    /**
     * Passed to openCamera, createCaptureSession, setRepeatingRequest and to each capture command,
     * so their callbacks all land on cameraThread.
     */
    private Handler                             cameraHandler;

    /**
     * Obtained once from the context and used only to read characteristics and to open a camera by
     * id.
     */
    private CameraManager                       cameraManager;

    /**
     * Wraps a one-thread pool, so submitted capture commands run strictly one after another in
     * submission order. cancelCurrent() and cancelOfType() stop running or queued work, and
     * release() shuts it down for good.
     */
    private CommandExecutor                     captureExecutor;

    /**
     * Set only in the device callback's onOpened and cleared in closeCameraLocked(). Every
     * CaptureRequestConfig and session creation goes through it, so preview, capture and recording
     * calls depend on onOpened having run first.
     */
    private CameraDevice                        cameraDevice2;

    /**
     * Read in openCameraLocked() before the device opens and never cleared on close, so it keeps
     * describing the last camera id that was opened. Flash, face detection, reader sizes, JPEG and
     * recorder orientation all read from it.
     */
    private CameraCharacteristics               cameraCharacteristics;
    /**
     * Set in onConfigured of either session callback and closed and nulled in
     * stopRepeatingLocked(). A capture session is only usable while this field holds it.
     */
    private CameraCaptureSession                captureSession;

    /**
     * The main preview output. It is the surface from the SurfaceConfig, the frame processor's
     * input surface when a processor is used, or the surface passed to startRecording().
     */
    private Surface                             previewSurface;

    /**
     * The ImageReader that captures image from surface.
     */
    private ImageReaderHolder captureImageReader;
    /**
     * A RAW_SENSOR reader, created only when stabilization is enabled during preview setup. Its
     * surface goes into the session and into the first request of each still burst, and its
     * presence switches stills to SensorRawCapture.
     */
    private ImageReaderHolder                   auxiliaryImageReader;

    /**
     * Publishes preview frames and frame metadata to previewFrameCallback. addPreviewFrameTarget()
     * puts its surface, if any, into a request and sets its capture callback on that request.
     */
    private PreviewFramePublisher               previewOutput;

    /**
     * Exists only while the SurfaceConfig has both a rotation and a surface. The camera then draws
     * into the processor's surface, and the processor renders to the config's surface.
     */
    private PreviewFrameProcessor               frameProcessor;

    /**
     * Non-null only between configureMediaRecorder() and releaseMediaRecorder(). Its surface is
     * added to sessions and requests only while it exists.
     */
    private MediaRecorder                       mediaRecorder;

    /**
     * Tracks readiness per capture session. stopRepeatingLocked() marks the session not ready and
     * then waits until onReady calls markReady(), which blocks until the camera has drained the
     * stopped repeating request.
     */
    private SessionReadyTracker                 sessionTracker;

    /**
     * AF mode used while not in a video-record state; applyCommonRequestSettings() picks
     * videoAfMode instead in those states. setFocusMode(), setFocusDistance(), the AF-lock request
     * and cancelRecording() change both fields together.
     */
    private int                                 afMode                          = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    private int                                 videoAfMode                     = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    /**
     * aeMode is set by setFlash() from the flash option. Still captures drop FLASH_MODE outside
     * torch, so for them the flash follows this AE mode.
     */
    private int                                 aeMode                          = CaptureRequest.CONTROL_AE_MODE_ON;
    private int                                 awbMode                         = CaptureRequest.CONTROL_AWB_MODE_AUTO;
    /**
     * With awbMode set to AWB OFF and a positive value here, applyCommonRequestSettings() replaces
     * auto white balance with color-correction gains computed from these kelvins.
     */
    private int                                 colorTemperature                = ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO.getKelvin();
    /**
     * Sent as LENS_FOCUS_DISTANCE only while the chosen AF mode is OFF.
     * setFocusMode(AF_MODE_INFINITY) sets it to 0.0f, which camera2 reads as focus at infinity.
     */
    private float                               focusDistance                   = 0.0f;
    /**
     * A CaptureRequest FLASH_MODE value. Only switching into or out of torch restarts the
     * repeating request; other changes reach the camera with the next request that is built.
     */
    private int                                 flashMode                       = CaptureRequest.FLASH_MODE_OFF;
    private int                                 antiBandingMode                 = 3;
    private boolean                             pendingFlag                     = false;
    private int                                 portraitBlurStrength            = 0;
    private int                                 pendingState                    = 0;
    private boolean                             previewBeautyEnabled            = false;
    private boolean                             videoBeautyEnabled              = false;
    /**
     * hdrEnabled and hdrStrength feed the vendor scene-mode key: the strength is sent while HDR is
     * enabled, otherwise 0.
     */
    private boolean                             hdrEnabled                      = false;
    private int                                 hdrStrength;
    /**
     * Beauty levels sent through vendor keys. Ruddy, slender and eye levels go only to the
     * preview-beauty keys, while soft-skin and whitening levels go to both the preview and the
     * video beauty keys.
     */
    private int                                 ruddyLevel                      = 0;
    private int                                 softSkinLevel                   = 0;
    private int                                 whiteSkinLevel                  = 0;
    private int                                 slenderLevel                    = 0;
    private int                                 eyeLevel                        = 0;
    private int                                 faceDetectMode                  = 0;
    private int                                 exposureCompensation            = 0;
    /**
     * Null until setCropRegion() first stores a rectangle. The rectangle is written into every
     * request as SCALER_CROP_REGION.
     */
    private Rect                                cropRegion                      = null;
    /**
     * Filled by an AF-lock request and cleared by setFocusMode() and cancelRecording(). While
     * non-null it is sent as both AE and AF regions, and as AWB regions only while awbLock is set.
     */
    private MeteringRectangle[]                 meteringRegions;
    /**
     * Both locks are copied into every request. The AF-lock request sets them from the
     * MeteringRegions, setExposureCompensationMode() forces aeLock on, and setFocusMode() clears
     * both.
     */
    private boolean                             aeLock                          = false;
    private boolean                             awbLock                         = false;

    /**
     * Creates the camera thread and handler, the state handler, the camera manager, the
     * single-thread command executor and the session tracker. No camera is opened here.
     */
    public Camera2Base(Context context, Handler handler)
    {
        super(context);

        AppLog.logDebug(TAG, "Camera2Base: BEGIN");

        // The hashCode suffix gives each instance's thread a distinct name.
        this.cameraThread = new HandlerThread(TAG+ "-Thread-" + hashCode());
        this.cameraThread.start();

        this.cameraHandler = new Handler(this.cameraThread.getLooper());
        // Listeners get the caller's handler when one is given. A null handler falls back to the
        // camera thread's handler.
        setHandler((handler == null) ? this.cameraHandler : handler);

        this.cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);

        // A fixed pool of one thread is what makes capture commands run strictly one at a time.
        this.captureExecutor = new CommandExecutor(Executors.newFixedThreadPool(1));

        this.sessionTracker = new SessionReadyTracker();

        AppLog.logDebug(TAG, "Camera2Base: END");
    }

    /**
     * Closes the camera. It runs only when the registry allows CLOSED, checking once without the
     * lock so a refused transition costs no locking, and once more under the lock because another
     * thread may have changed the state in between.
     */
    @Override
    public void prepare()
    {
        AppLog.logDebug(TAG, "closeCamera: BEGIN");

        // check if another camera state change is in progress
        if (listenerRegistry.canChangeTo(CameraState.CLOSED))
        {
            synchronized (lock)
            {
                // last chance to check, state may have changed in the mean time
                if (listenerRegistry.canChangeTo(CameraState.CLOSED))
                {
                    // start camera state change
                    closeCameraLocked();
                }
            }
        }

        AppLog.logDebug(TAG, "closeCamera: END");
    }

    /**
     * Closes the camera without asking the registry, then shuts down the executor and quits the
     * camera thread. Once the looper has quit, nothing posted to cameraHandler runs, so the
     * instance cannot open a camera again.
     */
    @Override
    public void release()
    {
        AppLog.logDebug(TAG, "release: BEGIN");

        synchronized (lock)
        {
            // start camera state change
            closeCameraLocked();

            // Shut down only after closeCameraLocked() has cancelled the current command, so no
            // new command starts while the device is going away.
            this.captureExecutor.shutdown();

            // quitSafely() lets messages that are already due finish before the looper stops.
            this.cameraThread.quitSafely();
        }

        AppLog.logDebug(TAG, "release: END");
    }

    /**
     * Tears everything down in dependency order: the preview session and preview outputs first,
     * then session tracking, any recording, the device and the capture reader. The state becomes
     * CLOSED and the running command is cancelled last. Each step checks or clears its field, so a
     * second call, as from onClosed after an explicit close, finds nothing left to release but
     * still reports the state changes again.
     */
    private void closeCameraLocked()
    {
        AppLog.logDebug(TAG, "closeCameraLocked: BEGIN");
        // Must come before closing the device, because stopping the repeating request and closing
        // the session need an open camera.
        stopPreviewLocked();
        sessionTracker.releaseAll();
        if (null != mediaRecorder)
        {
            // Stops and releases the recorder through the normal stop path, which also reports the
            // stop to listeners and clears profile and output file.
            stopVideoRecordLocked();
        }
        if (null != cameraDevice2)
        {
            cameraDevice2.close();
            cameraDevice2 = null;
        }
        if (null != captureImageReader)
        {
            captureImageReader.close();
            captureImageReader = null;
        }

        // Set before cancelling the current command, so any callback that command fires while
        // cancelling already sees CLOSED.
        listenerRegistry.changeState(CameraState.CLOSED);

        captureExecutor.cancelCurrent(true);
        AppLog.logDebug(TAG, "closeCameraLocked: END");
    }

    /**
     * Stops the repeating request and closes the session, then releases the frame processor, the
     * frame publisher and the raw reader. The capture reader and device stay open, so a new
     * preview can be started without reopening the camera.
     */
    private void stopPreviewLocked()
    {
        AppLog.logDebug(TAG, "stopPreviewLocked: BEGIN");
        // Runs first so that no request still targets the outputs that are closed below.
        stopRepeatingLocked();

        if (frameProcessor != null)
        {
            frameProcessor.release();
            frameProcessor = null;
        }
        if (previewOutput != null)
        {
            previewOutput.close();
            previewOutput = null;
        }
        if (auxiliaryImageReader != null)
        {
            auxiliaryImageReader.close();
            auxiliaryImageReader = null;
        }

        // Reports CAMERA_PREVIEW_STOPPED and then, since stopRepeatingLocked() has just nulled
        // captureSession, falls back to OPENED.
        listenerRegistry.changeState(CameraState.CAMERA_PREVIEW_STOPPED);

        // no capture session left
        if (captureSession == null)
        {
            // fall back to the opened state
            listenerRegistry.changeState(CameraState.OPENED);
        }
        AppLog.logDebug(TAG, "stopPreviewLocked: END");
    }

    /**
     * Stops the session's repeating request and waits for the session to go idle before closing
     * it. Without a session it does nothing.
     */
    private void stopRepeatingLocked()
    {
        if (captureSession != null)
        {
            try
            {
                // Marked not ready before stopRepeating(), so the onReady that follows the stop is
                // the one that releases waitUntilReady().
                sessionTracker.markNotReady(captureSession);
                captureSession.stopRepeating();
                // Blocks the calling thread until the session callback reports onReady on the
                // camera thread.
                sessionTracker.waitUntilReady(captureSession);
            }
            catch (CameraAccessException | IllegalStateException e)
            {
                // A failed stop is only logged. The session is still closed and the field cleared
                // below, so callers never keep a half-stopped session.
                AppLog.logError(TAG, "Could not stop repeating in progress.", e);
            }
            // close the current capture session
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Cancels queued or running ContinuousCapture commands only; other command types in the
     * executor are left alone. The state is not changed here.
     */
    private void stopContinuousCaptureLocked()
    {
        AppLog.logDebug(TAG, "stopContinuousCaptureLocked: BEGIN");

        captureExecutor.cancelOfType(false, ContinuousCapture.class);

        AppLog.logDebug(TAG, "stopContinuousCaptureLocked: END");
    }

    /**
     * Called from the video session's onConfigured once the repeating video request is running, so
     * the recorder starts on a surface that is already receiving frames.
     */
    private void startVideoRecordLocked()
    {
        AppLog.logDebug(TAG, "startVideoRecordLocked: BEGIN");

        try
        {
            mediaRecorder.start();
            listenerRegistry.changeState(CameraState.VIDEO_RECORD_STARTED);
            // Reported only after MediaRecorder.start() returned and the state moved to
            // VIDEO_RECORD_STARTED.
            onRecordingResumed();
        }
        catch (IllegalStateException e)
        {
            AppLog.logError(TAG, "Could not start video record", e);
            // A failed start releases the recorder with leaveInPreview true, which also deletes
            // the partial output file.
            abortVideoRecord(true);
        }

        AppLog.logDebug(TAG, "startVideoRecordLocked: END");
    }

    /**
     * Pauses the recorder, which needs API 24 (N) or later; on older releases it only logs and the
     * state stays as it was. If pause() throws, the recording is aborted without forcing deletion,
     * so the file is deleted only if stopping the recorder also fails.
     */
    private void pauseVideoRecordLocked()
    {
        AppLog.logDebug(TAG, "pauseVideoRecordLocked: BEGIN");

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                mediaRecorder.pause();
                listenerRegistry.changeState(CameraState.VIDEO_RECORD_PAUSED);
                onRecordingReleased();
            }
            else
            {
                AppLog.logError(TAG, "\"Pause/resume during recording is not supported below N\"");
            }
        }
        catch (IllegalStateException e)
        {
            AppLog.logError(TAG, "Could not start video record", e);
            abortVideoRecord(false);
        }
        AppLog.logDebug(TAG, "pauseVideoRecordLocked: END");
    }

    /**
     * Resumes a paused recorder on API 24 (N) or later and returns the state to
     * VIDEO_RECORD_STARTED. Older releases only log, and a throwing resume() aborts the recording
     * as pause does.
     */
    private void resumeVideoRecordLocked()
    {
        AppLog.logDebug(TAG, "resumeVideoRecordLocked: BEGIN");

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                mediaRecorder.resume();
                listenerRegistry.changeState(CameraState.VIDEO_RECORD_STARTED);
                onRecordingPaused();
            }
            else
            {
                AppLog.logError(TAG, "\"Pause/resume during recording is not supported below N\"");
            }
        }
        catch (IllegalStateException e)
        {
            AppLog.logError(TAG, "Could not start video record", e);
            abortVideoRecord(false);
        }
        AppLog.logDebug(TAG, "resumeVideoRecordLocked: END");
    }

    /**
     * Ends a recording. The state moves to VIDEO_RECORD_STOPPED before the recorder is released,
     * and releaseMediaRecorder() then moves it to OPENED while a device is open. A clean stop
     * takes the first branch; a failed stop, whose file has already been deleted, takes the
     * second. Profile and output file are cleared in both cases.
     */
    private void stopVideoRecordLocked()
    {
        AppLog.logDebug(TAG, "resumeVideoRecordLocked: BEGIN");

        listenerRegistry.changeState(CameraState.VIDEO_RECORD_STOPPED);
        if (releaseMediaRecorder(false))
        {
            notifyRecordingProgress();
            onRecordingFailed();
        }
        else
        {
            notifyRecordingSizeChanged();
        }
        setProfile(null);
        setOutputFile(null);

        AppLog.logDebug(TAG, "resumeVideoRecordLocked: END");
    }

    /**
     * True in the five states from creating the video session to stopping it. It decides whether
     * requests use videoAfMode and whether an AF-lock request targets the recorder with
     * TEMPLATE_RECORD.
     */
    private boolean isVideoRecordState()
    {
        CameraState cameraState = listenerRegistry.getState();

        if (cameraState == CameraState.VIDEO_RECORD_SESSION_CREATING || cameraState == CameraState.VIDEO_RECORD_SESSION_CREATED
                || cameraState == CameraState.VIDEO_RECORD_STARTED || cameraState == CameraState.VIDEO_RECORD_PAUSED
                || cameraState == CameraState.VIDEO_RECORD_STOPPED)
        {

            return true;
        }

        return false;
    }

    /**
     * Only CAMERA_PREVIEWING counts as previewing. Setters use it to pick startRepeatingPreview(),
     * while the narrower isVideoRecordingState() below, started or paused only, picks the video
     * variant.
     */
    private boolean isPreviewingState()
    {
        return (listenerRegistry.getState() == CameraState.CAMERA_PREVIEWING);
    }

    private boolean isVideoRecordingState()
    {
        return listenerRegistry.getState() == CameraState.VIDEO_RECORD_STARTED || listenerRegistry.getState() == CameraState.VIDEO_RECORD_PAUSED;
    }

    /**
     * Collects every output that currently exists, in a fixed order: preview, frame publisher,
     * capture reader, raw reader and recorder. The initial capacity of 4 is only a hint; a fifth
     * surface still fits. The list is used for the preview session and for normal-speed video
     * sessions.
     */
    private List<Surface> buildPreviewSurfaces()
    {
        List<Surface> outputSurfaces = new ArrayList<>(4);

        if (previewSurface != null)
        {
            outputSurfaces.add(previewSurface);
        }
        if (previewOutput != null && previewOutput.getSurface() != null)
        {
            outputSurfaces.add(previewOutput.getSurface());
        }
        if (captureImageReader != null && captureImageReader.getSurface() != null)
        {
            outputSurfaces.add(captureImageReader.getSurface());
        }
        if (auxiliaryImageReader != null && auxiliaryImageReader.getSurface() != null)
        {
            outputSurfaces.add(auxiliaryImageReader.getSurface());
        }

        if (mediaRecorder != null && mediaRecorder.getSurface() != null)
        {
            outputSurfaces.add(mediaRecorder.getSurface());
        }

        return outputSurfaces;
    }

    /**
     * Only the preview and recorder surfaces go into the constrained high-speed session created
     * for fast frame rates.
     */
    private List<Surface> buildVideoSurfaces()
    {
        List<Surface> surfaces = new ArrayList<>(2);

        if (previewSurface != null)
        {
            surfaces.add(previewSurface);
        }

        if (mediaRecorder != null && mediaRecorder.getSurface() != null)
        {
            surfaces.add(mediaRecorder.getSurface());
        }

        return surfaces;
    }

    /**
     * Builds a TEMPLATE_PREVIEW request from the current fields, with CONTROL_MODE AUTO, the
     * preview surface and the publisher target, and sets it as the session's repeating request.
     * setRepeatingRequest() replaces any earlier repeating request, which is how setters apply a
     * new value. Returns false on CameraAccessException or IllegalStateException; onConfigured
     * uses that to choose between CAMERA_PREVIEWING and onSessionError(), while setters ignore it.
     */
    private boolean startRepeatingPreview()
    {
        try
        {
            CaptureRequestConfig previewRequestConfig = new CaptureRequestConfig(cameraDevice2);

            applyCommonRequestSettings(previewRequestConfig);
            previewRequestConfig.setParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            applyPreviewRequestSettings(previewRequestConfig);

            // build request from request builder
            CaptureRequest.Builder previewRequestBuilder = previewRequestConfig.build(CameraDevice.TEMPLATE_PREVIEW);

            // Results go to the publisher's capture callback, if addPreviewFrameTarget() set one,
            // and are delivered on the camera thread.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), previewRequestConfig.getCallback(), cameraHandler);

            AppLog.logDebug(TAG, "repeatingPreviewLocked: success");
            return true;
        }
        catch (CameraAccessException | IllegalStateException e)
        {
            AppLog.logError(TAG, "Could not access camera setting up preview.", e);
            return false;
        }
    }

    /**
     * Same as startRepeatingPreview() but with TEMPLATE_RECORD and the recorder surface added.
     * Returns false on CameraAccessException or IllegalStateException, and the video onConfigured
     * then skips starting the recorder.
     */
    private boolean startRepeatingVideoPreview()
    {
        try
        {
            CaptureRequestConfig previewRequestConfig = new CaptureRequestConfig(cameraDevice2);
            applyCommonRequestSettings(previewRequestConfig);
            previewRequestConfig.setParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            applyVideoRequestSettings(previewRequestConfig);

            // build video from request builder
            CaptureRequest.Builder videoRequestBuilder = previewRequestConfig.build(CameraDevice.TEMPLATE_RECORD);

            // if high speed session
            if (CamcorderProfileFeature.isHighSpeed(getProfile().videoFrameRate))
            {
                // create high speed request list
                CameraConstrainedHighSpeedCaptureSession highSpeedCaptureSession = (CameraConstrainedHighSpeedCaptureSession) captureSession;

                // The cast holds because createVideoRecordSession() used the same isHighSpeed()
                // test on the same profile to create a constrained high-speed session.
                // createHighSpeedRequestList() expands the one request into the list that session
                // requires, which is then repeated as a burst.
                List<CaptureRequest> requestList = highSpeedCaptureSession.createHighSpeedRequestList(videoRequestBuilder.build());

                // repeat the video request
                highSpeedCaptureSession.setRepeatingBurst(requestList, previewRequestConfig.getCallback(), cameraHandler);
            }
            else
            {
                // repeat the video request
                captureSession.setRepeatingRequest(videoRequestBuilder.build(), previewRequestConfig.getCallback(), cameraHandler);
            }

            AppLog.logDebug(TAG, "repeatingVideoPreviewLocked: success");
            return true;
        }
        catch (CameraAccessException | IllegalStateException e)
        {
            AppLog.logError(TAG, "Could not access camera setting up preview.", e);
            return false;
        }
    }



    /**
     * Deletes the current output file when one is set and ignores the result of delete(). It is
     * used when a recording fails to stop cleanly or is abandoned.
     */
    private void deleteFailedVideoClip()
    {
        File videoFile = getOutputFile();

        if (videoFile != null)
        {
            AppLog.logError(TAG, "Delete failure video clip file, '" + videoFile.getName() + "'");
            videoFile.delete();
        }
    }

    /**
     * Prepares the RAW_SENSOR reader using the first size CameraUtils.getOutputSizes2() returns.
     * With no sizes the size is null, so prepareImageReader() closes any old reader and returns
     * null, and stills then run without the raw path.
     */
    private ImageReaderHolder reuseOrCreateImageReader(ImageReaderHolder imageReader, int maxImages)
    {
        final int imageFormat = ImageFormat.RAW_SENSOR;
        final List<Size> sizes = CameraUtils.getOutputSizes2(cameraCharacteristics, imageFormat);
        final Size largest = (sizes != null && sizes.size() > 0) ? sizes.get(0) : null;
        return prepareImageReader(imageReader, largest, imageFormat, maxImages);
    }

    /**
     * Because isReaderCompatible() returns false, any reader passed in is closed. A new reader is
     * created only when size is non-null and imageFormat is non-zero; otherwise null comes back.
     * For example, size 4000x3000, JPEG and maxImages 1 give ImageReader.newInstance(4000, 3000,
     * JPEG, 1) wrapped in a new holder.
     */
    private ImageReaderHolder prepareImageReader(ImageReaderHolder imageReader, Size size, final int imageFormat, final int maxImages)
    {
        if (imageReader != null)
        {
            if (!isReaderCompatible(imageReader, size, imageFormat, maxImages))
            {
                imageReader.close();
                imageReader = null;
            }
        }

        if (imageReader == null && size != null && imageFormat != 0)
        {
            ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), imageFormat, maxImages);

            imageReader = new ImageReaderHolder(reader);

        }
        return imageReader;
    }

    /**
     * Releases the old processor and builds a new one from the stored SurfaceConfig's output size
     * and rotation. It renders into the config's surface, so storeConfig() must run before this.
     */
    private PreviewFrameProcessor createFrameProcessor(PreviewFrameProcessor processor, int format)
    {
        if (processor != null)
        {
            processor.release();
        }

        SurfaceConfig config = getConfig();
        SurfaceConfig.Rotation rotation = config.getRotation();
        PreviewFrameProcessor frameProcessor = new PreviewFrameProcessor(getContext(), config.getOutputSize(), rotation, format);

        frameProcessor.setSurface(config.getSurface());

        return frameProcessor;
    }

    /**
     * Builds a new frame publisher, since isReaderCompatible() makes any old one close. With a
     * frame processor it wraps the processor; otherwise, with a size, it makes its own reader on
     * the camera thread; with neither it uses the plain constructor. The video path passes a null
     * size, so there it always takes the first or third form.
     */
    private PreviewFramePublisher preparePreviewOutput(PreviewFramePublisher previewImageReader, final Size thumbnailSize, final int thumbnailFormat,
            final int maxImages)
    {
        if (previewImageReader != null)
        {
            if (!isReaderCompatible(previewImageReader.getImageReader(), thumbnailSize, thumbnailFormat, maxImages))
            {
                previewImageReader.close();
                previewImageReader = null;
            }
        }

        // Uses the CapabilityProvider from setCameraDevice(), not cameraDevice2, so it works
        // before the device callback has opened the camera.
        String cameraId = cameraDevice.getCameraId();

        if (previewImageReader == null)
        {
            if (frameProcessor != null)
            {
                previewImageReader = new PreviewFramePublisher(cameraId, cameraCharacteristics, frameProcessor);
            }
            else if (thumbnailSize != null)
            {
                previewImageReader = new PreviewFramePublisher(cameraHandler, cameraId, cameraCharacteristics, thumbnailSize, thumbnailFormat, maxImages);
            }
            else
            {
                previewImageReader = new PreviewFramePublisher(cameraId, cameraCharacteristics);
            }

            // Set only on the newly built publisher, so frames and metadata reach
            // previewFrameCallback.
            previewImageReader.setListener(previewFrameCallback);
        }
        return previewImageReader;
    }

    /**
     * Replaces any previous recorder with a fresh, prepared MediaRecorder for this profile. The
     * audio and video sources are set before setProfile(), as MediaRecorder requires. The output
     * is a descriptor opened from params' Uri when one is present, otherwise the file path. Throws
     * IOException from opening or preparing, which createVideoRecordSession() turns into a reset.
     */
    private void configureMediaRecorder(CamcorderProfile videoProfile,File outputFile, CaptureParams params) throws IOException
    {
        // release media recorder
        releaseMediaRecorder(false);

        // init media recorder
        mediaRecorder = new MediaRecorder();

        // set listeners
        mediaRecorder.setOnErrorListener(mediaErrorListener);
        mediaRecorder.setOnInfoListener(mediaInfoListener);

        // set attributes
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setProfile(videoProfile);
        // The orientation hint uses the same JPEG orientation helper as still captures, so videos
        // and photos carry the same rotation.
        mediaRecorder.setOrientationHint(CameraUtils.getJpegOrientation(params.getCameraId(), cameraCharacteristics));

        ParcelFileDescriptor pfd = null;
        if(params.hasOutputUri())
        {
            pfd = FileUtils.openFileDescriptor2(getContext(), params.getOutputUri());
            mediaRecorder.setOutputFile(pfd.getFileDescriptor());
        }
        else
        {
            // set output path
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        }
        // set media recorder limitation
        mediaRecorder.setMaxFileSize(params.getSizeLimit());
        mediaRecorder.setMaxDuration(params.getImageFormat());

        if(params.getAspectRatio()>0){
            mediaRecorder.setCaptureRate(params.getAspectRatio());
        }

        try
        {
            mediaRecorder.prepare();
        }
        finally
        {
            // The descriptor is closed once prepare() returns or throws, so it is never left open
            // on the failure path.
            if (pfd != null)
            {
                pfd.close();
            }
        }
    }

    /**
     * Writes every shared setting from the fields into a request: AF, AE, AWB and flash modes,
     * face detection, crop, metering regions and locks, exposure compensation, vendor keys, the
     * high-speed FPS range and manual color gains. Every request built here starts with this call,
     * so a new setting only needs to be stored in its field.
     */
    private void applyCommonRequestSettings(CaptureRequestConfig previewRequestConfig)
    {
        // Video-record states, including session creation and stop, use videoAfMode; all other
        // states use afMode.
        int afMode = isVideoRecordState() ? videoAfMode : this.afMode;

        previewRequestConfig.setParam(CaptureRequest.CONTROL_AF_MODE, afMode);
        if (afMode == CaptureRequest.CONTROL_AF_MODE_OFF)
        {
            previewRequestConfig.setParam(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
        }
        previewRequestConfig.setParam(CaptureRequest.CONTROL_AE_MODE, aeMode);
        previewRequestConfig.setParam(CaptureRequest.CONTROL_AWB_MODE, awbMode);
        previewRequestConfig.setParam(CaptureRequest.FLASH_MODE, flashMode);

        previewRequestConfig.setParam(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);
        previewRequestConfig.setParam(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        // AWB regions are sent only while awbLock is set, so an AF-lock request without the AWB
        // lock leaves white balance metering global.
        if (meteringRegions != null)
        {
            previewRequestConfig.setParam(CaptureRequest.CONTROL_AE_REGIONS, meteringRegions);
            previewRequestConfig.setParam(CaptureRequest.CONTROL_AF_REGIONS, meteringRegions);
            if (awbLock)
            {
                previewRequestConfig.setParam(CaptureRequest.CONTROL_AWB_REGIONS, meteringRegions);
            }
        }
        previewRequestConfig.setParam(CaptureRequest.CONTROL_AE_LOCK, aeLock);
        previewRequestConfig.setParam(CaptureRequest.CONTROL_AWB_LOCK, awbLock);
        previewRequestConfig.setParam(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);

        CapabilityProvider capability = cameraDevice;
        // The vendor keys come from the CapabilityProvider. Without them, none of the beauty,
        // portrait, scene or format keys below are sent.
        AsusCaptureKeys keys = capability.getVendorKeys();
        if (keys != null)
        {
            if (frameProcessor != null)
            {
                // Requests format conversion only while a frame processor sits between the camera
                // and the display.
                previewRequestConfig.setParam(keys.formatConvert, new int[] {
                        1
                });
            }
            if (capability.isPreviewBeautySupported())
            {
                // beautyEnable is 1 when either preview or video beauty is on. The video block
                // below writes the same value, so it does not matter which block runs last.
                previewRequestConfig.setParam(keys.beautyEnable, new int[] {
                        (previewBeautyEnabled || videoBeautyEnabled) ? 1 : 0
                });
                previewRequestConfig.setParam(keys.beautySkinRuddyLevel, new int[] {
                        ruddyLevel
                });
                previewRequestConfig.setParam(keys.beautySkinSoftLevel, new int[] {
                        softSkinLevel
                });
                previewRequestConfig.setParam(keys.beautySkinWhitingLevel, new int[] {
                        whiteSkinLevel
                });
                previewRequestConfig.setParam(keys.beautySlenderLevel, new int[] {
                        slenderLevel
                });
                previewRequestConfig.setParam(keys.beautyEyeLevel, new int[] {
                        eyeLevel
                });
            }
            if (capability.isVideoBeautySupported())
            {
                previewRequestConfig.setParam(keys.beautyEnable, new int[] {
                        (previewBeautyEnabled || videoBeautyEnabled) ? 1 : 0
                });
                // videoBeautyEnable follows only videoBeautyEnabled, while the soft-skin and
                // whitening levels are shared with the preview beauty keys.
                previewRequestConfig.setParam(keys.videoBeautyEnable, new int[] {
                        videoBeautyEnabled ? 1 : 0
                });
                previewRequestConfig.setParam(keys.videoBeautySkinSoftLevel, new int[] {
                        softSkinLevel
                });
                previewRequestConfig.setParam(keys.videoBeautySkinWhitingLevel, new int[] {
                        whiteSkinLevel
                });
            }
            if (capability.isPreviewPortraitSupported())
            {
                // The enabled flag is 1 for any non-zero blur strength. For example, strength 2
                // gives enabled 1 and strength 2.
                previewRequestConfig.setParam(keys.previewPortraitEnable, new int[] {
                        (portraitBlurStrength) != 0 ? 1 : 0
                });
                previewRequestConfig.setParam(keys.previewPortraitBlurStrength, new int[] {
                        portraitBlurStrength
                });
            }
            if (capability.isSceneModeSupported())
            {
                previewRequestConfig.setParam(keys.sceneMode, new int[] {
                        hdrEnabled ? hdrStrength : 0
                });
            }
        }

        // Constrained high-speed recording asks for a fixed AE frame rate equal to the profile's.
        // For example, a 120 fps profile gives the range [120, 120].
        if (camcorderProfile != null && CamcorderProfileFeature.isHighSpeed(camcorderProfile.videoFrameRate))
        {
            previewRequestConfig.setParam(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(
                    camcorderProfile.videoFrameRate, camcorderProfile.videoFrameRate));
        }

        // Manual white balance applies only with AWB turned off and a positive temperature.
        // ColorTemperatureFeature.kelvinToRgb() returns {r, g, b}, which becomes the RGGB gains
        // (r, g, g, b) with the green gain repeated for both green channels.
        if (awbMode == CaptureRequest.CONTROL_AWB_MODE_OFF && colorTemperature > 0)
        {
            previewRequestConfig.setParam(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX);

            float colorRgb[] = ColorTemperatureFeature.kelvinToRgb(colorTemperature);
            previewRequestConfig.setParam(CaptureRequest.COLOR_CORRECTION_GAINS, new RggbChannelVector(colorRgb[0], colorRgb[1], colorRgb[1], colorRgb[2]));
        }
    }

    /**
     * Adds JPEG quality, orientation and optional GPS location for a still, but only while a
     * capture reader exists. Without one the request keeps only the common settings.
     */
    private void applyPictureRequestSettings(CaptureRequestConfig requestConfig, CaptureParams params)
    {

        if (captureImageReader != null)
        {
            // JPEG_QUALITY is a Byte key, so the int is narrowed. Values from 1 to 100 pass
            // through unchanged, for example 95 becomes (byte) 95.
            requestConfig.setParam(CaptureRequest.JPEG_QUALITY, (byte) params.getJpegQuality());

            requestConfig.setParam(CaptureRequest.JPEG_ORIENTATION, CameraUtils.getJpegOrientation(params.getCameraId(), cameraCharacteristics));

            if (params.getLocation() != null)
            {
                requestConfig.setParam(CaptureRequest.JPEG_GPS_LOCATION, params.getLocation());
            }

            // Shots taken with continuous focus are taken with the flash forced off.
            if (params.isContinuousFocus())
            {
                requestConfig.setParam(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
        }
    }

    /**
     * Reads the characteristics and starts an asynchronous open. The result arrives in
     * cameraStateCallback on the camera thread. Any exception from either call is logged and
     * reported as -1 through notifyFrameAvailable(), and the state is then left unchanged.
     */
    private void openCameraLocked(String cameraId)
    {
        AppLog.logDebug(TAG, "openCameraLocked: BEGIN cameraId=" + cameraId);

        try
        {
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

            // The caller holds lock, and onOpened needs the same lock, so OPENED can never be
            // reported before OPENING has been set below.
            cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);

            listenerRegistry.changeState(CameraState.OPENING);
        }
        catch (CameraAccessException e)
        {
            AppLog.logError(TAG, "Could not open camera. " + e.getMessage());
            notifyFrameAvailable(-1);
        }
        catch (UnsupportedOperationException e)
        {
            AppLog.logError(TAG, "Could not open camera. " + e.getMessage());
            notifyFrameAvailable(-1);
        }
        catch (SecurityException e)
        {
            AppLog.logError(TAG, "Could not open camera. " + e.getMessage());
            notifyFrameAvailable(-1);
        }
        catch (Exception e)
        {
            AppLog.logError(TAG, "Could not open camera. " + e.getMessage());
            notifyFrameAvailable(-1);
        }

        AppLog.logDebug(TAG, "openCameraLocked: END");
    }

    /**
     * Targets for the preview repeating request: the preview surface plus the frame publisher's
     * surface and capture callback.
     */
    private void applyPreviewRequestSettings(CaptureRequestConfig previewRequestConfig)
    {
        addPreviewTarget(previewRequestConfig);
        addPreviewFrameTarget(previewRequestConfig);
    }

    /**
     * Settings for the continuous-capture session request: the common settings already applied,
     * plus picture settings, with face detection always removed.
     */
    private void applyStillCaptureSettings(CaptureRequestConfig requestConfig, CaptureParams params)
    {
        applyPictureRequestSettings(requestConfig, params);

        // Outside torch mode FLASH_MODE is removed, so the flash is driven by the AE mode set
        // through setFlash(). Torch is kept so the light stays on during the capture.
        if (flashMode != CaptureRequest.FLASH_MODE_TORCH)
        {
            requestConfig.removeParam(CaptureRequest.FLASH_MODE);
        }

        requestConfig.removeParam(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
    }

    /**
     * All arguments are ignored. The false result makes prepareImageReader() and
     * preparePreviewOutput() close any existing reader and build a new one each time.
     */
    private boolean isReaderCompatible(ImageReaderHolder readerHolder, Size newSize, int newFormat, int newMaxImages)
    {
        // readers are never reused
        return false;
    }

    /**
     * Starts an AF-lock metering request. It first changes the stored fields, so AF and video AF
     * switch to AUTO, the regions and locks come from the MeteringRegions, and exposure
     * compensation resets to 0. These values also stay in every later repeating request until
     * setFocusMode() or cancelRecording() clears them. The request is then built, handed to an
     * AfLockTask and queued on the executor, and true is returned once it is queued.
     */
    private boolean removeCaptureListener(MeteringRegions regions)
    {
        CaptureRequestConfig threeARequestConfig = new CaptureRequestConfig(cameraDevice2);

        // set required request parameters
        afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        videoAfMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        meteringRegions = regions.getRectangles();
        // aeLock follows isFocusEnabled() and awbLock follows isLockEnabled(). awbLock in turn
        // decides whether the regions are also sent as AWB regions.
        aeLock = regions.isFocusEnabled();
        awbLock = regions.isLockEnabled();
        exposureCompensation = 0;

        // set common preview settings
        applyCommonRequestSettings(threeARequestConfig);

        // set preview and video surfaces
        if (isVideoRecordState())
        {
            applyVideoRequestSettings(threeARequestConfig);
        }
        else
        {
            applyPreviewRequestSettings(threeARequestConfig);
        }

        // As for stills, FLASH_MODE is kept only for torch so the light stays on; otherwise flash
        // behavior comes from aeMode.
        if (flashMode != CaptureRequest.FLASH_MODE_TORCH)
        {
            threeARequestConfig.removeParam(CaptureRequest.FLASH_MODE);
        }

        // The template matches the session's repeating request: TEMPLATE_RECORD in video-record
        // states and TEMPLATE_PREVIEW otherwise. Results go to threeACallback.
        AfLockTask captureTask = new AfLockTask(captureSession, cameraHandler, regions, threeARequestConfig, isVideoRecordState() ? CameraDevice.TEMPLATE_RECORD :
                CameraDevice.TEMPLATE_PREVIEW);

        // set capture callback
        captureTask.setListener(threeACallback);

        // submit the task to the executor
        captureExecutor.submit(captureTask);

        return true;
    }

    /**
     * Targets for the video repeating request and for AF-lock requests made while recording:
     * preview, frame publisher and recorder.
     */
    private void applyVideoRequestSettings(CaptureRequestConfig requestConfig)
    {
        addPreviewTarget(requestConfig);
        addPreviewFrameTarget(requestConfig);
        addRecordTarget(requestConfig);
    }

    /**
     * Builds all preview outputs and asks the device for a session. The rest, storing the session
     * and starting the repeating request, happens in captureSessionCallback.onConfigured. Requires
     * an open cameraDevice2.
     */
    private void startPreviewLocked(SurfaceConfig config)
    {
        AppLog.logDebug(TAG, "startPreviewLocked: BEGIN pictureSize=" + (config.getPictureSize() != null ? config.getPictureSize().toString() : "null")
                + " pictureFormat=" + config.getFormat() + " previewFrameSize=" + (config.getOutputSize() != null ? config.getOutputSize().toString() : "null")
                + " withRawImage=" + config.isMirrored());

        try
        {
            // Stored first because createFrameProcessor() and the restarts done from the capture
            // callbacks read the config back through getConfig().
            storeConfig(config);

            captureImageReader = prepareImageReader(captureImageReader, getPreviewSize(),getFrameRate(), 1);

            // The raw reader exists only with stabilization enabled, and its presence later
            // decides whether stills use SensorRawCapture.
            if (isStabilizationEnabled())
            {
                auxiliaryImageReader = reuseOrCreateImageReader(auxiliaryImageReader, 1);
            }

            // A frame processor is used only when the config gives both a rotation and a surface.
            // It is created before the publisher so preparePreviewOutput() wraps it.
            if (config.getRotation() != null && config.getSurface() != null)
            {
                frameProcessor = createFrameProcessor(frameProcessor, 2);
                previewOutput = preparePreviewOutput(previewOutput, getPictureSize(), ImageFormat.YUV_420_888, 1);

                // The camera writes into the processor's surface, which renders to the config's
                // surface.
                previewSurface = frameProcessor.getSurface();

                AppLog.logDebug(TAG, "startPreviewLocked: use preview frame processor");
            }
            else
            {
                previewOutput = preparePreviewOutput(previewOutput, getPictureSize(), ImageFormat.YUV_420_888, 1);

                previewSurface = config.getSurface();

                AppLog.logDebug(TAG, "startPreviewLocked: use regular preview");
            }

            // get capture and preview surface
            List<Surface> outputSurfaces = buildPreviewSurfaces();

            // create capture session
            cameraDevice2.createCaptureSession(outputSurfaces, captureSessionCallback, cameraHandler);

            // Set only after createCaptureSession() returned; onConfigured waits for the lock held
            // here, so SESSION_CREATING is always in place before it checks SESSION_CREATED.
            listenerRegistry.changeState(CameraState.SESSION_CREATING);

        }
        catch (CameraAccessException | UnsupportedOperationException | IllegalStateException | IllegalArgumentException e)
        {
            AppLog.logError(TAG, "Could not set up capture session", e);
            // Any failure while building readers or the session leaves the state unchanged and
            // reports through onSessionError().
            onSessionError();
        }

        AppLog.logDebug(TAG, "startPreviewLocked: END");
    }

    /**
     * Cleanup for a failed video setup: releases the recorder, reports through onRecordingSaved()
     * and forgets profile and output file. With closed true, releaseMediaRecorder() also deletes
     * the output file.
     */
    private void resetVideoSessionState(boolean closed)
    {
        releaseMediaRecorder(closed);
        onRecordingSaved();
        setProfile(null);
        setOutputFile(null);
    }

    /**
     * Builds and submits one still or burst command and moves to PIC_CAPTURE_START. The session
     * request keeps the preview running during the command, and the per-shot requests write to the
     * capture reader. pictureTakenCallback later restarts the repeating preview.
     */
    private void takePictureLocked(CaptureParams params)
    {
        AppLog.logDebug(TAG, "takePictureLocked: BEGIN");

        // Without a capture reader, or below without a burst config, nothing is submitted and the
        // state does not change. validateParams() still returns true.
        if (captureImageReader == null)
        {
            AppLog.logDebug(TAG, "takePictureLocked: no available mCaptureImageReader");

        }
        else
        {
            CaptureParams.BurstConfig capturePurpose = params.getBurst();

            if (capturePurpose == null)
            {
                AppLog.logDebug(TAG, "takePictureLocked: no available capturePurpose");

            }
            else
            {
                // create required request config for single capture

                CaptureRequestConfig sessionConfig = new CaptureRequestConfig(cameraDevice2);

                applyCommonRequestSettings(sessionConfig);

                int[] bracketValues = capturePurpose.getBracketValues();

                // For an HDR burst with bracket values, the preview surface joins the session
                // request only when it is a frame processor's input, and the publisher target is
                // added on its own.
                if (bracketValues != null && capturePurpose.getType() == CaptureParams.BurstConfig.BurstType.HDR)
                {
                    if (previewSurface != null && frameProcessor != null)
                    {
                        sessionConfig.addSurface(previewSurface);
                    }

                    addPreviewFrameTarget(sessionConfig);
                }
                else
                {
                    applyPreviewRequestSettings(sessionConfig);
                }

                // add request configs for the burst
                List<CaptureRequestConfig> configList = new LinkedList<>();
                // One request per shot, getBurstCount() in all. For HDR, bracketValues must hold
                // at least that many entries. For example, 3 shots with brackets {-2, 0, 2} give
                // compensations -2, 0 and 2 in that order.
                for (int bracketIndex = 0; bracketIndex < params.getBurstCount(); bracketIndex++)
                {
                    CaptureRequestConfig requestConfig = new CaptureRequestConfig(cameraDevice2);

                    applyCommonRequestSettings(requestConfig);

                    if (bracketValues != null && capturePurpose.getType() == CaptureParams.BurstConfig.BurstType.HDR)
                    {
                        // override ae compensation
                        requestConfig.setParam(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, bracketValues[bracketIndex]);
                    }

                    applyPictureRequestSettings(requestConfig, params);

                    requestConfig.addSurface(captureImageReader.getSurface());

                    // only configure sensor-raw capture on first shot
                    if (bracketIndex == 0 && auxiliaryImageReader != null)
                    {
                        requestConfig.addSurface(auxiliaryImageReader.getSurface());
                    }

                    configList.add(requestConfig);
                }

                boolean thumbnailSupport = params.isHdrEnabled();
                // The flash counts as on for any mode other than OFF unless the shot uses
                // continuous focus, matching the flash override in applyPictureRequestSettings().
                boolean isFlashOn = (flashMode != CaptureRequest.FLASH_MODE_OFF && !params.isContinuousFocus());
                CaptureCommand captureTask;

                // The command type is chosen by precedence. A raw reader means SensorRawCapture
                // even for HDR, otherwise an HDR burst uses HdrCapture, and everything else uses
                // ConvergedCapture.
                if (auxiliaryImageReader != null)
                {
                    captureTask = new SensorRawCapture(captureSession, cameraHandler, captureImageReader, auxiliaryImageReader, cameraCharacteristics, params, sessionConfig, configList, 1, 2, thumbnailSupport, isFlashOn);
                }
                else if (capturePurpose.getType() == CaptureParams.BurstConfig.BurstType.HDR)
                {
                    int[] bracketExpoValues = capturePurpose.getBracketValues();

                    captureTask = new HdrCapture(captureSession, cameraHandler, captureImageReader, cameraCharacteristics, params, sessionConfig, configList, 1, 2, thumbnailSupport, bracketExpoValues,
                            frameProcessor != null ? frameProcessor.getControl() : null);
                }
                else
                {
                    captureTask = new ConvergedCapture(captureSession, cameraHandler, captureImageReader, cameraCharacteristics, params, sessionConfig, configList, 1, 2, thumbnailSupport, isFlashOn);
                }

                captureTask.setCommandListener(pictureTakenCallback);

                captureExecutor.submit(captureTask);

                // Set after submission. The command's callbacks use this state to choose how to
                // restore the preview.
                listenerRegistry.changeState(CameraState.PIC_CAPTURE_START);
            }
        }
        AppLog.logDebug(TAG, "takePictureLocked: END");
    }

    /**
     * Releases the recorder, reports a size change and clears profile and output file.
     * leaveInPreview is passed on as releaseMediaRecorder's closed flag: true always deletes the
     * file, false deletes it only when stopping failed.
     */
    private void abortVideoRecord(boolean leaveInPreview)
    {
        releaseMediaRecorder(leaveInPreview);
        notifyRecordingSizeChanged();
        setProfile(null);
        setOutputFile(null);
    }

    /**
     * Adds the preview surface when one is set; without it the request has no display target.
     */
    private void addPreviewTarget(CaptureRequestConfig requestConfig)
    {
        if (previewSurface != null)
        {
            requestConfig.addSurface(previewSurface);
        }
    }

    /**
     * The publisher's capture callback is set even when it has no surface of its own, so its
     * listener still receives capture results.
     */
    private void addPreviewFrameTarget(CaptureRequestConfig requestConfig)
    {
        if (previewOutput != null)
        {
            if (previewOutput.getSurface() != null)
            {
                requestConfig.addSurface(previewOutput.getSurface());
            }

            requestConfig.setCallback(previewOutput.getCaptureCallback());
        }
    }

    /**
     * Continuous capture needs its own session, so the repeating request is stopped and the
     * preview session closed first. ContinuousCapture gets the device, the preview surface and
     * size instead of a session. When the command ends, pictureTakenCallback rebuilds the preview
     * session from the stored config.
     */
    private void startContinuousCaptureLocked(CaptureParams params)
    {
        AppLog.logDebug(TAG, "startContinuousCaptureLocked: BEGIN");

        stopRepeatingLocked();

        // create required request config for single capture
        CaptureRequestConfig sessionConfig = new CaptureRequestConfig(cameraDevice2);

        applyCommonRequestSettings(sessionConfig);

        applyStillCaptureSettings(sessionConfig, params);

        CaptureCommand captureTask = new ContinuousCapture(cameraDevice2, cameraHandler, previewSurface, getPreviewSize(), cameraCharacteristics, params,
                sessionConfig, 1);

        captureTask.setCommandListener(pictureTakenCallback);

        captureExecutor.submit(captureTask);

        listenerRegistry.changeState(CameraState.PIC_CONTINUOUS_CAPTURE_START);

        AppLog.logDebug(TAG, "startContinuousCaptureLocked: END");
    }

    /**
     * Stops and releases any recorder and returns whether the stop succeeded; with no recorder it
     * returns true. The file is deleted when the stop failed or closed is true. While a device is
     * open, the state returns to OPENED.
     */
    private boolean releaseMediaRecorder(boolean closed)
    {
        boolean success = true;
        if (mediaRecorder != null)
        {
            try
            {
                mediaRecorder.stop();
            }
            catch (IllegalStateException e)
            {
                AppLog.logError(TAG, "mMediaRecorder stop before start", e);
                success = false;
            }
            catch (RuntimeException e)
            {
                AppLog.logError(TAG, "no valid audio/video data has been received when stop() is called");
                success = false;
            }
            // Released even when stop() failed, so the recorder never outlives this call.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (!success || closed)
        {
            deleteFailedVideoClip();
        }
        if (cameraDevice2 != null)
        {
            listenerRegistry.changeState(CameraState.OPENED);
        }

        return success;
    }

    /**
     * Adds the recorder's input surface while a recorder exists.
     */
    private void addRecordTarget(CaptureRequestConfig requestConfig)
    {
        if (mediaRecorder != null && mediaRecorder.getSurface() != null)
        {
            requestConfig.addSurface(mediaRecorder.getSurface());
        }
    }

    /**
     * Takes a snapshot during recording: one request per burst shot with the common and picture
     * settings, run by a BurstCapture on the current video session. The state is not changed, so
     * recording continues while the command runs.
     */
    private void takeVideoSnapshotLocked(CaptureParams params)
    {
        AppLog.logDebug(TAG, "takeSnapshotOfVideoLocked: BEGIN");

        // add request configs for the burst
        List<CaptureRequestConfig> configList = new LinkedList<>();
        for (int bracketIndex = 0; bracketIndex < params.getBurstCount(); bracketIndex++)
        {
            CaptureRequestConfig requestConfig = new CaptureRequestConfig(cameraDevice2);

            applyCommonRequestSettings(requestConfig);

            applyPictureRequestSettings(requestConfig, params);

            configList.add(requestConfig);
        }

        // create the commands
        CaptureCommand captureTask = new BurstCapture(captureSession, cameraHandler, captureImageReader, cameraCharacteristics, params, configList,
                4);

        // submit to executor
        captureTask.setCommandListener(pictureTakenCallback);

        captureExecutor.submit(captureTask);

        AppLog.logDebug(TAG, "takeSnapshotOfVideoLocked: END");
    }

    /**
     * Changes the portrait blur strength and, only when it differs, reissues the repeating request
     * for the current state, preview or recording.
     */
    @Override
    public void setPortraitBlurStrength(int value)
    {
        synchronized (lock)
        {
            if (portraitBlurStrength != value)
            {
                portraitBlurStrength = value;

                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }

            }
        }
    }

    /**
     * Both levels are compared and stored before a single restart, so changing both costs one new
     * repeating request.
     */
    @Override
    public void setBeautyLevels(int softSkinValue, int whiteSkinValue)
    {
        synchronized (lock)
        {
            boolean changed = false;
            if (softSkinLevel != softSkinValue)
            {
                softSkinLevel = softSkinValue;
                changed = true;
            }
            if (whiteSkinLevel != whiteSkinValue)
            {
                whiteSkinLevel = whiteSkinValue;
                changed = true;
            }
            if (changed)
            {
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * The repeating request restarts only when a previous region existed and differs. For example,
     * the first call from null only stores the rectangle, a later different rectangle restarts,
     * and setting null after a rectangle also restarts because equals(null) is false.
     */
    @Override
    public void setCropRegion(Rect region)
    {
        synchronized (lock)
        {
            Rect oldCropRegion = cropRegion;
            cropRegion = region;

            if (oldCropRegion != null && !oldCropRegion.equals(cropRegion))
            {
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * Starts video recording by creating a video session, which first needs the
     * VIDEO_RECORD_SESSION_CREATING transition to be allowed, checked before and under the lock.
     * Recording itself starts in videoSessionCallback.onConfigured.
     */
    @Override
    public void startRecording(Surface surface, CamcorderProfile profile, File file, CaptureParams params, boolean asSnapshot)
    {
        AppLog.logDebug(TAG, "startVideoRecord: BEGIN videoSize=" + profile.videoFrameWidth + "x" + profile.videoFrameHeight + " outputFile="
                + file.getAbsolutePath() + " withVideoSnapshot=" + asSnapshot);
        if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_SESSION_CREATING))
        {
            synchronized (lock)
            {
                if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_SESSION_CREATING))
                {
                    createVideoRecordSession(surface, profile, file, params, asSnapshot);
                }
            }
        }
        AppLog.logDebug(TAG, "startVideoRecord: END");
    }

    /**
     * Starts the preview session for this config when SESSION_CREATING is allowed, checked outside
     * and then inside the lock.
     */
    @Override
    public void setSurfaceConfig(SurfaceConfig config)
    {
        AppLog.logDebug(TAG, "startPreview: BEGIN pictureSize=" + (config.getPictureSize() != null ? config.getPictureSize().toString() : "null")
                + " pictureFormat=" + config.getFormat() + " previewFrameSize=" + (config.getOutputSize() != null ? config.getOutputSize().toString() : "null")
                + " withRawImage=" + config.isMirrored());
        if (listenerRegistry.canChangeTo(CameraState.SESSION_CREATING))
        {
            synchronized (lock)
            {
                if (listenerRegistry.canChangeTo(CameraState.SESSION_CREATING))
                {
                    startPreviewLocked(config);
                }
            }
        }
        AppLog.logDebug(TAG, "startPreview: END");
    }

    /**
     * Stores the capability provider and opens its camera when OPENING is allowed. The provider is
     * replaced even when the open is refused, and later calls read the focus distance and exposure
     * step from it.
     */
    @Override
    public void setCameraDevice(CapabilityProvider cameraDevice)
    {
        this.cameraDevice = cameraDevice;

        String cameraId = cameraDevice.getCameraId();

        AppLog.logDebug(TAG, "openCamera: BEGIN cameraId=" + cameraId);

        // check if another camera state change is in progress
        if (listenerRegistry.canChangeTo(CameraState.OPENING))
        {
            synchronized (lock)
            {
                // last chance to check, state may have changed in the mean time
                if (listenerRegistry.canChangeTo(CameraState.OPENING))
                {
                    // start camera state change
                    openCameraLocked(cameraId);
                }
            }
        }

        AppLog.logDebug(TAG, "openCamera: END");
    }

    /**
     * Stores the hertz value of the chosen anti-banding mode under the lock.
     */
    @Override
    public void setAntiBandingMode(AntiBandingFeature.AntiBandingMode value)
    {
        synchronized (lock)
        {
            int oldAntiBandingMode = antiBandingMode;

            antiBandingMode = value.getHertz();

            // The value from getHertz() is kept in antiBandingMode. A restart happens only when
            // it differs.
            if (oldAntiBandingMode != antiBandingMode)
            {
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }

            }
        }
    }

    /**
     * Uses the requested face-detect mode only when the camera lists it in
     * STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES. Otherwise, or before characteristics exist, the
     * mode is 0, camera2's OFF. The repeating request restarts only when the resulting mode
     * changed.
     */
    @Override
    public void setFaceDetection(FaceDetectionFeature.FaceDetectionMode value)
    {
        synchronized (lock)
        {
            int newMode = 0;
            if (cameraCharacteristics != null)
            {
                int[] supportedModes = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                int valueToTest = value.getValue();
                for (int mode : supportedModes)
                {
                    if (mode == valueToTest)
                    {
                        newMode = mode;
                        break;
                    }
                }
            }

            int oldFaceDetectMode = faceDetectMode;
            faceDetectMode = newMode;

            if (oldFaceDetectMode != faceDetectMode)
            {
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * Without a flash unit or characteristics the option becomes FLASH_OFF. flashMode and aeMode
     * are both updated, but the repeating request restarts only when torch is involved. For
     * example, OFF to ON stores the values without a restart, OFF to TORCH and TORCH to OFF
     * restart, and TORCH to TORCH also restarts.
     */
    @Override
    public void setFlash(FlashFeature.FlashMode value)
    {
        synchronized (lock)
        {
            FlashFeature.FlashMode flashModeOption = value;
            if (cameraCharacteristics == null || !cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
            {
                flashModeOption = FlashFeature.FlashMode.FLASH_OFF;
            }

            int flashModeBeforeChanged = this.flashMode;
            this.flashMode = flashModeOption.getValue();
            this.aeMode = flashModeOption.getValueFor(false);

            if ((flashModeBeforeChanged == CaptureRequest.FLASH_MODE_TORCH && flashModeBeforeChanged != this.flashMode) || this.flashMode == CaptureRequest.FLASH_MODE_TORCH)
            {
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * Toggles preview beauty. Since beautyEnable is sent as preview or video beauty, turning this
     * off leaves beauty on while video beauty stays enabled.
     */
    @Override
    public void setPreviewBeautyEnabled(boolean enabled)
    {
        synchronized (lock)
        {
            if (previewBeautyEnabled != enabled)
            {
                previewBeautyEnabled = enabled;
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * Takes a picture when PIC_CAPTURE_START is allowed. It returns false only if the first check
     * refuses; once past it, true is returned even if the check under the lock fails or
     * takePictureLocked() submits nothing.
     */
    @Override
    public boolean validateParams(CaptureParams params)
    {
        AppLog.logDebug(TAG, "takePicture: BEGIN");
        if (!listenerRegistry.canChangeTo(CameraState.PIC_CAPTURE_START))
        {
            AppLog.logDebug(TAG, "takePicture: END");
            return false;
        }

        synchronized (lock)
        {
            if (listenerRegistry.canChangeTo(CameraState.PIC_CAPTURE_START))
            {
                takePictureLocked(params);
            }
        }
        AppLog.logDebug(TAG, "takePicture: END");
        return true;
    }

    /**
     * Sends an AF-lock metering request while previewing or recording. It returns false for null
     * regions, for regions without rectangles and in any other state, and otherwise returns the
     * result of queuing the request.
     */
    @Override
    public boolean applyMeteringRegions(MeteringRegions regions)
    {
        AppLog.logDebug(TAG, "fireThreeARequest: BEGIN");
        boolean isRequestFired = false;
        if (regions != null)
        {
            if (regions.getRectangles() == null || (regions.getRectangles() != null && regions.getRectangles().length == 0))
            {
                AppLog.logError(TAG, "ThreeARequest has no metering rectangle.");
            }
            else
            {
                if (isPreviewingState() || isVideoRecordingState())
                {
                    synchronized (lock)
                    {
                        if (isPreviewingState() || isVideoRecordingState())
                        {
                            isRequestFired = removeCaptureListener(regions);
                        }
                    }
                }
                else
                {
                    AppLog.logDebug(TAG, "ThreeARequest can only be applied in preview state");
                }
            }
        }
        AppLog.logDebug(TAG, "fireThreeARequest: END");
        return isRequestFired;
    }

    /**
     * AUTO restores auto white balance; any other mode turns AWB off so its kelvins drive manual
     * gains. Nothing changes when the kelvins match the stored value, and the result is always
     * true.
     */
    @Override
    public boolean setColorTemperatureMode(ColorTemperatureFeature.ColorTemperatureMode value)
    {
        synchronized (lock)
        {
            if (value.getKelvin() != colorTemperature)
            {
                if (value == ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO)
                {
                    awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
                }
                else
                {
                    awbMode = CaptureRequest.CONTROL_AWB_MODE_OFF;
                }

                colorTemperature = value.getKelvin();
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
        return true;
    }

    /**
     * Converts the option to compensation steps with the device's step size and returns true only
     * when the value changed and a repeating request was reissued. aeLock is set before the
     * comparison, so even an unchanged value leaves auto-exposure locked.
     */
    @Override
    public boolean setExposureCompensationMode(ExposureCompensationFeature.ExposureCompensation value)
    {
        boolean isConfigurationUpdated = false;

        AppLog.logDebug(TAG, "setExposureCompensation: BEGIN");
        synchronized (lock)
        {

            aeLock = true;

            // The step size comes from the CapabilityProvider set in setCameraDevice(),
            // which must have run first.
            int newExposureCompensation = value.toSteps(cameraDevice.getExposureCompensationStep());
            if (aeLock)
            {
                if (exposureCompensation == newExposureCompensation)
                {
                    return false;
                }
                exposureCompensation = newExposureCompensation;
            }
            else
            {
                if (exposureCompensation == 0)
                {
                    return false;
                }
                exposureCompensation = 0;
            }

            if (isPreviewingState())
            {
                startRepeatingPreview();
                isConfigurationUpdated = true;
            }
            else if (isVideoRecordingState())
            {
                startRepeatingVideoPreview();
                isConfigurationUpdated = true;
            }

        }

        AppLog.logDebug(TAG, "setExposureCompensation: END");
        return isConfigurationUpdated;
    }

    /**
     * AUTO is refused with false. Any other distance is stored and the repeating request reissued,
     * and true is returned. AF switches to OFF only when the distance differs from the stored one,
     * so repeating the current distance after continuous AF keeps continuous AF.
     */
    @Override
    public boolean setFocusDistance(FocusDistanceFeature.FocusDistance value)
    {
        if (value == FocusDistanceFeature.FocusDistance.AUTO)
        {
            AppLog.logWarning(TAG, "It's not allowed to apply focusDistanceOption");
            return false;
        }

        synchronized (lock)
        {
            if (FocusDistanceFeature.getFocusDistance(cameraDevice, value) != focusDistance)
            {
                afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                videoAfMode = CaptureRequest.CONTROL_AF_MODE_OFF;
            }

            focusDistance = FocusDistanceFeature.getFocusDistance(cameraDevice, value);

            if (isPreviewingState())
            {
                startRepeatingPreview();
            }
            else if (isVideoRecordingState())
            {
                startRepeatingVideoPreview();
            }
            return true;
        }
    }

    /**
     * Resets locks, metering regions and exposure compensation, then maps the focus option to AF
     * modes. Returns true only when a repeating request was reissued.
     */
    @Override
    public boolean setFocusMode(FocusModeFeature.FocusMode value)
    {
        boolean isConfigurationUpdated = false;

        AppLog.logDebug(TAG, "setFocusMode: BEGIN");
        synchronized (lock)
        {
            // reset metering region, exposure and awb settings

            aeLock = false;
            awbLock = false;
            meteringRegions = null;
            exposureCompensation = 0;

            switch (value)
            {
                // Smart and continuous map to the same continuous-picture and continuous-video AF
                // modes.
                case AF_MODE_SMART:
                case AF_MODE_CONTINUOUS:
                    this.afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                    this.videoAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                    break;

                // Infinity turns AF off and sets distance 0.0f; AF_MODE_OFF also turns AF off but
                // keeps the stored distance.
                case AF_MODE_INFINITY:
                    this.afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                    this.focusDistance = 0.0f;

                    this.videoAfMode = afMode;
                    break;

                case AF_MODE_OFF:
                    this.afMode = CaptureRequest.CONTROL_AF_MODE_OFF;

                    this.videoAfMode = afMode;
                    break;

                // Unlisted options leave the AF modes unchanged, although the resets above still
                // apply.
                default:
                    break;
            }


            if (isPreviewingState())
            {
                startRepeatingPreview();
                isConfigurationUpdated = true;
            }
            else if (isVideoRecordingState())
            {
                startRepeatingVideoPreview();
                isConfigurationUpdated = true;
            }
        }

        AppLog.logDebug(TAG, "setFocusMode: END");
        return isConfigurationUpdated;
    }

    /**
     * Stops the preview when CAMERA_PREVIEW_STOPPED is allowed, checked outside and inside the
     * lock, leaving the camera open.
     */
    @Override
    public void startPreview()
    {

        AppLog.logDebug(TAG, "stopPreview: BEGIN");
        if (listenerRegistry.canChangeTo(CameraState.CAMERA_PREVIEW_STOPPED))
        {
            synchronized (lock)
            {
                if (listenerRegistry.canChangeTo(CameraState.CAMERA_PREVIEW_STOPPED))
                {
                    stopPreviewLocked();
                }
            }
        }
        AppLog.logDebug(TAG, "stopPreview: END");
    }

    /**
     * Changes the ruddy level, which only the preview-beauty key carries, and restarts the
     * repeating request when it differs.
     */
    @Override
    public void setRuddyLevel(int value)
    {
        synchronized (lock)
        {
            if (ruddyLevel != value)
            {
                ruddyLevel = value;
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * Changes the soft-skin level, sent to both preview and video beauty keys, and restarts the
     * repeating request when it differs.
     */
    @Override
    public void setSoftSkinLevel(int value)
    {
        synchronized (lock)
        {
            if (softSkinLevel != value)
            {
                softSkinLevel = value;

                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * Starts continuous capture when PIC_CONTINUOUS_CAPTURE_START is allowed, checked outside and
     * inside the lock. The preview session is closed and later rebuilt by the command callbacks.
     */
    @Override
    public void setRecordingParams(CaptureParams params)
    {
        AppLog.logDebug(TAG, "startContinuousCapture: BEGIN");
        if (listenerRegistry.canChangeTo(CameraState.PIC_CONTINUOUS_CAPTURE_START))
        {
            synchronized (lock)
            {
                if (listenerRegistry.canChangeTo(CameraState.PIC_CONTINUOUS_CAPTURE_START))
                {
                    startContinuousCaptureLocked(params);
                }
            }
        }
        AppLog.logDebug(TAG, "startContinuousCapture: END");
    }

    /**
     * Toggles video beauty, which drives videoBeautyEnable and, together with preview beauty,
     * beautyEnable. Restarts the repeating request when it changes.
     */
    @Override
    public void setVideoBeautyEnabled(boolean enabled)
    {
        synchronized (lock)
        {
            if (videoBeautyEnabled != enabled)
            {
                videoBeautyEnabled = enabled;
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

    /**
     * Takes a snapshot while recording is started or paused. Returns false when not recording at
     * the first check and true otherwise, even if the check under the lock then fails.
     */
    @Override
    public boolean canCapture(CaptureParams params)
    {
        AppLog.logDebug(TAG, "takeSnapshotOfVideo: BEGIN");
        if (!isVideoRecordingState())
        {
            AppLog.logDebug(TAG, "takeSnapshotOfVideo: END");
            return false;
        }

        synchronized (lock)
        {
            if (isVideoRecordingState())
            {
                takeVideoSnapshotLocked(params);
            }
        }
        AppLog.logDebug(TAG, "takeSnapshotOfVideo: END");
        return true;
    }

    /**
     * Cancels a continuous capture when CAMERA_PREVIEWING is allowed, checked outside and inside
     * the lock. The preview comes back through the command's callbacks.
     */
    @Override
    public void stopPreview()
    {

        AppLog.logDebug(TAG, "stopContinuousCapture: BEGIN");
        if (listenerRegistry.canChangeTo(CameraState.CAMERA_PREVIEWING))
        {
            synchronized (lock)
            {
                // last chance to check, state may have changed in the mean time
                if (listenerRegistry.canChangeTo(CameraState.CAMERA_PREVIEWING))
                {
                    // start camera state change
                    stopContinuousCaptureLocked();
                }
            }
        }
        AppLog.logDebug(TAG, "stopContinuousCapture: END");
    }

    /**
     * Changes the whitening level, sent to both preview and video beauty keys, and restarts the
     * repeating request when it differs.
     */
    @Override
    public void setWhiteSkinLevel(int mode)
    {
        synchronized (lock)
        {
            if (whiteSkinLevel != mode)
            {
                whiteSkinLevel = mode;
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }

    }

    /**
     * Pauses the recording when VIDEO_RECORD_PAUSED is allowed, checked outside and inside the
     * lock.
     */
    @Override
    public void stopRecording()
    {
        AppLog.logDebug(TAG, "pauseVideoRecord: BEGIN");
        if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_PAUSED))
        {
            synchronized (lock)
            {
                // last chance to check, state may have changed in the mean time
                if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_PAUSED))
                {
                    // start camera state change
                    pauseVideoRecordLocked();
                }
            }
        }
        AppLog.logDebug(TAG, "pauseVideoRecord: END");
    }

    /**
     * Changes the slender level, carried only by the preview-beauty key, and restarts the
     * repeating request when it differs.
     */
    @Override
    public void setSlenderLevel(int mode)
    {
        synchronized (lock)
        {
            if (slenderLevel != mode)
            {
                slenderLevel = mode;
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }

	/**
	 * Resumes a paused recording when VIDEO_RECORD_STARTED is allowed, checked outside and inside
	 * the lock.
	 */
	@Override
    public void pauseRecording()
    {
        AppLog.logDebug(TAG, "resumeVideoRecord: BEGIN");
        if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_STARTED))
        {
            synchronized (lock)
            {
                // last chance to check, state may have changed in the mean time
                if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_STARTED))
                {
                    // start camera state change
                    resumeVideoRecordLocked();
                }
            }
        }
        AppLog.logDebug(TAG, "resumeVideoRecord: END");
    }

  
    /**
     * Changes the eye level, carried only by the preview-beauty key, and restarts the repeating
     * request when it differs.
     */
    @Override
    public void setEyeLevel(int mode)
    {
        synchronized (lock)
        {
            if (eyeLevel != mode)
            {
                eyeLevel = mode;
                if (isPreviewingState())
                {
                    startRepeatingPreview();
                }
                else if (isVideoRecordingState())
                {
                    startRepeatingVideoPreview();
                }
            }
        }
    }
	
	/**
	 * Stops the recording when VIDEO_RECORD_STOPPED is allowed, checked outside and inside the
	 * lock.
	 */
	@Override
    public void shutdown()
    {
        AppLog.logDebug(TAG, "stopVideoRecord: BEGIN");
        if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_STOPPED))
        {
            synchronized (lock)
            {
                // last chance to check, state may have changed in the mean time
                if (listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_STOPPED))
                {
                    // start camera state change
                    stopVideoRecordLocked();
                }
            }
        }
        AppLog.logDebug(TAG, "stopVideoRecord: END");
    }

	/**
	 * Restores every capture setting to its default under the lock without reissuing the repeating
	 * request, so the defaults take effect with the next request that is built. The AUTO focus
	 * distance is read from the capability provider, so setCameraDevice() must have run.
	 */
	@Override
	public void cancelRecording()
	{
      synchronized (lock)
      {
        afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        videoAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO;
        flashMode = CaptureRequest.FLASH_MODE_OFF;
        antiBandingMode = 3;
        colorTemperature = ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO.getKelvin();

        focusDistance = FocusDistanceFeature.getFocusDistance(cameraDevice, FocusDistanceFeature.FocusDistance.AUTO);

        pendingFlag = false;
        portraitBlurStrength = 0;
        pendingState = 0;
        previewBeautyEnabled = false;
        videoBeautyEnabled = false;
        hdrEnabled = false;
        hdrStrength = 0;
        ruddyLevel = 0;
        softSkinLevel = 0;
        whiteSkinLevel = 0;
        slenderLevel = 0;
        eyeLevel = 0;
        faceDetectMode = 0;
        exposureCompensation = 0;
        cropRegion = null;
        meteringRegions = null;
        aeLock = false;
        awbLock = false;
      }
	}

	/**
	 * Cancels queued or running AF-lock commands under the lock and returns what cancelOfType()
	 * reports.
	 */
	@Override
	public boolean isRecording()
	{
        AppLog.logDebug(TAG, "cancelThreeARequest: BEGIN");
        boolean cancelled;
        synchronized (lock)
        {
            cancelled = captureExecutor.cancelOfType(true, AfLockTask.class);
        }
        AppLog.logDebug(TAG, "cancelThreeARequest: END");
        return cancelled;
	}

    /**
     * Device lifecycle callbacks, run on the camera thread. Each takes the lock before touching
     * fields, so they wait until any *Locked helper on another thread has finished.
     */
    private CameraDevice.StateCallback          cameraStateCallback             = new CameraDevice.StateCallback()
                                                                                {
                                                                                    @Override
                                                                                    public void onClosed(CameraDevice camera)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mCameraDeviceStateCallback.onClosed: BEGIN cameraId="
                                                                                                + camera.getId());

                                                                                        synchronized (lock)
                                                                                        {
                                                                                            // Runs the full teardown even when close() was
                                                                                            // called from closeCameraLocked() itself; the second
                                                                                            // pass finds the fields already cleared.
                                                                                            closeCameraLocked();

                                                                                            onSessionClosed();
                                                                                        }

                                                                                        AppLog.logDebug(TAG, "mCameraDeviceStateCallback.onClosed: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onDisconnected(CameraDevice camera)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mCameraDeviceStateCallback.onDisconnected: BEGIN cameraId="
                                                                                                + camera.getId());

                                                                                        // The device is closed before cleanup, so
                                                                                        // closeCameraLocked() later also closes
                                                                                        // cameraDevice2 if onOpened had stored it.
                                                                                        camera.close();

                                                                                        synchronized (lock)
                                                                                        {
                                                                                            closeCameraLocked();

                                                                                            onSessionClosed();
                                                                                        }

                                                                                        AppLog.logDebug(TAG, "mCameraDeviceStateCallback.onDisconnected: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onError(CameraDevice camera, int error)
                                                                                    {
                                                                                        AppLog.logError(TAG, "mCameraDeviceStateCallback.onError: BEGIN cameraId="
                                                                                                + camera.getId() + " error=" + error);

                                                                                        camera.close();

                                                                                        synchronized (lock)
                                                                                        {
                                                                                            closeCameraLocked();

                                                                                            // Listeners receive the camera2 error code.
                                                                                            // openCameraLocked() reports -1 through the same
                                                                                            // call.
                                                                                            notifyFrameAvailable(error);
                                                                                        }

                                                                                        AppLog.logError(TAG, "mCameraDeviceStateCallback.onError: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onOpened(CameraDevice camera)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mCameraDeviceStateCallback.onOpened: BEGIN cameraId="
                                                                                                + camera.getId());

                                                                                        synchronized (lock)
                                                                                        {
                                                                                            // Stored under the lock, so a setSurfaceConfig()
                                                                                            // that follows sees both the device and the OPENED
                                                                                            // state.
                                                                                            cameraDevice2 = camera;
                                                                                            listenerRegistry.changeState(CameraState.OPENED);

                                                                                            onSessionOpened();
                                                                                        }

                                                                                        AppLog.logDebug(TAG, "mCameraDeviceStateCallback.onOpened: END");
                                                                                    }
                                                                                };

    /**
     * Preview session callbacks, run on the camera thread. onConfigured finishes what
     * startPreviewLocked() began, and onReady and onClosed keep sessionTracker in step.
     */
    private CameraCaptureSession.StateCallback  captureSessionCallback          = new CameraCaptureSession.StateCallback()
                                                                                {
                                                                                    @Override
                                                                                    public void onActive(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onActive(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mCameraSessionCallback.onActive: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));
                                                                                        AppLog.logDebug(TAG, "mCameraSessionCallback.onActive: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onCaptureQueueEmpty(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onCaptureQueueEmpty(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mCameraSessionCallback.onCaptureQueueEmpty: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));
                                                                                        AppLog.logDebug(TAG, "mCameraSessionCallback.onCaptureQueueEmpty: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onClosed(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onClosed(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mCameraSessionCallback.onClosed: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        // Forgets the session once the camera reports it
                                                                                        // closed.
                                                                                        sessionTracker.unregister(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, "mCameraSessionCallback.onClosed: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onConfigureFailed(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        AppLog.logError(TAG, String.format("mCameraSessionCallback.onConfigureFailed: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        synchronized (lock)
                                                                                        {

                                                                                            // Falls back to OPENED only when the registry allows
                                                                                            // it, so a camera closed in the meantime stays
                                                                                            // CLOSED.
                                                                                            if (listenerRegistry.canChangeTo(CameraState.OPENED))
                                                                                            {
                                                                                                listenerRegistry.changeState(CameraState.OPENED);
                                                                                            }

                                                                                            onSessionError();
                                                                                        }

                                                                                        AppLog.logDebug(TAG, "mCameraSessionCallback.onConfigureFailed: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onConfigured(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, String.format("mCameraSessionCallback.onConfigured: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));
                                                                                        synchronized (lock)
                                                                                        {
                                                                                            // check if the session can still be used
                                                                                            if (!listenerRegistry.canChangeTo(CameraState.SESSION_CREATED))
                                                                                            {
                                                                                                camCaptureSession.close();

                                                                                                AppLog.logDebug(TAG, "mCameraSessionCallback.onConfigured: END");
                                                                                                return;
                                                                                            }

                                                                                            captureSession = camCaptureSession;

                                                                                            listenerRegistry.changeState(CameraState.SESSION_CREATED);

                                                                                            // Registered before the first repeating request, so
                                                                                            // a later stopRepeatingLocked() can track this
                                                                                            // session's readiness.
                                                                                            sessionTracker.register(camCaptureSession);

                                                                                            // start repeating preview request
                                                                                            if (startRepeatingPreview())
                                                                                            {
                                                                                                // notify
                                                                                                // other
                                                                                                // components
                                                                                                listenerRegistry.changeState(CameraState.CAMERA_PREVIEWING);

                                                                                                onSessionConfigured();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // A failed repeating request leaves the state at
                                                                                                // SESSION_CREATED and reports through
                                                                                                // onSessionError().
                                                                                                onSessionError();
                                                                                            }
                                                                                        }

                                                                                        AppLog.logDebug(TAG, "mCameraSessionCallback.onConfigured: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onReady(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onReady(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mCameraSessionCallback.onReady: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        // Releases a waitUntilReady() blocked in
                                                                                        // stopRepeatingLocked().
                                                                                        sessionTracker.markReady(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, "mCameraSessionCallback.onReady: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onSurfacePrepared(CameraCaptureSession camCaptureSession, Surface surface)
                                                                                    {
                                                                                        super.onSurfacePrepared(camCaptureSession, surface);

                                                                                        AppLog.logDebug(TAG, String.format("mCameraSessionCallback.onSurfacePrepared: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        AppLog.logDebug(TAG, "mCameraSessionCallback.onSurfacePrepared: END");
                                                                                    }

                                                                                };

    /**
     * Listener for still, burst, snapshot and continuous commands. Its branches depend on the
     * state at callback time, and each ending either restarts the repeating preview or rebuilds
     * the whole preview session.
     */
    private com.teltario.camera2.capture2.CaptureListener pictureTakenCallback = new com.teltario.camera2.capture2.CaptureListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onCaptureStarted2()
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mPictureTakenCallback.onCaptureSequenceStarted");
                                                                                        // Continuous capture reports through
                                                                                        // onRecordingStarted(), every other command through
                                                                                        // onSessionReady().
                                                                                        if (listenerRegistry.getState() == CameraState.PIC_CONTINUOUS_CAPTURE_START)
                                                                                        {
                                                                                            onRecordingStarted();
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            onSessionReady();
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onImageReady(int maxPictureCount,int pictureNumber, FrameInfo frame)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, String.format(Locale.US, "mPictureTakenCallback.onPictureTaken maxPictureCount=%d pictureNumber=%d", maxPictureCount, pictureNumber));
                                                                                        // Results in the continuous-capture state go to
                                                                                        // notifyCaptureError(). All others go to
                                                                                        // notifyExtProgress().
                                                                                        if (listenerRegistry.getState() == CameraState.PIC_CONTINUOUS_CAPTURE_START)
                                                                                        {
                                                                                            notifyCaptureError(maxPictureCount, pictureNumber,frame);
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            notifyExtProgress(maxPictureCount, pictureNumber,frame);
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onResultReady(final FrameInfo.ExifData aExifData)
                                                                                    {
                                                                                    }

                                                                                    @Override
                                                                                    public void onSequenceFinished()
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mPictureTakenCallback.onCaptureSequenceCompleted");
                                                                                        synchronized (lock)
                                                                                        {
                                                                                            // Continuous capture closed the preview session, so
                                                                                            // a new one is built from the stored config;
                                                                                            // startPreviewLocked() is called directly, skipping
                                                                                            // the canChangeTo(SESSION_CREATING) check that
                                                                                            // setSurfaceConfig() makes.
                                                                                            if (listenerRegistry.getState() == CameraState.PIC_CONTINUOUS_CAPTURE_START)
                                                                                            {
                                                                                                onRecordingStopped();

                                                                                                listenerRegistry.changeState(CameraState.OPENED);

                                                                                                // restart the preview session
                                                                                                startPreviewLocked(getConfig());
                                                                                            }
                                                                                            else if (listenerRegistry.getState() == CameraState.PIC_CAPTURE_START)
                                                                                            {
                                                                                                // restart the repeating preview
                                                                                                startRepeatingPreview();

                                                                                                listenerRegistry.changeState(CameraState.CAMERA_PREVIEWING);

                                                                                                onSessionIdle();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // Any other state, such as a snapshot taken while
                                                                                                // recording, is set straight to CAMERA_PREVIEWING.
                                                                                                listenerRegistry.changeState(CameraState.CAMERA_PREVIEWING);
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onAborted()
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mPictureTakenCallback.onCaptureSequenceCancelled");
                                                                                        synchronized (lock)
                                                                                        {
                                                                                            if (listenerRegistry.getState() == CameraState.PIC_CONTINUOUS_CAPTURE_START)
                                                                                            {
                                                                                                // setSurfaceConfig() below re-enters synchronized
                                                                                                // (lock). Java monitors are reentrant, so this does
                                                                                                // not deadlock. It starts a preview only if
                                                                                                // SESSION_CREATING is allowed from OPENED.
                                                                                                listenerRegistry.changeState(CameraState.OPENED);

                                                                                                // restart the preview session
                                                                                                setSurfaceConfig(getConfig());

                                                                                                onRecordingStopped();
                                                                                            }
                                                                                            else if (listenerRegistry.getState() == CameraState.PIC_CAPTURE_START)
                                                                                            {
                                                                                                // restart the repeating preview
                                                                                                startRepeatingPreview();

                                                                                                // The session is still open here, so only the
                                                                                                // repeating request is reissued before the preview
                                                                                                // state is restored.
                                                                                                listenerRegistry.changeState(CameraState.CAMERA_PREVIEWING);

                                                                                                onRecordingPrepared();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                listenerRegistry.changeState(CameraState.CAMERA_PREVIEWING);
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onCaptureFailed2()
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mPictureTakenCallback.onCaptureSequenceFailed");
                                                                                        synchronized (lock)
                                                                                        {
                                                                                            if (listenerRegistry.getState() == CameraState.PIC_CONTINUOUS_CAPTURE_START)
                                                                                            {
                                                                                                // As in onAborted: drop to OPENED, then rebuild the
                                                                                                // preview session through the reentrant
                                                                                                // setSurfaceConfig().
                                                                                                listenerRegistry.changeState(CameraState.OPENED);

                                                                                                // restart the preview session
                                                                                                setSurfaceConfig(getConfig());

                                                                                                onRecordingStopped();
                                                                                            }
                                                                                            else if (listenerRegistry.getState() == CameraState.PIC_CAPTURE_START)
                                                                                            {
                                                                                                // restart the repeating preview
                                                                                                startRepeatingPreview();

                                                                                                listenerRegistry.changeState(CameraState.CAMERA_PREVIEWING);

                                                                                                onRecordingPrepared();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                listenerRegistry.changeState(CameraState.CAMERA_PREVIEWING);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                };

    /**
     * Forwards publisher output: frame metadata goes to notifyCaptureCompleted() and frames to
     * notifyFrameResult(). No lock is taken.
     */
    private PreviewFramePublisher.PublisherListener previewFrameCallback        = new PreviewFramePublisher.PublisherListener()
                                                                                {

                                                                                    @Override
                                                                                    public void onFrame(FrameInfo.ExifData aExifData)
                                                                                    {
                                                                                        notifyCaptureCompleted(aExifData);
                                                                                    }

                                                                                    @Override
                                                                                    public void onPicture(FrameInfo frame)
                                                                                    {
                                                                                        // A missing frame or buffer is only logged; the
                                                                                        // frame, even when null, is still passed to
                                                                                        // notifyFrameResult().
                                                                                        if (frame == null || frame.getImageBuffer() == null)
                                                                                        {
                                                                                            AppLog.logDebug(TAG, "mPreviewFrameCallback.onPreviewFrameAvailable frame=" + frame
                                                                                                    + " frameBuffer=" + (frame != null ? (Object) frame.getImageBuffer() : "null"));
                                                                                        }

                                                                                        notifyFrameResult(frame);
                                                                                    }
                                                                                };

    /**
     * Any recorder error aborts the recording with leaveInPreview true, so the output file is
     * always deleted.
     */
    private MediaRecorder.OnErrorListener       mediaErrorListener              = new MediaRecorder.OnErrorListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onError(MediaRecorder mr, int arg1, int arg2)
                                                                                    {
                                                                                        AppLog.logError(TAG, "MediaRecorder, errorListener, arg1=" + arg1 + " arg2=" + arg2);
                                                                                        synchronized (lock)
                                                                                        {
                                                                                            abortVideoRecord(true);
                                                                                        }
                                                                                    }
                                                                                };

    private MediaRecorder.OnInfoListener        mediaInfoListener               = new MediaRecorder.OnInfoListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onInfo(MediaRecorder mr, int what, int extra)
                                                                                    {
                                                                                        // every info except the next output file start and the size warning stops the recording
                                                                                        boolean reportError = true;

                                                                                        // For example, MAX_DURATION_REACHED keeps
                                                                                        // reportError true and stops the recording below,
                                                                                        // while MAX_FILESIZE_APPROACHING only logs.
                                                                                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                                                                                        {
                                                                                            AppLog.logInfo(TAG, "MediaRecorder, MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, extra="
                                                                                                    + extra);
                                                                                        }
                                                                                        else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING)
                                                                                        {
                                                                                            AppLog.logInfo(TAG, "MediaRecorder, MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, extra="
                                                                                                    + extra);
                                                                                            reportError = false;
                                                                                        }
                                                                                        else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                                                                                        {
                                                                                            AppLog.logInfo(TAG, "MediaRecorder, MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, extra="
                                                                                                    + extra);
                                                                                        }
                                                                                        else if (what == MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED)
                                                                                        {
                                                                                            AppLog.logInfo(TAG, "MediaRecorder, MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED, extra="
                                                                                                    + extra);
                                                                                            reportError = false;
                                                                                        }
                                                                                        else if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN)
                                                                                        {
                                                                                            AppLog.logError(TAG, "MediaRecorder, MEDIA_RECORDER_INFO_UNKNOWN, extra=" + extra);
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            AppLog.logError(TAG, "MediaRecorder, Unknown info: what=" + what + ", extra=" + extra);
                                                                                        }

                                                                                        if (reportError)
                                                                                        {
                                                                                            AppLog.logInfo(TAG, "MediaRecorder, stopping recording");
                                                                                            // Stops through the same path as shutdown(), so the
                                                                                            // state passes VIDEO_RECORD_STOPPED and profile and
                                                                                            // output file are cleared.
                                                                                            synchronized (lock)
                                                                                            {
                                                                                                stopVideoRecordLocked();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                };

    /**
     * Video session callbacks, run on the camera thread. onConfigured stores the session, starts
     * the repeating video request and then the recorder.
     */
    private CameraCaptureSession.StateCallback  videoSessionCallback            = new CameraCaptureSession.StateCallback()
                                                                                {
                                                                                    @Override
                                                                                    public void onActive(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onActive(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mVideoSessionCallback.onActive: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));
                                                                                        AppLog.logDebug(TAG, "mVideoSessionCallback.onActive: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onCaptureQueueEmpty(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onCaptureQueueEmpty(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mVideoSessionCallback.onCaptureQueueEmpty: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));
                                                                                        AppLog.logDebug(TAG, "mVideoSessionCallback.onCaptureQueueEmpty: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onClosed(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onClosed(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mVideoSessionCallback.onClosed: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        sessionTracker.unregister(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, "mVideoSessionCallback.onClosed: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onConfigureFailed(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        AppLog.logError(TAG, String.format("mVideoSessionCallback.onConfigureFailed: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        synchronized (lock)
                                                                                        {

                                                                                            // Falls back to OPENED when allowed and reports
                                                                                            // through onRecordingSaved(); the prepared recorder
                                                                                            // is kept.
                                                                                            if (listenerRegistry.canChangeTo(CameraState.OPENED))
                                                                                            {
                                                                                                listenerRegistry.changeState(CameraState.OPENED);
                                                                                            }

                                                                                            onRecordingSaved();
                                                                                        }

                                                                                        AppLog.logDebug(TAG, "mVideoSessionCallback.onConfigureFailed: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onConfigured(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, String.format("mVideoSessionCallback.onConfigured: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        synchronized (lock)
                                                                                        {
                                                                                            // A session that arrives after the state moved on is
                                                                                            // closed at once and never stored.
                                                                                            if (!listenerRegistry.canChangeTo(CameraState.VIDEO_RECORD_SESSION_CREATED))
                                                                                            {
                                                                                                camCaptureSession.close();

                                                                                                AppLog.logDebug(TAG, "mVideoSessionCallback.onConfigured: END");
                                                                                                return;
                                                                                            }

                                                                                            captureSession = camCaptureSession;

                                                                                            listenerRegistry.changeState(CameraState.VIDEO_RECORD_SESSION_CREATED);

                                                                                            sessionTracker.register(camCaptureSession);

                                                                                            // The recorder starts only after the repeating video
                                                                                            // request was accepted; otherwise it is never
                                                                                            // started and the failure is reported through
                                                                                            // onRecordingSaved().
                                                                                            if (startRepeatingVideoPreview())
                                                                                            {
                                                                                                startVideoRecordLocked();
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                onRecordingSaved();
                                                                                            }
                                                                                        }

                                                                                        AppLog.logDebug(TAG, "mVideoSessionCallback.onConfigured: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onReady(CameraCaptureSession camCaptureSession)
                                                                                    {
                                                                                        super.onReady(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, String.format("mVideoSessionCallback.onReady: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        // Releases a waitUntilReady() blocked in
                                                                                        // stopRepeatingLocked() for the video session.
                                                                                        sessionTracker.markReady(camCaptureSession);

                                                                                        AppLog.logDebug(TAG, "mVideoSessionCallback.onReady: END");
                                                                                    }

                                                                                    @Override
                                                                                    public void onSurfacePrepared(CameraCaptureSession camCaptureSession, Surface surface)
                                                                                    {
                                                                                        super.onSurfacePrepared(camCaptureSession, surface);

                                                                                        AppLog.logDebug(TAG, String.format("mVideoSessionCallback.onSurfacePrepared: BEGIN session=%s",
                                                                                                camCaptureSession.hashCode()));

                                                                                        AppLog.logDebug(TAG, "mVideoSessionCallback.onSurfacePrepared: END");
                                                                                    }
                                                                                };

    /**
     * Maps AF-lock outcomes to listeners: cancellation to notifyStateExited(), success to
     * notifyStateEntered() and failure to notifyStateChanged(). No state or field changes here.
     */
    private ShotResultListener                  threeACallback                  = new ShotResultListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onInterrupted(MeteringRequest request)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mThreeAInnerCallback.onThreeARequestCancelled");
                                                                                        notifyStateExited(request);
                                                                                    }

                                                                                    @Override
                                                                                    public void onSuccess(MeteringRequest request)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mThreeAInnerCallback.onThreeARequestDone");
                                                                                        notifyStateEntered(request);

                                                                                    }

                                                                                    @Override
                                                                                    public void onError(MeteringRequest request)
                                                                                    {
                                                                                        AppLog.logDebug(TAG, "mThreeAInnerCallback.onThreeARequestFailed");
                                                                                        notifyStateChanged(request);
                                                                                    }
                                                                                };

    /**
     * Prepares everything for recording and asks for a video session, which videoSessionCallback
     * completes. Creating a new session makes the camera close the previous one. Any setup failure
     * resets the recorder, deletes the output file and clears profile and file.
     */
    private void createVideoRecordSession(Surface recordingSurface, CamcorderProfile videoProfile, File outputFile, CaptureParams params, boolean useImageReader)
    {
        AppLog.logDebug(TAG, "createVideoRecordSessionLocked: BEGIN videoSize=" + videoProfile.videoFrameWidth + "x" + videoProfile.videoFrameHeight
                + " outputFile=" + outputFile.getAbsolutePath() + " withVideoSnapshot=" + useImageReader);

        try
        {
            // Profile and output file are stored first, because startRepeatingVideoPreview() and
            // applyCommonRequestSettings() read the profile and cleanup reads the output file.
            setProfile(videoProfile);

            setOutputFile(outputFile);

            // recreate preview surface
            this.previewSurface = recordingSurface;

            // set up media recorder
            configureMediaRecorder(videoProfile,outputFile,params);

            // image reader for snapshots during recording
            if (useImageReader)
            {
                captureImageReader = prepareImageReader(captureImageReader, getVideoSize(), ImageFormat.JPEG, 1);
            }


            // A null size means the publisher wraps the frame processor when one exists and
            // otherwise uses its plain form, without its own reader.
            this.previewOutput = preparePreviewOutput(this.previewOutput, null, ImageFormat.YUV_420_888, 1);

            // create capture session
            if (CamcorderProfileFeature.isHighSpeed(videoProfile.videoFrameRate))
            {
                // High-speed profiles get a constrained session with only preview and recorder
                // surfaces, matching the request list built in startRepeatingVideoPreview().
                cameraDevice2.createConstrainedHighSpeedCaptureSession(buildVideoSurfaces(), videoSessionCallback, cameraHandler);
            }
            else
            {
                cameraDevice2.createCaptureSession(buildPreviewSurfaces(), videoSessionCallback, cameraHandler);
            }

            // Set after the create call returned; videoSessionCallback.onConfigured waits for the
            // lock held here before checking VIDEO_RECORD_SESSION_CREATED.
            listenerRegistry.changeState(CameraState.VIDEO_RECORD_SESSION_CREATING);
        }
        catch (CameraAccessException | UnsupportedOperationException | IllegalArgumentException | IllegalStateException | IOException e)
        {
            AppLog.logError(TAG, "Could not set up video session", e);

            // closed true makes releaseMediaRecorder() delete the output file, so a failed setup
            // leaves no empty clip behind.
            resetVideoSessionState(true);
        }

        AppLog.logDebug(TAG, "createVideoRecordSessionLocked: END");
    }

}
