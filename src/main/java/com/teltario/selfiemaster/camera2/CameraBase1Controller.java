/*
 * Wraps the legacy android.hardware.Camera API. It opens a camera by a numeric string id, keeps
 * settings in a local Camera.Parameters copy, and reports open success or failure, one sampled
 * preview frame and JPEG bytes through a CameraEventListener. Most setters only change that local
 * copy; the device sees the changes when syncParameters runs, either directly or through
 * setParameter with flush set. The expected order is openCamera, then the setters and
 * syncParameters, setPreviewDisplay, startPreview, and finally closeCamera, because many methods
 * use camera or parameters without a null check. startPreview also sets the display orientation
 * and starts a one-shot frame sampler.
 */
package com.teltario.selfiemaster.camera2;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import com.teltario.selfiemaster.camera.params.AntiBandingMode;
import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.camera.params.FocusMode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CameraBase1Controller {
    public static final String TAG = "SelfieMaster";
    /**
     * Held by openCamera and reset so that opening a camera and clearing the focus state never
     * overlap.
     */
    private final Object lock = new Object();

    private Activity activity;

    protected int cameraId;
    /**
     * Built once by getCameraIds and then reused; it is not rebuilt if the number of cameras
     * changes later.
     */
    private String[] cameraIds = null;
    private int previewWidth;
    private int previewHeight;
    private int pictureWidth;
    private int pictureHeight;
    /**
     * Maps preview-view coordinates into the driver's -1000..1000 focus space. buildFocusMatrix
     * writes into this existing object instead of replacing it.
     */
    private Matrix focusMatrix = new Matrix();
    /**
     * Counts the non-null preview frames seen by the current startFrameSampling run.
     */
    private int frameCount = 0;

    protected Camera camera;
    /**
     * Local copy of the camera settings, taken at open time; setters change only this copy until
     * syncParameters sends it to the camera.
     */
    protected Camera.Parameters parameters;

    private CameraEventListener eventListener;
    private Callbacks.Listener focusListener;

    public CameraBase1Controller(Activity activity) {
        this.activity = activity;
    }

    /**
     * Front cameras are mirrored, so their result is negated modulo 360. Example with rotation 0:
     * a front sensor at 270 gives (270+0)%360=270, then (360-270)%360=90; a back sensor at 90
     * gives (90-0+360)%360=90.
     */
    private int getDisplayOrientation(int deviceOrientation, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = 90;
        // the switch value is 0 or 90, so only the default case is ever taken
        switch (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 90) {
            case 1:
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }

        int displayRotation = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayRotation = (info.orientation + rotation) % 360;
            displayRotation = (360 - displayRotation) % 360; // compensate the mirror
        } else {
            displayRotation = (info.orientation - rotation + 360) % 360;
        }

        return displayRotation;
    }

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.i(TAG, "CameraBase1Controller: got shutter callback");
        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (eventListener != null) {
                eventListener.onPictureData(data);
            }
        }
    };

    private Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
        // Turns repeated driver reports into single edges: a second start while already moving, or
        // a stop while idle, calls nothing.
        private boolean wasMoving = false;

        @Override
        public void onAutoFocusMoving(boolean start, Camera arg1) {
            if (focusListener == null) {
                return;
            }
            if (!wasMoving && start) {
                wasMoving = true;
                focusListener.onStart();
            }
            if (wasMoving && !start) {
                focusListener.onStop();
                wasMoving = false;
            }
        }
    };

    /**
     * The forward matrix maps driver focus coordinates to preview pixels by rotating, scaling the
     * 2000-unit range to the preview size, and moving the origin to the centre; its inverse maps
     * view pixels back. Example at 1920x1080 with rotation 0: view (960,540) becomes (0,0), and
     * view (1920,1080) becomes (1000,1000).
     */
    private void buildFocusMatrix(int previewWidth, int previewHeight, int displayRotation) {
        Matrix matrix = new Matrix();

        matrix.postRotate(displayRotation);
        matrix.postScale(previewWidth / 2000f, previewHeight / 2000f);
        matrix.postTranslate(previewWidth / 2f, previewHeight / 2f);
        matrix.invert(focusMatrix);
    }

    private void notifyCameraOpened(String cameraId) {
        if (eventListener != null) {
            eventListener.onCameraOpened(cameraId);
        }
    }

    private void notifyCameraOpenFailed(String cameraId) {
        if (eventListener != null) {
            eventListener.onCameraOpenFailed(cameraId);
        }
    }

    /**
     * Changes the local Parameters object, and pushes it to the camera when flush is set.
     */
    private void setParameter(String key, String value, boolean flush) {
        parameters.set(key, value);
        if (flush) {
            syncParameters();
        }
        Log.v(TAG, String.format("CameraBase1Controller: set = (%s, %s)%s",
                 key, value, flush ? "" : ", but not validate to camera yet"));
    }

    /**
     * cameraId changes only after both the open and getParameters succeed; any exception is logged
     * and reported as false.
     */
    private boolean tryOpenCamera(int cameraId, boolean legacy) {
        try {
            if (legacy) {
                camera = openLegacyCamera(cameraId);
            } else {
                camera = Camera.open(cameraId);
            }
            parameters = camera.getParameters();
            this.cameraId = cameraId;
        } catch (Exception e) {
            Log.e("SelfieMaster", "CameraBase1.openCamera: Not able to open Camera", e);
            return false;
        }
        return true;
    }

    /**
     * Calls the hidden openLegacy method through reflection. Any failure to find or invoke it
     * falls back to Camera.open, whose own exception goes up to tryOpenCamera.
     */
    private static Camera openLegacyCamera(int cameraId) {
        long BSPTime = System.currentTimeMillis();
        Camera openCamera = null;
        try {
            Method mOpenLegacy = Class.forName("android.hardware.Camera").getMethod("openLegacy",
                    int.class, int.class);
            openCamera =
                    (Camera) mOpenLegacy.invoke(null, cameraId, 0x100); //CAMERA_HAL_API_VERSION_1_0 number should be 0x100
            Log.d(TAG, "CameraBase1Controller: holder, openCamera openLegacy. ID:" + cameraId +
                    ", BSP time spent:" + (System.currentTimeMillis() - BSPTime));
        } catch (Exception e) {
            Log.v(TAG, "CameraBase1Controller: openLegacy failed due to " + e.getMessage() + ", using open instead");
            openCamera = Camera.open(cameraId);
            Log.d(TAG, "CameraBase1Controller: holder, openCamera open. ID:" + cameraId +
                    ", BSP time spent:" + (System.currentTimeMillis() - BSPTime));
        }

        return openCamera;
    }

    /**
     * Reuses one CameraInfo for every index; ids are the plain indices 0..getNumberOfCameras()-1.
     */
    private int countCamerasByFacing(int facing) {
        int count = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns indices as strings. Example: camera 0 facing back and camera 1 facing front give
     * ["0"] for back and ["1"] for front.
     */
    private List<String> listCameraIdsByFacing(int facing) {
        List<String> ids = new ArrayList<>();

        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                ids.add(String.valueOf(i));
            }
        }
        return ids;
    }

    /**
     * Skips the first non-null frame and hands the second one to the event listener. It then
     * removes the preview callback, so each startPreview delivers at most one frame.
     */
    private void startFrameSampling() {
        setPreviewFrameListener(new PreviewFrameListener() {
            @Override
            public void onFrame(byte[] data) {
                if (data == null) {
                    return;
                }
                ++frameCount;
                if (frameCount < 2) {
                    return;
                }
                setPreviewFrameListener(null);
                if (eventListener != null) {
                    eventListener.onFrameData(data);
                    frameCount = 0;
                }
            }
        });
    }


    //
    // Public interface
    //
    public int getMaxDetectedFaces() {
        return this.parameters.getMaxNumDetectedFaces();
    }

    /**
     * Uses the cameraId of the currently open camera.
     */
    public CamcorderProfile getCamcorderProfile(int recorderProfileQuality) {
        return queryCamcorderProfile(cameraId, recorderProfileQuality);
    }

    /**
     * Takes the orientation from the activity's current configuration, so it should run again
     * after a configuration change.
     */
    protected void updateFocusMatrix(int width, int height) {
        buildFocusMatrix(width, height,
                getDisplayOrientation(activity.getResources().getConfiguration().orientation,
                                      cameraId, camera));
    }

    /**
     * Does nothing without an open camera. The flush flag only changes the log text; the new size
     * reaches the camera at the next syncParameters. The focus matrix is rebuilt at once for the
     * new size.
     */
    void setPreviewSize(int width, int height, boolean flush) {
        if (this.camera == null) return;

        this.previewWidth = width;
        this.previewHeight = height;
        this.parameters.setPreviewSize(width, height);
        updateFocusMatrix(width, height);

        Log.d(TAG, String.format("CameraBase1Controller: set preview size = (%d, %d)%s",
                width, height, flush ? "" : ", but not validate to camera yet"));
    }

    /**
     * As with the other staged setters, flush affects only the log message here.
     */
    void setJpegQuality(int quality, boolean flush) {
        if (this.camera == null) {
            Log.i(TAG, "CameraBase1Controller: Can't set jpg quality, since camera is null");
            return;
        }
        this.parameters.setJpegQuality(quality);
        Log.v(TAG, "CameraBase1Controller: set jpg quality = " + quality +
                    (flush ? "" : ", but not validate to camera yet"));
    }

    /**
     * Hands the open camera to the recorder. With the standard Camera API, the camera must be
     * unlocked (unlockCamera) before the recorder uses it and locked again afterwards.
     */
    public void setMediaRecorder(MediaRecorder mediaRecorder) {
        if (mediaRecorder != null) {
            mediaRecorder.setCamera(this.camera);
        }
    }

    /**
     * An IOException is logged and not rethrown, so callers cannot see that the preview surface
     * was not attached.
     */
    void setPreviewDisplay(SurfaceHolder holder) {
        try {
            this.camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG,  "CameraBase1Controller: Failed to set preview display to camera!", e);
        }
    }

    /**
     * Stages the value only; it does not push it to the camera.
     */
    public void setAntibanding(AntiBandingMode mode) {
        setAntibanding(mode, false);
    }

    /**
     * Any mode other than 50 Hz, 60 Hz or auto turns antibanding off.
     */
    public void setAntibanding(AntiBandingMode mode, boolean flush) {
        String antibanding;
        switch (mode) {
            case ANTI_BANDING_50HZ:
                antibanding = Camera.Parameters.ANTIBANDING_50HZ;
                break;
            case ANTI_BANDING_60HZ:
                antibanding = Camera.Parameters.ANTIBANDING_60HZ;
                break;
            case ANTI_BANDING_AUTO:
                antibanding = Camera.Parameters.ANTIBANDING_AUTO;
                break;
            default:
                antibanding = Camera.Parameters.ANTIBANDING_OFF;
                break;
        }
        this.parameters.setAntibanding(antibanding);
        Log.d(TAG, String.format("CameraBase1Controller: set antibanding = %s%s",
                antibanding, flush ? "" : ", but not validate to camera yet"));
    }

    /**
     * An unmapped enum value returns without changing anything. The mode is staged only, and there
     * is no flush option.
     */
    public void setFlashMode(FlashMode flashMode) {
        String flash;
        switch(flashMode) {
            case FLASH_ON:
                flash = Camera.Parameters.FLASH_MODE_ON;
                break;
            case FLASH_AUTO:
                flash = Camera.Parameters.FLASH_MODE_AUTO;
                break;
            case FLASH_OFF:
                flash = Camera.Parameters.FLASH_MODE_OFF;
                break;
            case FLASH_TORCH:
                flash = Camera.Parameters.FLASH_MODE_TORCH;
                break;
            default:
                return;
        }
        Log.v(TAG, "CameraBase1Controller: set flash mode = " + flash);

        this.parameters.setFlashMode(flash);
    }

    /**
     * Only continuous-picture mode registers the focus-move callback. Choosing another mode later
     * does not remove it; closeCamera clears it. An unmapped mode is logged and leaves the staged
     * focus mode unchanged.
     */
    public void setFocusMode(FocusMode mode, boolean flush) {
        String focusMode = null;

        if (mode == FocusMode.FOCUS_MODE_CONTINUOUS_PICTURE) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            this.camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
        } else if (mode == FocusMode.FOCUS_MODE_INFINITY) {
            focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
        } else if (mode == FocusMode.FOCUS_MODE_AUTO) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }
        if (focusMode == null) {
            Log.w(TAG, "CameraBase1Controller: Can't set unknown focus mode = " + mode);
            return;
        }
        this.parameters.setFocusMode(focusMode);
        Log.d(TAG, String.format("CameraBase1Controller: set focus mode = %s%s",
                focusMode, flush ? "" : ", but not validate to camera yet"));
    }

    /**
     * A new callback replaces any earlier one on the camera; null removes it. The wrapper drops
     * the Camera argument and passes only the frame bytes.
     */
    public void setPreviewFrameListener(final PreviewFrameListener listener) {
        if (listener == null) {
            this.camera.setPreviewCallback(null);
        } else {
            this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera camera) {
                    listener.onFrame(data);
                }
            });
        }
    }

    public void setEventListener(CameraEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Exceptions are caught, including a RuntimeException from Camera.setParameters when flush
     * pushes a value the driver rejects, so a bad key or value is only logged.
     */
    public void setCustomParameter(String key, String value, boolean flush) {
        try {
            setParameter(key, value, flush);
        } catch (Exception e) {
            Log.e(TAG, "setCustomizedParameter failed.", e);
        }
    }

    /**
     * The id must be a decimal string, as produced by getCameraIds; a non-numeric id throws
     * NumberFormatException before the open is attempted. The listener gets exactly one of opened
     * or open-failed.
     */
    void openCamera(String cameraId, boolean legacy) {
        synchronized (lock) {
            Log.i(TAG, "CameraBase1Controller: openCamera start");
            boolean openCameraSucceeded =
                    tryOpenCamera(Integer.valueOf(cameraId), legacy);
            if (!openCameraSucceeded) {
                notifyCameraOpenFailed(cameraId);
                return;
            }
            notifyCameraOpened(cameraId);
            Log.i(TAG, "CameraBase1Controller: openCamera end");
        }

    }

    /**
     * Writes the same key as setSnapshotFlipHorizontal, so whichever is called last wins.
     */
    public void setSnapshotFlipVertical(boolean flush) {
        setParameter("snapshot-picture-flip", "flip-v", flush);
    }

    public void startFaceDetection() {
        this.camera.startFaceDetection();
    }

    public void setRotation(int rotation) {
        this.parameters.setRotation(rotation);
    }

    /**
     * Picks a size from the camera's supported preview sizes and stages it without flushing.
     */
    void setPreviewSizeFor(int minWidth, int minHeight) {
        Size2 previewSize = CameraUtil.chooseSize(getSupportedPreviewSizes(), minWidth, minHeight);
        setPreviewSize(previewSize.width, previewSize.height, false);
    }

    /**
     * Records the size in fields and stages it; it does nothing without an open camera.
     */
    public void setPictureSize(int width, int height, boolean flush) {
        if (camera == null) {
            Log.i(TAG, "CameraBase1Controller: Can't set picture size, since camera is null");
            return;
        }
        pictureWidth = width;
        pictureHeight = height;
        this.parameters.setPictureSize(pictureWidth, pictureHeight);
        Log.v(TAG, String.format("CameraBase1Controller: set picture size = (%d, %d)%s",
                                 width, height, flush ? "" : ", but not validate to camera yet"));
    }

    public void setSnapshotFlipHorizontal(boolean flush) {
        setParameter("snapshot-picture-flip", "flip-h", flush);
    }

    /**
     * Takes an explicit camera id, so profiles of cameras other than the open one can be queried.
     */
    public CamcorderProfile queryCamcorderProfile(int cameraId, int recorderProfileQuality) {
        return CamcorderProfile.get(cameraId, recorderProfileQuality);
    }

    public void stopFaceDetection() {
        this.camera.stopFaceDetection();
    }

    /**
     * Writes the raw key as width "x" height; for example 1920, 1080 becomes "1920x1080". Staged
     * only.
     */
    public void setVideoSize(int width, int height, boolean flush) {
        if (camera == null) {
            Log.i(TAG, "CameraBase1Controller: " + "Can't set video size, since camera is null");
            return;
        }
        this.parameters.set("video-size", width + "x" + height);
        Log.v(TAG, String.format("CameraBase1Controller: set video size = (%d, %d)%s",
                                 width, height, flush ? "" : ", but not validate to camera yet"));
    }

    public void setRecordingHint(boolean recodingHint) {
        this.parameters.setRecordingHint(recodingHint);
    }

    public int getBackCameraCount() {
        return countCamerasByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * The order matters: stop preview if asked, detach the surface, clear the focus-move callback,
     * then release. An exception is printed and swallowed, in which case camera may still hold the
     * old object.
     */
    public void closeCamera(boolean stopPreviewFirst) {
        Log.i(TAG, "CameraBase1Controller: closeCamera start");
        if (camera != null) {
            if (stopPreviewFirst) {
                stopPreview();
            }
            try {
                camera.setPreviewDisplay(null);
                camera.setAutoFocusMoveCallback(null);
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "CameraBase1Controller: closeCamera end, camera released.");
    }

    public int getFrontCameraCount() {
        return countCamerasByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public List<String> getBackCameraIds() {
        return listCameraIdsByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public List<String> getFrontCameraIds() {
        return listCameraIdsByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Pushes the staged parameters to the open camera.
     */
    public void syncParameters() {
        if (this.camera == null) {
            Log.i(TAG, "CameraBase1Controller: Can't sync parameters, since camera is null");
            return;
        }
        this.camera.setParameters(this.parameters);
    }

    /**
     * Returns null rather than an empty list when no camera is open.
     */
    public List<Size2> getSupportedPreviewSizes() {
        if (this.camera == null) {
            Log.i(TAG, "CameraBase1Controller: Can't get supported preview size, since camera is null");
            return null;
        }
        List<Camera.Size> sizes = this.parameters.getSupportedPreviewSizes();

        List<Size2> previewSizes = new ArrayList<>(sizes.size());
        for (Camera.Size size : sizes) {
            previewSizes.add(new Size2(size.width, size.height));
        }
        return previewSizes;
    }

    /**
     * Sorted in the reverse of Size2's natural order, so that order decides which size comes
     * first.
     */
    public List<Size2> getSupportedPictureSizes() {
        if (this.camera == null) {
            Log.i(TAG, "CameraBase1Controller: Can't get supported picture size, since camera is null");
            return null;
        }
        List<Camera.Size> sizes = this.parameters.getSupportedPictureSizes();
        List<Size2> pictureSizes = new ArrayList<>();
        for (int i = 0; i < sizes.size(); i++) {
            pictureSizes.add(new Size2(sizes.get(i).width,
                    sizes.get(i).height));
        }
        Collections.sort(pictureSizes, Collections.reverseOrder());
        return pictureSizes;
    }

    public List<Size2> getSupportedVideoSizes() {
        List<Camera.Size> sizes = this.parameters.getSupportedVideoSizes();
        // Null means the camera has no separate video output: video takes the preview sizes.
        if (sizes == null) {
            sizes = this.parameters.getSupportedPreviewSizes();
        }
        List<Size2> videoSizes = new ArrayList<>(sizes.size());
        for (Camera.Size size : sizes) {
            videoSizes.add(new Size2(size.width, size.height));
        }
        return videoSizes;
    }

    /**
     * Reads the local copy, so it returns the staged size even if it has not been synced yet.
     */
    Size2 getPreviewSize() {
        Camera.Size size = this.parameters.getPreviewSize();
        return new Size2(size.width, size.height);
    }

    /**
     * Only auto, infinity and continuous-picture are mapped; every other driver mode is dropped
     * from the list.
     */
    List<FocusMode> getSupportedFocusModes() {
        List<String> modeStrings = this.parameters.getSupportedFocusModes();
        List<FocusMode> modes = new ArrayList<>(modeStrings.size());

        for (String modeString : modeStrings) {
            FocusMode mode;
            switch (modeString) {
                case Camera.Parameters.FOCUS_MODE_AUTO:
                     mode = FocusMode.FOCUS_MODE_AUTO;
                     break;
                case Camera.Parameters.FOCUS_MODE_INFINITY:
                    mode = FocusMode.FOCUS_MODE_INFINITY;
                    break;
                case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                    mode = FocusMode.FOCUS_MODE_CONTINUOUS_PICTURE;
                    break;
                default:
                    continue;
            }
            modes.add(mode);
        }
        return modes;
    }

    /**
     * The orientation is set and the frame sampler registered before preview starts, so the first
     * frames are already caught by the sampler.
     */
    public void startPreview() {
        Log.i(TAG, "CameraBase1Controller: start preview start");
        int displayOrientation = getDisplayOrientation(
                activity.getResources().getConfiguration().orientation, cameraId, camera);
        camera.setDisplayOrientation(displayOrientation);
        startFrameSampling();
        camera.startPreview();
        Log.i(TAG, "CameraBase1Controller: start preview end");
    }

    /**
     * Removes the preview callback after stopping, so a sampler that has not fired yet is
     * cancelled.
     */
    public void stopPreview() {
        Log.i(TAG, "CameraBase1Controller: stop preview start");
        this.camera.stopPreview();
        setPreviewFrameListener(null);
        Log.i(TAG, "CameraBase1Controller: stop preview end");
    }

    /**
     * Runs under the same lock as openCamera.
     */
    public void reset() {
        synchronized (lock) {
            Log.i(TAG, "CameraBase1Controller: onDispatch()");
            focusMatrix = null;
            focusListener = null;
        }
    }

    /**
     * The raw and postview callbacks are null, so only the JPEG reaches pictureCallback and then
     * onPictureData. True means only that the capture was requested.
     */
    public boolean takePicture() {
        Log.i(TAG, "CameraBase1Controller: take picture start");
        if (camera == null) {
            Log.i(TAG, "CameraBase1Controller: Camera is null...Not able to take picture.");
            return false;
        }

        this.camera.takePicture(shutterCallback, null,
                null, pictureCallback);
        Log.i(TAG, "CameraBase1Controller: take picture end");
        return true;
    }

    public void unlockCamera() {
        this.camera.unlock();
    }

    public void lockCamera() {
        this.camera.lock();
    }

    /**
     * Ids are "0" to "count-1", matching the numeric form openCamera parses.
     */
    public String[] getCameraIds() {
        if (cameraIds == null) {
            int count = Camera.getNumberOfCameras();
            cameraIds = new String[count];
            for (int i = 0; i < count; ++i) {
                cameraIds[i] = String.valueOf(i);
            }
        }
        return cameraIds;
    }

    /**
     * A camera without flash gives null from the driver; that becomes an empty list. Unmapped
     * modes are skipped.
     */
    public List<FlashMode> getSupportedFlashModes() {
        List<String> modeStrings = this.parameters.getSupportedFlashModes();

        if (modeStrings == null) {
            return new ArrayList<>();
        }
        List<FlashMode> modes = new ArrayList<>(modeStrings.size());
        for (String modeString : modeStrings) {
            FlashMode mode;
            switch (modeString) {
                case Camera.Parameters.FLASH_MODE_OFF:
                    mode = FlashMode.FLASH_OFF;
                    break;
                case Camera.Parameters.FLASH_MODE_ON:
                    mode = FlashMode.FLASH_ON;
                    break;
                case Camera.Parameters.FLASH_MODE_AUTO:
                    mode = FlashMode.FLASH_AUTO;
                    break;
                case Camera.Parameters.FLASH_MODE_TORCH:
                    mode = FlashMode.FLASH_TORCH;
                    break;
                default:
                    continue;
            }
            modes.add(mode);
        }
        return modes;
    }

    /**
     * Receives raw preview frame bytes as delivered by the camera's preview callback.
     */
    public interface PreviewFrameListener {
        void onFrame(byte[] data);
    }
}
