/*
 * Holds the continuous-capture choices this setting offers. The enum has one constant, so by
 * default the inherited items list holds CONTINUOUS_CAPTURE_ON once, while caller defaults are
 * copied unfiltered; getContinuousCaptureModes and getValues return the list in a newly sized
 * array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class ContinuousCaptureFeature extends FeatureSetting {
    public ContinuousCaptureFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ContinuousCaptureMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum ContinuousCaptureMode {
        CONTINUOUS_CAPTURE_ON,
        ;

        private static final ContinuousCaptureMode[] VALUES = values();
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.CONTINUOUS_CAPTURE_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ContinuousCaptureMode[] defaultValues) {
        // Cleared so a second configure call replaces the previous contents.
        items.clear();
        // A null array and an empty one are treated alike.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(ContinuousCaptureMode.CONTINUOUS_CAPTURE_ON);
        } else {
            for (ContinuousCaptureMode continuousCaptureMode : defaultValues) {
                items.add(continuousCaptureMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Casts the generic array to the enum array; an array of another element type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (ContinuousCaptureMode[]) defaultValues);
    }

    public ContinuousCaptureMode[] getContinuousCaptureModes() {
        ContinuousCaptureMode[] continuousCaptureModes = new ContinuousCaptureMode[items.size()];
        items.toArray(continuousCaptureModes);
        return continuousCaptureModes;
    }

    @Override
    public Object[] getValues() {
        return  getContinuousCaptureModes();
    }
}
