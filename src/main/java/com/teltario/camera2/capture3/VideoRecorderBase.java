/*
 * Holds recorder state shared by concrete recorders (output file, profile-derived video size and
 * surface config) and routes their protected event hooks to a CallbackDispatcher. setHandler
 * creates that dispatcher and releases any earlier one along with its listeners. Until then, and
 * after releaseListeners, every add, remove and notify call does nothing. Each hook calls exactly
 * one dispatch method, and the listener callback reached is set by that call, not by the hook's
 * name. Subclasses implement the camera and recording operations declared abstract.
 */
package com.teltario.camera2.capture3;

import android.content.Context;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.capture4.MeteringRegions;
import com.teltario.camera2.capture4.MeteringRequest;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.feature.AntiBandingFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.FaceDetectionFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.FocusModeFeature;

import java.io.File;

/**
 * Subclasses must call setHandler before listeners can be registered; any listener added earlier
 * is silently not kept.
 */
public abstract class VideoRecorderBase {
    protected final Object lock = new Object();

    /**
     * Created in the constructor, so getCallbackSnapshot always has a state machine to query
     * unless a subclass replaces it.
     */
    protected CameraStateMachine listenerRegistry;

    protected File outputFile;
    protected CapabilityProvider cameraDevice;
    protected SurfaceConfig recordingConfig;
    protected Size videoSize;
    /**
     * Null until setHandler and after releaseListeners. Every hook checks it, so events raised
     * while it is null are lost.
     */
    private CallbackDispatcher dispatcher;
    protected CamcorderProfile camcorderProfile;
    private final Context context;
    public VideoRecorderBase(Context context) {
        this.context = context;
        listenerRegistry = new CameraStateMachine();
    }
    /**
     * Reaches ExtSessionListener.onExtError, not a RecordingListener callback.
     */
    protected void onRecordingPrepared() {
        if (dispatcher != null) dispatcher.dispatchExtError();
    }

    /**
     * Reaches SessionListener.onSessionStarted.
     */
    protected void onRecordingStarted() {
        if (dispatcher != null) dispatcher.dispatchSessionStarted();
    }

    /**
     * Reaches SessionListener.onSessionStopped.
     */
    protected void onRecordingStopped() {
        if (dispatcher != null) dispatcher.dispatchSessionStopped();
    }

    /**
     * Reaches RecordingListener.onRecordingPrepared.
     */
    protected void onRecordingPaused() {
        if (dispatcher != null) dispatcher.dispatchRecordingPrepared();
    }

    /**
     * Reaches RecordingListener.onRecordingStarted.
     */
    protected void onRecordingResumed() {
        if (dispatcher != null) dispatcher.dispatchRecordingStarted();
    }

    /**
     * Reaches RecordingListener.onRecordingPaused.
     */
    protected void onRecordingReleased() {
        if (dispatcher != null) dispatcher.dispatchRecordingPaused();
    }

    /**
     * Reaches RecordingListener.onRecordingResumed.
     */
    protected void onRecordingFailed() {
        if (dispatcher != null) dispatcher.dispatchRecordingResumed();
    }

    /**
     * Reaches RecordingListener.onRecordingReleased.
     */
    protected void onRecordingSaved() {
        if (dispatcher != null) dispatcher.dispatchRecordingReleased();
    }

    /**
     * Reaches onRecordingSaved with the current file and size, either of which may still be null.
     */
    protected void notifyRecordingProgress() {
        if (dispatcher != null) dispatcher.dispatchRecordingSaved(getOutputFile(), getVideoSize());
    }

    /**
     * Reaches onRecordingStopped, but only when both the output file and the video size are set;
     * otherwise nothing is sent.
     */
    protected void notifyRecordingSizeChanged() {
        if (dispatcher != null) {
            if (getOutputFile() != null && getVideoSize() != null)
                dispatcher.dispatchRecordingStopped(getOutputFile(), getVideoSize());
        }
    }

    protected void notifyCaptureCompleted(FrameInfo.ExifData data) {
        if (dispatcher != null) dispatcher.dispatchCaptureCompleted(data);
    }

    public void addCaptureListener(CaptureListener listener) {
        if (dispatcher != null) dispatcher.addCaptureListener(listener);
    }

    /**
     * Reaches SessionListener.onSessionProgress, with captureId as its progress and mediaType as
     * its size. The dispatcher closes the frame; when there is no dispatcher, this method leaves
     * the frame untouched.
     */
    protected void notifyCaptureError(int captureId, int mediaType, FrameInfo frameInfo) {
        if (dispatcher != null) dispatcher.dispatchSessionProgress(captureId, mediaType, frameInfo);
    }

    /**
     * Reaches ValueListener.onValueSet with the same captureId.
     */
    protected void notifyFrameAvailable(int captureId) {
        if (dispatcher != null) dispatcher.dispatchValueSet(captureId);
    }

