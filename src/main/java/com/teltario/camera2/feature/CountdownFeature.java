/*
 * Holds the countdown durations this setting offers. The typed configure fills the inherited items
 * list, the Object[] overload casts and delegates to it, and getCountdownModes and getValues
 * return the list copied into a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class CountdownFeature extends FeatureSetting {
    public CountdownFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, CountdownMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum CountdownMode {
        COUNTDOWN_OFF(0),
        COUNTDOWN_2S(2),
        COUNTDOWN_5S(5),
        COUNTDOWN_10S(10),
        ;

        private static final CountdownMode[] VALUES = values();
        /**
         * Duration in seconds set per constant, from 0 for COUNTDOWN_OFF up to 10.
         */
        private final int seconds;

        CountdownMode(int seconds) {
            this.seconds = seconds;
        }

        /**
         * Looks up by ordinal, not by seconds: fromIndex(2) gives COUNTDOWN_5S, not a 2-second
         * mode, and any index outside 0 to 3 gives COUNTDOWN_OFF.
         */
        public static CountdownMode fromIndex(int modeIndex) {
            for (CountdownMode countdownMode : VALUES) {
                if (countdownMode.ordinal() == modeIndex) {
                    return countdownMode;
                }
            }
            return COUNTDOWN_OFF;
        }
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.COUNTDOWN_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, CountdownMode[] defaultValues) {
        // Cleared first so reconfiguring does not accumulate entries.
        items.clear();
        // The default list runs from OFF through 10 seconds in ordinal order; supplied defaults
        // are kept as given.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(CountdownMode.COUNTDOWN_OFF);
            items.add(CountdownMode.COUNTDOWN_2S);
            items.add(CountdownMode.COUNTDOWN_5S);
            items.add(CountdownMode.COUNTDOWN_10S);
        } else {
            for (CountdownMode countdownMode : defaultValues) {
                items.add(countdownMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Null passes the cast and takes the default branch.
        configure(capabilityProvider, cameraDefaults, (CountdownMode[]) defaultValues);
    }

    public CountdownMode[] getCountdownModes() {
        CountdownMode[] countdownModes = new CountdownMode[items.size()];
        items.toArray(countdownModes);
        return countdownModes;
    }

    @Override
    public Object[] getValues() {
        return  getCountdownModes();
    }
}
