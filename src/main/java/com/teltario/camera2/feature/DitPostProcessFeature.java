/*
 * Holds the DIT post-process choices this setting offers, chosen from camera defaults when the
 * caller passes none. configure fills the inherited items list, and getDitPostProcessModes and
 * getValues return it in a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import java.util.Arrays;

public class DitPostProcessFeature extends FeatureSetting {
    public DitPostProcessFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, DitPostProcessMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum DitPostProcessMode {
        DIT_POST_PROCESS_OFF,
        DIT_POST_PROCESS_ON,
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.DIT_POST_PROCESS_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, DitPostProcessMode[] defaultValues) {
        items.clear();
        // Without caller defaults, cameraDefaults must be non-null: isDitSupported() decides
        // between both modes and OFF alone.
        if (defaultValues == null || defaultValues.length == 0) {
            if (cameraDefaults.isDitSupported()) {
                // values() returns declaration order, so the list is OFF then ON.
                items.addAll(Arrays.asList(DitPostProcessMode.values()));
            } else {
                items.add(DitPostProcessMode.DIT_POST_PROCESS_OFF);
            }
        } else {
            // Caller defaults are added as given, without consulting isDitSupported().
            items.addAll(Arrays.asList(defaultValues));
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // A null array passes the cast and reaches the camera-defaults check.
        configure(capabilityProvider, cameraDefaults, (DitPostProcessMode[]) defaultValues);
    }

    public DitPostProcessMode[] getDitPostProcessModes() {
        DitPostProcessMode[] ditPostProcessModes = new DitPostProcessMode[items.size()];
        items.toArray(ditPostProcessModes);
        return ditPostProcessModes;
    }

    @Override
    public Object[] getValues() {
        return  getDitPostProcessModes();
    }
}
