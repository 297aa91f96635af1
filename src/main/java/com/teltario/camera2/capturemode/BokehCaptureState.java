/*
 * Lists the features a bokeh photo session offers, chosen from what the camera reports.
 * setupFeatures always adds capture, face detection and favorite mode. Depending on support, it
 * also adds zoom, touch focus and shutter with three focus modes and 3A lock, a countdown matched
 * to the lens facing, exposure compensation, auto color temperature on full-level hardware, and
 * the bokeh pair. addFeatures strips the preview frame processor after the parent's additions.
 * isAvailable requires both a non-empty size map and values for the bokeh feature.
 */
package com.teltario.camera2.capturemode;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.BokehFeature;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.CountdownFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.FaceDetectionFeature;
import com.teltario.camera2.feature.FavoriteModeFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.feature.SelfieCountdownFeature;
import com.teltario.camera2.feature.ThreeALockFeature;
import com.teltario.camera2.feature.ToggleBokehFeature;
import com.teltario.camera2.feature.TouchAutoFocusFeature;
import com.teltario.camera2.feature.TouchShutterFeature;
import com.teltario.camera2.feature.ZoomFeature;

import java.util.TreeMap;

public class BokehCaptureState extends AbstractModeInfo {

    public BokehCaptureState(CameraModes.CaptureMode fallback, CapabilityProvider capabilities, CameraDefaults defaults) {
        super(fallback, capabilities, defaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        addFeature(new CaptureFeature(capabilities, defaults, null));
        addFeature(new FaceDetectionFeature(capabilities, defaults, null));
        addFeature(new FavoriteModeFeature(capabilities, defaults, null));

        if (capabilities.hasDigitalZoom()) addFeature(new ZoomFeature(capabilities, defaults, null));

        // Touch focus, touch shutter, focus mode and 3A lock all need autofocus. The focus modes
        // offered are smart, continuous and infinity.
        if (capabilities.hasAutoFocus()) {
            addFeature(new TouchAutoFocusFeature(capabilities, defaults, null));
            addFeature(new TouchShutterFeature(capabilities, defaults, null));
            FocusModeFeature.FocusMode[] types = new FocusModeFeature.FocusMode[] { FocusModeFeature.FocusMode.AF_MODE_SMART, FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS, FocusModeFeature.FocusMode.AF_MODE_INFINITY };
            addFeature(new FocusModeFeature(capabilities, defaults, types));
            addFeature(new ThreeALockFeature(capabilities, defaults, null));
        }

        // A null facing adds no countdown, and so does a facing that is neither front nor back.
        // Front gets the selfie countdown; back gets the normal one.
        Integer facing = capabilities.getLensFacing();
        if (facing != null) {
            FeatureSetting<?> setting;
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                setting = new SelfieCountdownFeature(capabilities, defaults, null);
                addFeature(setting);
            } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                setting = new CountdownFeature(capabilities, defaults, null);
                addFeature(setting);
            }
        }

        if (capabilities.hasExposureCompensation()) addFeature(new ExposureCompensationFeature(capabilities, defaults, null));

        // Called after the facing-dependent features and before color temperature and bokeh, so
        // those two are added after initialisation.
        initCapabilities(capabilities, defaults);

        if (capabilities.isHardwareLevelFull()) {
            // Full-level hardware gets only the automatic color temperature mode.
            ColorTemperatureFeature.ColorTemperatureMode[] types = new ColorTemperatureFeature.ColorTemperatureMode[] { ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO };
            addFeature(new ColorTemperatureFeature(capabilities, defaults, types));
        }

        if (capabilities.isDualBokehSupported()) {
            addFeature(new BokehFeature(capabilities, defaults, null));
            addFeature(new ToggleBokehFeature(capabilities, defaults, null));
        }
    }

    @Override
    protected void addFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        // The parent adds first; removing afterwards takes out any preview frame processor feature
        // that step added.
        super.addFeatures(capabilities, defaults);
        removeFeatureObject(getFeature(FeatureType.PREVIEW_FRAME_PROCESSOR_FEATURE));
    }

    @Override
    public boolean isAvailable() {
        TreeMap<RatioFeature.AspectRatio, Size[]> sizeMap = getSizeMap();

        // A null map and an empty map both count as unsupported.
        boolean isSizeSupported = sizeMap != null && sizeMap.size() > 0;
        // The bokeh feature is added in setupFeatures only with dual bokeh support, so without
        // that support this check relies on the parent for a value.
        boolean isFeatureSupported = hasFeatureValues(FeatureType.BOKEH_FEATURE);

        return isSizeSupported && isFeatureSupported;
    }
}
