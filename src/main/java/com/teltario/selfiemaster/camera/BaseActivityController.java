package com.teltario.selfiemaster.camera;

import android.graphics.Point;

import com.teltario.camera2.CameraController;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.SelfieBeautyFeature;
import com.teltario.camera2.settings.SettingsProvider;

/**
 * Base of the camera API 1 controller. CameraActivity drives it as a CameraController: the
 * lifecycle calls go to the activity hooks of the subclass, and the keys to its key handlers.
 * The other CameraController calls come from the camera2 screen's mode UIs, which this screen
 * does not have (its UI is BaseView), so they do nothing here.
 */
abstract class BaseActivityController implements CameraController {

    public abstract void onActivityPause();

    public abstract void onActivityResume();

    public abstract void onDispatch();

    /**
     * The subclass sets itself up in its constructor and opens the camera on resume.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void resume() {
        onActivityResume();
    }

    @Override
    public void pause() {
        onActivityPause();
    }

    @Override
    public void destroy() {
        onDispatch();
    }

    @Override
    public SettingsProvider getSettings() {
        return null;
    }

    @Override
    public void takePicture() {
    }

    @Override
    public void startVideoRecord() {
    }

    @Override
    public void pauseVideoRecord() {
    }

    @Override
    public void resumeVideoRecord() {
    }

    @Override
    public void stopVideoRecord() {
    }

    @Override
    public void setFlashMode(FlashFeature.FlashMode flashMode) {
    }

    @Override
    public void setSelfieBeauty(SelfieBeautyFeature.SelfieLevel selfieLevel) {
    }

    @Override
    public void switchCamera(String cameraId) {
    }

    @Override
    public void toggleFrontBackCamera() {
    }

    @Override
    public void zoomIn() {
    }

    @Override
    public void zoomOut() {
    }

    @Override
    public void touchAutoFocus(Point touchPoint) {
    }

    @Override
    public void triggerThreeALock(Point touchPoint) {
    }

    @Override
    public void showGallery() {
    }
}
