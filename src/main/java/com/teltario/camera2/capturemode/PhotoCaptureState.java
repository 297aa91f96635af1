/*
 * Feature set, size list and flash value choice for a photo state. setupFeatures always adds
 * continuous capture, favorite mode, flash limited to off and torch, and lens switching. It also
 * adds zoom, touch focus with focus modes and 3A lock, exposure compensation and auto color
 * temperature when the camera reports support. trimSizes filters each aspect ratio's sizes against
 * a camera option limit. findValue folds any flash request into torch or off when torch is
 * offered. isAvailable needs a non-empty size map.
 */
package com.teltario.camera2.capturemode;

import android.util.Size;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.ContinuousCaptureFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.FavoriteModeFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.feature.SameFacingLensSwitchFeature;
import com.teltario.camera2.feature.ThreeALockFeature;
import com.teltario.camera2.feature.TouchAutoFocusFeature;
import com.teltario.camera2.feature.ZoomFeature;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class PhotoCaptureState extends AbstractModeInfo {

    public PhotoCaptureState(CameraModes.CaptureMode fallback, CapabilityProvider capabilities, CameraDefaults defaults) {
        super(fallback, capabilities, defaults);
    }

    /**
     * A size passes when its height is at most getMaxPreviewWidth(); an equal value counts as
     * fitting.
     */
    private boolean fitsMaxHeight(Size size) {
        return size.getHeight() <= getCameraOption().getMaxPreviewWidth();
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        addFeature(new ContinuousCaptureFeature(capabilities, defaults, null));
        addFeature(new FavoriteModeFeature(capabilities, defaults, null));

        // Only off and torch are offered, which the flash mapping in findValue relies on.
        FlashFeature.FlashMode[] types = new FlashFeature.FlashMode[] { FlashFeature.FlashMode.FLASH_OFF, FlashFeature.FlashMode.FLASH_TORCH };
        addFeature(new FlashFeature(capabilities, defaults, types));

        if (capabilities.hasDigitalZoom()) addFeature(new ZoomFeature(capabilities, defaults, null));

        if (capabilities.hasAutoFocus()) {
            addFeature(new TouchAutoFocusFeature(capabilities, defaults, null));
            // Only continuous and infinity focus are offered here.
            FocusModeFeature.FocusMode[] focusModeTypes = new FocusModeFeature.FocusMode[] {FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS, FocusModeFeature.FocusMode.AF_MODE_INFINITY};
            addFeature(new FocusModeFeature(capabilities, defaults, focusModeTypes));
            addFeature(new ThreeALockFeature(capabilities, defaults, null));
        }

        if (capabilities.hasExposureCompensation()) addFeature(new ExposureCompensationFeature(capabilities, defaults, null));

        addFeature(new SameFacingLensSwitchFeature(capabilities, defaults, null));
        // Runs after lens switching is added and before color temperature.
        initCapabilities(capabilities, defaults);

        if (capabilities.isHardwareLevelFull()) {
            ColorTemperatureFeature.ColorTemperatureMode[] colorTemperatureModeTypes = new ColorTemperatureFeature.ColorTemperatureMode[] { ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO };
            addFeature(new ColorTemperatureFeature(capabilities, defaults, colorTemperatureModeTypes));
        }
    }

    @Override
    protected Size[] trimSizes(Map.Entry<RatioFeature.AspectRatio, Size[]> entry) {
        List<Size> fitSizes = new Vector<Size>();
        // Keeps the original order; a ratio whose sizes all fail gives an empty array, not null.
        for (Size size : entry.getValue()) {
            if (fitsMaxHeight(size)) fitSizes.add(size);
        }
        return fitSizes.toArray(new Size[fitSizes.size()]);
    }

    // When torch is available, flash is either torch or off
    @SuppressWarnings("unchecked")
    @Override
    public <T> T findValue(FeatureSetting<T> setting, T desire) {
        if (setting != null) {
            // The raw cast lets containsValue check a FlashMode against a setting of any type.
            if (setting.getFeature() == FeatureType.FLASH_FEATURE && containsValue((FeatureSetting) setting, FlashFeature.FlashMode.FLASH_TORCH)) {
                // For example, a desire of FLASH_ON or FLASH_TORCH gives FLASH_TORCH, and any
                // other desire, including null, gives FLASH_OFF.
                if (desire == FlashFeature.FlashMode.FLASH_ON || desire == FlashFeature.FlashMode.FLASH_TORCH) {
                    return (T) FlashFeature.FlashMode.FLASH_TORCH;
                } else {
                    return (T) FlashFeature.FlashMode.FLASH_OFF;
                }
            }
        }

        // Other features, a null setting, or flash without torch all fall back to the parent's
        // choice.
        return super.findValue(setting, desire);
    }

    @Override
    public boolean isAvailable() {
        TreeMap<RatioFeature.AspectRatio, Size[]> sizeMap = getSizeMap();
        // A null map and an empty map both mean unavailable; only the number of ratio entries is
        // checked, not whether their arrays hold sizes.
        return sizeMap != null && sizeMap.size() > 0;
    }
}
