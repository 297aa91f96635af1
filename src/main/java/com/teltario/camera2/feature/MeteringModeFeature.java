/*
 * Keeps the metering modes a camera offers, with center-weighted then average as the fallback
 * list. The typed configure rebuilds items, the Object[] override casts and forwards to it,
 * getSupportedOptions and getValues copy items out as an array in stored order, and fromOrdinal
 * turns a stored int back into a mode.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class MeteringModeFeature extends FeatureSetting {
    public MeteringModeFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                               MeteringModeOption[] options) {
        super(capabilityProvider, cameraDefaults, options);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                                       MeteringModeOption[] options) {
        items.clear();

        // Null or empty input puts center-weighted first, the value CameraDefaults.getMeteringMode
        // returns. Supplied options are copied in the given order without filtering.
        if (options == null || options.length == 0) {
            items.add(MeteringModeOption.METERING_MODE_CENTER_WEIGHTED);
            items.add(MeteringModeOption.METERING_MODE_AVERAGE);
        } else {
            for (MeteringModeOption option : options)
                items.add(option);
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                             Object[] values) {
        // values must be a MeteringModeOption[] or null; any other runtime array type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (MeteringModeOption[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.METERING_MODE_FEATURE;
    }

    public MeteringModeOption[] getSupportedOptions() {
        MeteringModeOption[] supportedOptions = new MeteringModeOption[items.size()];
        items.toArray(supportedOptions);
        return supportedOptions;
    }

    @Override
    public Object[] getValues() {
        return getSupportedOptions();
    }

    public enum MeteringModeOption {
        METERING_MODE_CENTER_WEIGHTED,
        METERING_MODE_AVERAGE;

        private static final MeteringModeOption[] allOptions = values();

        /**
         * Only 0 gives METERING_MODE_CENTER_WEIGHTED. Every other value returns
         * METERING_MODE_AVERAGE, whether it matches ordinal 1 or falls through to the fallback, so
         * -1 and 9 both give AVERAGE.
         */
        public static MeteringModeOption fromOrdinal(int ordinal) {
            for (MeteringModeOption option : allOptions) {
                if (option.ordinal() == ordinal)
                    return option;
            }
            return METERING_MODE_AVERAGE;
        }
    }
}
