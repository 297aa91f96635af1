/*
 * Keeps the instant-camera options a camera offers, falling back to ON then OFF. The typed
 * configure rebuilds items, the Object[] override casts and forwards to it, and
 * getSupportedOptions and getValues copy items out as an array in stored order.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class InstantCameraFeature extends FeatureSetting {
    public InstantCameraFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, InstantCameraOption[] options) {
        super(capabilityProvider, cameraDefaults, options);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, InstantCameraOption[] options) {
        // Clearing first makes each configure call replace the previous list rather than extend
        // it.
        items.clear();

        if (options == null || options.length == 0) {
            items.add(InstantCameraOption.INSTANT_CAMERA_ON);
            items.add(InstantCameraOption.INSTANT_CAMERA_OFF);
        } else {
            // Supplied options are copied in the order given, without filtering.
            for (InstantCameraOption option : options)
                items.add(option);
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] values) {
        // values must be an InstantCameraOption[] or null; any other runtime array type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (InstantCameraOption[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.INSTANT_CAMERA_FEATURE;
    }

    public InstantCameraOption[] getSupportedOptions() {
        InstantCameraOption[] supportedOptions = new InstantCameraOption[items.size()];
        items.toArray(supportedOptions);
        return supportedOptions;
    }

    @Override
    public Object[] getValues() {
        return getSupportedOptions();
    }

    public enum InstantCameraOption {
        INSTANT_CAMERA_ON,
        INSTANT_CAMERA_OFF;

        private static final InstantCameraOption[] allOptions = values();
    }
}
