/*
 * Builds the super-resolution still feature set. It starts from the auto capture features and
 * removes timestamp, watermark, continuous capture, portrait, flash, HDR, AI scene detection and
 * QR code detection. It then adds the post-process feature and same-facing lens switching.
 * SuperResolutionMode checks the post-process feature to pick the burst size and which
 * post-processing task receives the frames.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.SameFacingLensSwitchFeature;

public class SuperResolutionCaptureMode extends AutoCaptureModeInfo {

    public SuperResolutionCaptureMode(CaptureMode mode, CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults) {
        super(mode, capabilityProvider, cameraDefaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults) {
        // Superclass setup runs first so that the removals below find the features it added.
        super.setupFeatures(capabilityProvider, cameraDefaults);
        this.removeFeatureObject(this.getFeature(FeatureType.TIMESTAMP_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.WATERMARK_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.CONTINUOUS_CAPTURE_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.PORTRAIT_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.FLASH_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.HDR_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.AI_SCENE_DETECT_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.QR_CODE_DETECT_FEATURE));

        // Post process feature
        this.addFeature(this.getFeature(FeatureType.DIT_POST_PROCESS_FEATURE));

        // Swapable Camera
        this.addFeature(new SameFacingLensSwitchFeature(capabilityProvider, cameraDefaults, null));
    }

}
