/*
 * Keeps the histogram options a camera offers, defaulting to ON then OFF when none are supplied.
 * The typed configure rebuilds items, the Object[] override casts and forwards to it, and
 * getSupportedOptions and getValues copy items out as an array in stored order. fromOrdinal maps a
 * stored int back to an option.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class HistogramFeature extends FeatureSetting {
    public HistogramFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, HistogramOption[] options) {
        super(capabilityProvider, cameraDefaults, options);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, HistogramOption[] options) {
        // Clearing first makes configure replace an earlier list instead of appending to it.
        items.clear();

        if (options == null || options.length == 0) {
            items.add(HistogramOption.HISTOGRAM_ON);
            items.add(HistogramOption.HISTOGRAM_OFF);
        } else {
            for (HistogramOption option : options)
                items.add(option);
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] values) {
        // values must be a HistogramOption[] or null; any other runtime array type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (HistogramOption[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.HISTOGRAM;
    }

    public HistogramOption[] getSupportedOptions() {
        HistogramOption[] supportedOptions = new HistogramOption[items.size()];
        items.toArray(supportedOptions);
        return supportedOptions;
    }

    @Override
    public Object[] getValues() {
        return getSupportedOptions();
    }

    public enum HistogramOption {
        HISTOGRAM_ON,
        HISTOGRAM_OFF;

        private static final HistogramFeature.HistogramOption[] allOptions = values();

        /**
         * Linear scan of both constants: 0 gives HISTOGRAM_ON and 1 gives HISTOGRAM_OFF, and any
         * other value, such as -1 or 5, also falls back to HISTOGRAM_OFF.
         */
        public static HistogramFeature.HistogramOption fromOrdinal(int ordinal) {
            for (HistogramFeature.HistogramOption histogram : allOptions) {
                if (histogram.ordinal() == ordinal)
                    return histogram;
            }
            return HISTOGRAM_OFF;
        }
    }
}
