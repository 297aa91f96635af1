package com.teltario.camera2;

import android.graphics.Point;

import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.feature.SelfieBeautyFeature.SelfieLevel;
import com.teltario.camera2.settings.SettingsProvider;

/**
 * What the camera activity and the camera2 screen ask of a camera controller. The activity drives
 * the lifecycle and the keys; the mode UIs send the user's actions.
 */
public interface CameraController {

    void initialize();

    void resume();

    void pause();

    void destroy();

    boolean onKeyDown(int keyCode, int flags);

    boolean onKeyUp(int keyCode, int flags);

    SettingsProvider getSettings();

    void takePicture();

    void startVideoRecord();

    void pauseVideoRecord();

    void resumeVideoRecord();

    void stopVideoRecord();

    void setFlashMode(FlashMode flashMode);

    void setSelfieBeauty(SelfieLevel selfieLevel);

    void switchCamera(String cameraId);

    void toggleFrontBackCamera();

    void zoomIn();

    void zoomOut();

    void touchAutoFocus(Point touchPoint);

    void triggerThreeALock(Point touchPoint);

    void showGallery();
}
