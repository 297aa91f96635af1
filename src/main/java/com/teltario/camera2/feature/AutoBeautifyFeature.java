/*
 * Holds the auto-beautify choices offered by this setting: configure fills the inherited items
 * list, and getAutoBeautifyModes and getValues return it as a freshly sized array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class AutoBeautifyFeature extends FeatureSetting {
    public AutoBeautifyFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, AutoBeautifyMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum AutoBeautifyMode {
        AUTO_BEAUTIFY_ON,
        AUTO_BEAUTIFY_OFF,
        ;

        private static final AutoBeautifyMode[] VALUES = values();

        /**
         * Looks up by ordinal: 0 gives AUTO_BEAUTIFY_ON, 1 gives AUTO_BEAUTIFY_OFF, and anything
         * else, such as 2 or -1, falls back to AUTO_BEAUTIFY_OFF.
         */
        public static AutoBeautifyMode fromIndex(int modeIndex) {
            for (AutoBeautifyMode autoBeautifyMode : VALUES) {
                if (autoBeautifyMode.ordinal() == modeIndex) {
                    return autoBeautifyMode;
                }
            }
            return AUTO_BEAUTIFY_OFF;
        }
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.AUTO_BEAUTIFY_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, AutoBeautifyMode[] defaultValues) {
        // Clearing first keeps a second configure call from leaving old entries behind.
        items.clear();
        // Null and empty both yield ON then OFF; otherwise the caller's modes are copied as given,
        // duplicates included.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(AutoBeautifyMode.AUTO_BEAUTIFY_ON);
            items.add(AutoBeautifyMode.AUTO_BEAUTIFY_OFF);
        } else {
            for (AutoBeautifyMode autoBeautifyMode : defaultValues) {
                items.add(autoBeautifyMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Casts the generic array to the enum array type; null passes through to the default
        // branch.
        configure(capabilityProvider, cameraDefaults, (AutoBeautifyMode[]) defaultValues);
    }

    public AutoBeautifyMode[] getAutoBeautifyModes() {
        AutoBeautifyMode[] beautifyModes = new AutoBeautifyMode[items.size()];
        items.toArray(beautifyModes);
        return beautifyModes;
    }

    @Override
    public Object[] getValues() {
        return  getAutoBeautifyModes();
    }
}
