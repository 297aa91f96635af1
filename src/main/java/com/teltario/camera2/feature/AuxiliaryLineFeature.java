/*
 * Holds the auxiliary-line choices this setting offers. The typed configure fills the inherited
 * items list, the Object[] overload casts and delegates to it, and getAuxiliaryLineModes and
 * getValues return the list copied into a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class AuxiliaryLineFeature extends FeatureSetting {
    public AuxiliaryLineFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, AuxiliaryLineMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum AuxiliaryLineMode {
        AUXILIARY_LINE_OFF,
        AUXILIARY_LINE_3x3,
        AUXILIARY_LINE_SPIRAL_CLOCKWISE,
        AUXILIARY_LINE_SPIRAL_COUNTERCLOCKWISE,
        ;
        /**
         * Shared cached copy of the constants, so each fromIndex call avoids allocating through
         * values().
         */
        private static final AuxiliaryLineMode[] VALUES = values();

        /**
         * Ordinal lookup over four modes: 0 is OFF, 1 is 3x3, 2 is the clockwise spiral and 3 the
         * counterclockwise one; any other index falls back to AUXILIARY_LINE_OFF.
         */
        public static AuxiliaryLineMode fromIndex(int modeIndex) {
            for (AuxiliaryLineMode auxiliaryLineMode : VALUES) {
                if (auxiliaryLineMode.ordinal() == modeIndex) {
                    return auxiliaryLineMode;
                }
            }
            return AUXILIARY_LINE_OFF;
        }
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.AUXILIARY_LINE_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, AuxiliaryLineMode[] defaultValues) {
        items.clear();
        // Without caller defaults all four modes are offered in ordinal order, so in this case
        // list position i holds the mode whose ordinal is i.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(AuxiliaryLineMode.AUXILIARY_LINE_OFF);
            items.add(AuxiliaryLineMode.AUXILIARY_LINE_3x3);
            items.add(AuxiliaryLineMode.AUXILIARY_LINE_SPIRAL_CLOCKWISE);
            items.add(AuxiliaryLineMode.AUXILIARY_LINE_SPIRAL_COUNTERCLOCKWISE);
        } else {
            for (AuxiliaryLineMode auxiliaryLineMode : defaultValues) {
                items.add(auxiliaryLineMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // A null array passes the cast and reaches the default branch.
        configure(capabilityProvider, cameraDefaults, (AuxiliaryLineMode[]) defaultValues);
    }

    public AuxiliaryLineMode[] getAuxiliaryLineModes() {
        AuxiliaryLineMode[] auxiliaryLineModes = new AuxiliaryLineMode[items.size()];
        items.toArray(auxiliaryLineModes);
        return auxiliaryLineModes;
    }

    @Override
    public Object[] getValues() {
        return  getAuxiliaryLineModes();
    }
}
