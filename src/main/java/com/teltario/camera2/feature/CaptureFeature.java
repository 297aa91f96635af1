/*
 * Holds the capture choices this setting offers. The enum has one constant, so by default the
 * inherited items list holds CAPTURE_ON once, while caller defaults are copied as given;
 * getCaptureModes and getValues return the list in a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class CaptureFeature extends FeatureSetting {
    public CaptureFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, CaptureMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum CaptureMode {
        CAPTURE_ON,
        ;

        private static final CaptureMode[] VALUES = values();
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.CAPTURE_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, CaptureMode[] defaultValues) {
        // Cleared so reconfiguring replaces the list rather than extending it.
        items.clear();
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(CaptureMode.CAPTURE_ON);
        } else {
            for (CaptureMode captureMode : defaultValues) {
                items.add(captureMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Casts the generic array to CaptureMode[] and delegates; a null array takes the default
        // branch.
        configure(capabilityProvider, cameraDefaults, (CaptureMode[]) defaultValues);
    }

    public CaptureMode[] getCaptureModes() {
        CaptureMode[] captureModes = new CaptureMode[items.size()];
        items.toArray(captureModes);
        return captureModes;
    }

    @Override
    public Object[] getValues() {
        return  getCaptureModes();
    }
}
