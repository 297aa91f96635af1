/*
 * Holds the camera sound on/off choices this setting offers; configure fills the inherited items
 * list, and getCameraSoundModes and getValues return it copied into a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class CameraSoundFeature extends FeatureSetting {
    public CameraSoundFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, CameraSoundMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum CameraSoundMode {
        CAMERA_SOUND_ON,
        CAMERA_SOUND_OFF,
        ;
        /**
         * Cached once so lookups iterate one shared array rather than a new one from values().
         */
        private static final CameraSoundMode[] VALUES = values();

        /**
         * Ordinal lookup: 0 gives CAMERA_SOUND_ON, 1 gives CAMERA_SOUND_OFF, and any other index
         * falls back to CAMERA_SOUND_OFF.
         */
        public static CameraSoundMode fromIndex(int modeIndex) {
            for (CameraSoundMode cameraSoundMode : VALUES) {
                if (cameraSoundMode.ordinal() == modeIndex) {
                    return cameraSoundMode;
                }
            }
            return CAMERA_SOUND_OFF;
        }
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.CAMERA_SOUND_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, CameraSoundMode[] defaultValues) {
        // Cleared so a repeat call does not duplicate entries.
        items.clear();
        // Null or empty defaults offer ON then OFF; supplied defaults are copied as given.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(CameraSoundMode.CAMERA_SOUND_ON);
            items.add(CameraSoundMode.CAMERA_SOUND_OFF);
        } else {
            for (CameraSoundMode cameraSoundMode : defaultValues) {
                items.add(cameraSoundMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Null passes the cast unchanged and reaches the default branch.
        configure(capabilityProvider, cameraDefaults, (CameraSoundMode[]) defaultValues);
    }

    public CameraSoundMode[] getCameraSoundModes() {
        CameraSoundMode[] cameraSoundModes = new CameraSoundMode[items.size()];
        items.toArray(cameraSoundModes);
        return cameraSoundModes;
    }

    @Override
    public Object[] getValues() {
        return getCameraSoundModes();
    }
}
