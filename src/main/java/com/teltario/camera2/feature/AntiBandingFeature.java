/*
 * Holds the anti-banding choices offered by this setting and hands them out as a typed array. The
 * typed configure fills the inherited items list with both modes, or with the caller's defaults in
 * their given order, and the Object[] overload casts and delegates to it.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class AntiBandingFeature extends FeatureSetting {
    public AntiBandingFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, AntiBandingMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum AntiBandingMode {
        ANTI_BANDING_50HZ(1),
        ANTI_BANDING_60HZ(2),
        ;

        /**
         * Cached once so fromIndex scans one shared array rather than a fresh copy from values().
         */
        private static final AntiBandingMode[] VALUES = values();
        private final int hertz;

        AntiBandingMode(int hertz) {
            this.hertz = hertz;
        }

        /**
         * Matches on ordinal, not on the stored hertz: 0 gives ANTI_BANDING_50HZ, 1 gives
         * ANTI_BANDING_60HZ, and any other index falls back to ANTI_BANDING_60HZ.
         */
        public static AntiBandingMode fromIndex(int modeIndex) {
            for (AntiBandingMode antiBandingMode : VALUES) {
                if (antiBandingMode.ordinal() == modeIndex) {
                    return antiBandingMode;
                }
            }
            return ANTI_BANDING_60HZ;
        }

        public int getHertz() {
            return hertz;
        }
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.ANTI_BANDING_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, AntiBandingMode[] defaultValues) {
        // Cleared first so a repeated configure replaces the list instead of appending to it.
        items.clear();
        // A null array and an empty one are treated alike, and both modes are offered in
        // declaration order.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(AntiBandingMode.ANTI_BANDING_50HZ);
            items.add(AntiBandingMode.ANTI_BANDING_60HZ);
        } else {
            for (AntiBandingMode antiBandingMode : defaultValues) {
                items.add(antiBandingMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // A null array passes the cast and takes the default branch; an array of another type
        // throws ClassCastException.
        configure(capabilityProvider, cameraDefaults, (AntiBandingMode[]) defaultValues);
    }

    public AntiBandingMode[] getAntiBandingModes() {
        AntiBandingMode[] antiBandingModes = new AntiBandingMode[items.size()];
        items.toArray(antiBandingModes);
        return antiBandingModes;
    }

    @Override
    public Object[] getValues() {
        return  getAntiBandingModes();
    }
}
