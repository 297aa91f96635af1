/*
 * Keeps the location-tagging options a camera offers, falling back to ON then OFF when none are
 * supplied. The typed configure rebuilds items, the Object[] override casts and forwards to it,
 * getSupportedOptions and getValues return items as an array in stored order, and fromOrdinal maps
 * a stored int back to an option.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class LocationFeature extends FeatureSetting {
    public LocationFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, LocationOption[] options) {
        super(capabilityProvider, cameraDefaults, options);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, LocationOption[] options) {
        items.clear();

        // The default list puts LOCATION_ON first, while CameraDefaults.getLocation returns
        // LOCATION_OFF, so the starting choice is the second entry.
        if (options == null || options.length == 0) {
            items.add(LocationOption.LOCATION_ON);
            items.add(LocationOption.LOCATION_OFF);
        } else {
            for (LocationOption option : options)
                items.add(option);
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] values) {
        // values must be a LocationOption[] or null; any other runtime array type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (LocationOption[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.LOCATION_FEATURE;
    }

    public LocationOption[] getSupportedOptions() {
        LocationOption[] supportedOptions = new LocationOption[items.size()];
        items.toArray(supportedOptions);
        return supportedOptions;
    }

    @Override
    public Object[] getValues() {
        return getSupportedOptions();
    }

    public enum LocationOption {
        LOCATION_ON,
        LOCATION_OFF;

        private static final LocationOption[] allOptions = values();

        /**
         * 0 gives LOCATION_ON and 1 gives LOCATION_OFF, and any unknown value, such as -1 or 3,
         * falls back to LOCATION_OFF.
         */
        public static LocationOption fromOrdinal(int ordinal) {
            for (LocationOption option : allOptions) {
                if (option.ordinal() == ordinal)
                    return option;
            }
            return LOCATION_OFF;
        }
    }
}
