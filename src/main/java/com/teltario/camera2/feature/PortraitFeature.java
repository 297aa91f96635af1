/*
 * Keeps the portrait options a camera offers, falling back to ON then OFF. The typed configure
 * rebuilds items, the Object[] override casts and forwards to it, getSupportedOptions and
 * getValues copy items out as an array in stored order, and fromOrdinal maps a stored int back to
 * an option.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class PortraitFeature extends FeatureSetting {
    public PortraitFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                           PortraitOption[] options) {
        super(capabilityProvider, cameraDefaults, options);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                                       PortraitOption[] options) {
        items.clear();

        // The default list puts PORTRAIT_ON first, while CameraDefaults.getPortrait returns
        // PORTRAIT_OFF, so the starting choice is the second entry.
        if (options == null || options.length == 0) {
            items.add(PortraitOption.PORTRAIT_ON);
            items.add(PortraitOption.PORTRAIT_OFF);
        } else {
            for (PortraitOption option : options)
                items.add(option);
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                             Object[] values) {
        // values must be a PortraitOption[] or null; any other runtime array type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (PortraitOption[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.PORTRAIT_FEATURE;
    }

    public PortraitOption[] getSupportedOptions() {
        PortraitOption[] supportedOptions = new PortraitOption[items.size()];
        items.toArray(supportedOptions);
        return supportedOptions;
    }

    @Override
    public Object[] getValues() {
        return getSupportedOptions();
    }

    public enum PortraitOption {
        PORTRAIT_ON,
        PORTRAIT_OFF;

        private final static PortraitOption[] allOptions = values();

        /**
         * 0 gives PORTRAIT_ON and 1 gives PORTRAIT_OFF, and any unknown value, such as -1 or 4,
         * falls back to PORTRAIT_OFF.
         */
        public static PortraitOption fromOrdinal(int ordinal) {
            for (PortraitOption current : allOptions) {
                if (current.ordinal() == ordinal)
                    return current;
            }
            return PORTRAIT_OFF;
        }
    }
}