    /**
     * Reaches CaptureListener.onCaptureResult. The dispatcher closes the frame after delivery.
     */
    protected void notifyFrameResult(FrameInfo frameInfo) {
        if (dispatcher != null) dispatcher.dispatchCaptureResult(frameInfo);
    }

    /**
     * captureId and mediaType fill the dispatcher's first two arguments and arrive at
     * onExtProgress as its progress and size values.
     */
    protected void notifyExtProgress(int captureId, int mediaType, FrameInfo frameInfo) {
        if (dispatcher != null) dispatcher.dispatchExtProgress(captureId, mediaType, frameInfo);
    }

    protected void notifyStateExited(MeteringRequest request) {
        if (dispatcher != null) dispatcher.dispatchStateExited(request);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (dispatcher != null) dispatcher.addLifecycleListener(listener);
    }

    public void addValueListener(ValueListener listener) {
        if (dispatcher != null) dispatcher.addValueListener(listener);
    }

    protected void notifyStateChanged(MeteringRequest request) {
        if (dispatcher != null) dispatcher.dispatchStateChanged(request);
    }

    protected void notifyStateEntered(MeteringRequest request) {
        if (dispatcher != null) dispatcher.dispatchStateEntered(request);
    }

    /**
     * Replacing the dispatcher clears all registered listeners, so they must be added again after
     * every call. The new handler must be non-null, and its looper thread becomes the thread on
     * which listeners are called.
     */
    protected void setHandler(Handler handler) {
        if (dispatcher != null) {
            dispatcher.releaseAll();
            dispatcher = null;
        }

        dispatcher = new CallbackDispatcher(this, handler);
    }

    /**
     * Reaches LifecycleListener.onLifecycleDestroyed.
     */
    protected void onSessionError() {
        if (dispatcher != null) dispatcher.dispatchLifecycleDestroyed();
    }

    /**
     * Reaches LifecycleListener.onLifecycleCreated.
     */
    protected void onSessionConfigured() {
        if (dispatcher != null) dispatcher.dispatchLifecycleCreated();
    }

    /**
     * Reaches ValueListener.onValueChanged.
     */
    protected void onSessionOpened() {
        if (dispatcher != null) dispatcher.dispatchValueChanged();
    }

    /**
     * Reaches ValueListener.onValueReset.
     */
    protected void onSessionClosed() {
        if (dispatcher != null) dispatcher.dispatchValueReset();
    }

    /**
     * Reaches ExtSessionListener.onExtStarted, and onSessionIdle below reaches onExtStopped.
     */
    protected void onSessionReady() {
        if (dispatcher != null) dispatcher.dispatchExtStarted();
    }

    protected void onSessionIdle() {
        if (dispatcher != null) dispatcher.dispatchExtStopped();
    }

    public void addSessionListener(SessionListener listener) {
        if (dispatcher != null) dispatcher.addSessionListener(listener);
    }

    public void addExtSessionListener(ExtSessionListener listener) {
        if (dispatcher != null) dispatcher.addExtSessionListener(listener);
    }

    /**
     * After this call, notify hooks and add calls do nothing until setHandler installs a new
     * dispatcher.
     */
    public void releaseListeners() {
        if (dispatcher != null) {
            dispatcher.releaseAll();
            dispatcher = null;
        }
    }

    public void addRecordingListener(RecordingListener listener) {
        if (dispatcher != null) dispatcher.addRecordingListener(listener);
    }

    public void addStateListener(StateListener listener) {
        if (dispatcher != null) dispatcher.addStateListener(listener);
    }

    /**
     * Returns the state held by the registry created in the constructor, not anything kept by the
     * dispatcher.
     */
    public CameraStateMachine.CameraState getCallbackSnapshot() {
        return listenerRegistry.getState();
    }

    public final Context getContext() {
        return context;
    }

    public abstract void prepare();

    public abstract void release();

    public abstract void setBeautyLevels(int softSkinLevel, int whiteSkinLevel);

    public abstract void setPreviewBeautyEnabled(boolean enabled);

    public abstract void startRecording(Surface surface, CamcorderProfile currentProfile, File recordingVideoFile, CaptureParams params, boolean needStabilization);

    public abstract void stopRecording();

    public abstract void stopPreview();

    public abstract void setRuddyLevel(int level);

    public abstract void setSurfaceConfig(SurfaceConfig config);

    public abstract void setPortraitBlurStrength(int strength);

    public abstract void setCameraDevice(CapabilityProvider capability);

    public abstract boolean applyMeteringRegions(MeteringRegions regions);

    public abstract boolean validateParams(CaptureParams info);

    public abstract void cancelRecording();

    public abstract void setVideoBeautyEnabled(boolean enabled);

    public abstract void setCropRegion(Rect crop);

    public abstract boolean setColorTemperatureMode(ColorTemperatureFeature.ColorTemperatureMode value);

