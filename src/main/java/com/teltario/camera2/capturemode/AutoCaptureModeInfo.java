/*
 * Builds the feature set for the automatic photo mode. A fixed group of capture features comes
 * first, then others gated on capability checks, options and lens facing, then the resolution and
 * ratio features from initCapabilities and, on full hardware level, a colour temperature feature.
 * The mode counts as available only when at least one aspect-ratio bucket of picture sizes
 * survived trimming.
 */
package com.teltario.camera2.capturemode;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.AiSceneDetectFeature;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.ContinuousCaptureFeature;
import com.teltario.camera2.feature.CountdownFeature;
import com.teltario.camera2.feature.DitPostProcessFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.FaceDetectionFeature;
import com.teltario.camera2.feature.FavoriteModeFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.HdrFeature;
import com.teltario.camera2.feature.PortraitFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.feature.SameFacingLensSwitchFeature;
import com.teltario.camera2.feature.SaveAsFlippedFeature;
import com.teltario.camera2.feature.SelfieCountdownFeature;
import com.teltario.camera2.feature.ThreeALockFeature;
import com.teltario.camera2.feature.TimestampFeature;
import com.teltario.camera2.feature.TouchAutoFocusFeature;
import com.teltario.camera2.feature.TouchShutterFeature;
import com.teltario.camera2.feature.WatermarkFeature;
import com.teltario.camera2.feature.ZoomFeature;

import java.util.TreeMap;

public class AutoCaptureModeInfo extends AbstractModeInfo {

    public AutoCaptureModeInfo(CameraModes.CaptureMode modeId, CapabilityProvider capability,
                               CameraDefaults option) {
        super(modeId, capability, option);
    }

    /**
     * Runs from the AbstractModeInfo constructor after addFeatures, so a type added here replaces
     * the common one; every add goes through addFeature, which drops features with no values.
     */
    @Override
    protected void setupFeatures(CapabilityProvider capability, CameraDefaults option) {

        CaptureFeature capture = new CaptureFeature(capability, option, null);
        addFeature(capture);

        HdrFeature hdr = new HdrFeature(capability, option, null);
        addFeature(hdr);

        FlashFeature flash = new FlashFeature(capability, option, null);
        addFeature(flash);

        FaceDetectionFeature faceDetection = new FaceDetectionFeature(capability, option, null);
        addFeature(faceDetection);

        ContinuousCaptureFeature continuousCapture = new ContinuousCaptureFeature(capability, option, null);
        addFeature(continuousCapture);

        TimestampFeature timestamp = new TimestampFeature(capability, option, null);
        addFeature(timestamp);

        WatermarkFeature watermark = new WatermarkFeature(capability, option, null);
        addFeature(watermark);

        FavoriteModeFeature favoriteMode = new FavoriteModeFeature(capability, option, null);
        addFeature(favoriteMode);

        if (capability.isPreviewPortraitSupported()) {
            PortraitFeature portrait = new PortraitFeature(capability, option, null);
            addFeature(portrait);
        }

        // Depends on the options rather than the capability; AutoCaptureMode and BeautyCaptureMode
        // check this feature's values to choose their capture and post-process paths.
        if (option.isDitSupported()) {
            DitPostProcessFeature ditPostProcess = new DitPostProcessFeature(capability, option, null);
            addFeature(ditPostProcess);
        }

        if (capability.hasDigitalZoom()) {
            ZoomFeature zoom = new ZoomFeature(capability, option, null);
            addFeature(zoom);
        }

        // Touch focus, the focus mode list and the 3A lock all depend on autofocus, and the focus
        // mode feature is limited to the three modes listed.
        if (capability.hasAutoFocus()) {
            TouchAutoFocusFeature touchFocus = new TouchAutoFocusFeature(capability, option, null);
            addFeature(touchFocus);

            FocusModeFeature.FocusMode[] modes = new FocusModeFeature.FocusMode[]{
                    FocusModeFeature.FocusMode.AF_MODE_SMART, FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS,
                    FocusModeFeature.FocusMode.AF_MODE_INFINITY};
            FocusModeFeature focus = new FocusModeFeature(capability, option, modes);
            addFeature(focus);

            ThreeALockFeature threeALock = new ThreeALockFeature(capability, option, null);
            addFeature(threeALock);
        }
        TouchShutterFeature touchShutter = new TouchShutterFeature(capability, option, null);
        addFeature(touchShutter);
        // When lens facing is null, or is neither front nor back, no countdown, flip or scene
        // detection feature is added.
        Integer lens = capability.getLensFacing();
        if (lens != null) {
            // The null check above is needed because comparing with an int constant unboxes lens.
            if (lens == CameraCharacteristics.LENS_FACING_FRONT) {
                SelfieCountdownFeature countdown = new SelfieCountdownFeature(capability, option, null);
                addFeature(countdown);

                SaveAsFlippedFeature flipped = new SaveAsFlippedFeature(capability, option, null);
                addFeature(flipped);
            } else if (lens == CameraCharacteristics.LENS_FACING_BACK) {
                CountdownFeature countdown = new CountdownFeature(capability, option, null);
                addFeature(countdown);
                // AI scene detection is offered only for a back-facing lens that supports scene
                // modes.
                if (capability.isSceneModeSupported())
                {
                    AiSceneDetectFeature aiSceneDetectFeature = new AiSceneDetectFeature(capability, option, null);
                    addFeature(aiSceneDetectFeature);
                }
            }
        }

        if (capability.hasExposureCompensation()) {
            ExposureCompensationFeature exposureCompensation = new ExposureCompensationFeature(capability, option, null);
            addFeature(exposureCompensation);
        }

        SameFacingLensSwitchFeature sameFacingLensSwitch = new SameFacingLensSwitchFeature(capability, option, null);
        addFeature(sameFacingLensSwitch);

        // Fills sizeMap and adds the resolution and ratio features; isAvailable depends on this
        // call.
        initCapabilities(capability, option);

        // Colour temperature is offered only on full hardware level and only with the auto mode.
        if(capability.isHardwareLevelFull()){
            ColorTemperatureFeature.ColorTemperatureMode[] modes = new ColorTemperatureFeature.ColorTemperatureMode[]{
              ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO};
            ColorTemperatureFeature colorTemperatureFeature = new ColorTemperatureFeature(capability,option,modes);
            addFeature(colorTemperatureFeature);
        }
    }

    /**
     * getSizeMap returns the final field, so the result depends only on whether any ratio bucket
     * was stored.
     */
    @Override
    public boolean isAvailable() {
        TreeMap<RatioFeature.AspectRatio, Size[]> map = getSizeMap();
        return (map != null && map.size() > 0);
    }
}