    public abstract void startPreview();

    public abstract void shutdown();

    public abstract boolean setFocusDistance(FocusDistanceFeature.FocusDistance focusDistance);

    public abstract void setSlenderLevel(int level);

    public abstract void setFaceDetection(FaceDetectionFeature.FaceDetectionMode mode);

    public abstract void setFlash(FlashFeature.FlashMode value);

    public abstract void setAntiBandingMode(AntiBandingFeature.AntiBandingMode value);

    public abstract void pauseRecording();

    public abstract void setEyeLevel(int level);

    public abstract boolean setExposureCompensationMode(ExposureCompensationFeature.ExposureCompensation mEv);

    public abstract void setWhiteSkinLevel(int level);

    public abstract void setSoftSkinLevel(int level);

    protected void setOutputFile(File recordingFile) {
        outputFile = recordingFile;
    }

    public abstract boolean setFocusMode(FocusModeFeature.FocusMode value);

    public abstract boolean canCapture(CaptureParams info);

    /**
     * Takes the video size from the profile's frame width and height; for example, 1920 and 1080
     * give Size(1920, 1080). A null profile gives Size(0, 0), so videoSize is non-null after any
     * call here but stays null before the first one.
     */
    protected void setProfile(CamcorderProfile profile) {
        camcorderProfile = profile;
        videoSize = (camcorderProfile != null) ? new Size(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight) : new Size(0, 0);
    }

    public abstract void setRecordingParams(CaptureParams params);

    protected void storeConfig(SurfaceConfig config) {
        recordingConfig = config;
    }

    public void removeCaptureListener(CaptureListener captureListener) {
        if (dispatcher != null) dispatcher.removeCaptureListener(captureListener);
    }

    public SurfaceConfig getConfig() {
        return recordingConfig;
    }

    /**
     * Each config getter below returns null, 0 or false when no config has been stored.
     */
    public Size getRecordingSize() {
        return recordingConfig != null ? recordingConfig.getInputSize() : null;
    }

    public Size getPreviewSize() {
        return recordingConfig != null ? recordingConfig.getPictureSize() : null;
    }

    /**
     * Returns the stored config's getFormat value.
     */
    public int getFrameRate() {
        return recordingConfig != null ? recordingConfig.getFormat() : 0;
    }
    /**
     * Returns the stored config's isMirrored value.
     */
    public boolean isStabilizationEnabled() {
        return recordingConfig != null ? recordingConfig.isMirrored() : false;
    }

    public Size getPictureSize() {
        return recordingConfig != null ? recordingConfig.getOutputSize() : null;
    }

    public CamcorderProfile getProfile() {
        return camcorderProfile;
    }

    public abstract boolean isRecording();

    /**
     * Null until setProfile is first called.
     */
    public Size getVideoSize() {
        return videoSize;
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * The same MeteringRequest instance passed to the notify hook reaches every listener.
     */
    public interface StateListener {
        void onStateEntered(MeteringRequest request);

        void onStateExited(MeteringRequest request);

        void onStateChanged(MeteringRequest request);
    }

    public interface RecordingListener {
        void onRecordingPrepared(VideoRecorderBase recorder);

        void onRecordingSaved(VideoRecorderBase recorder, File outputFile, Size videoSize);

        void onRecordingStarted(VideoRecorderBase recorder);

        void onRecordingStopped(VideoRecorderBase recorder, File outputFile, Size videoSize);

        void onRecordingPaused(VideoRecorderBase recorder);

        void onRecordingResumed(VideoRecorderBase recorder);

        void onRecordingReleased(VideoRecorderBase recorder);
    }

    public interface ValueListener {
        void onValueSet(VideoRecorderBase recorder, int captureId);

        void onValueChanged(VideoRecorderBase recorder);

        void onValueReset(VideoRecorderBase recorder);
    }

    /**
     * progress and size receive whatever ints the hook passes; notifyCaptureError passes captureId
     * and mediaType.
     */
    public interface SessionListener {
        void onSessionStarted();

        void onSessionProgress(int progress, int size, FrameInfoRetainer frameInfoRetainer);

        void onSessionStopped();
    }

    public interface ExtSessionListener {
        void onExtStarted();

        void onExtProgress(int progress, int size, FrameInfoRetainer frameInfoRetainer);

        void onExtStopped();

        void onExtError();
    }

    public interface LifecycleListener {
        void onLifecycleCreated(VideoRecorderBase recorder);

        void onLifecycleDestroyed(VideoRecorderBase recorder);
    }

    /**
     * The wrapper given to onCaptureResult is built over a frame that the dispatcher closes once
     * every listener has returned.
     */
    public interface CaptureListener {
        void onCaptureCompleted(FrameInfo.ExifData exifData);

        void onCaptureResult(FrameInfoRetainer frameInfoRetainer);
    }
}
