/*
 * Offers eleven beautify levels and maps each one to a strength between 0 and 80. configure fills
 * the list with all levels in order, unless the caller passes its own values; those are added as
 * given, with no check against the camera. getLevelValue turns a level's position into its
 * strength through getStepSize.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class EyeBeautifyFeature extends FeatureSetting<EyeBeautifyFeature.EyeBeautifyLevel> {

    public EyeBeautifyFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, EyeBeautifyLevel[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.EYE_BEAUTIFY_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, EyeBeautifyLevel[] values) {

        // Clearing first means a repeated configure replaces the list instead of extending it.
        items.clear();
        if (values == null || values.length == 0) {
            items.add(EyeBeautifyLevel.LEVEL_0);
            items.add(EyeBeautifyLevel.LEVEL_1);
            items.add(EyeBeautifyLevel.LEVEL_2);
            items.add(EyeBeautifyLevel.LEVEL_3);
            items.add(EyeBeautifyLevel.LEVEL_4);
            items.add(EyeBeautifyLevel.LEVEL_5);
            items.add(EyeBeautifyLevel.LEVEL_6);
            items.add(EyeBeautifyLevel.LEVEL_7);
            items.add(EyeBeautifyLevel.LEVEL_8);
            items.add(EyeBeautifyLevel.LEVEL_9);
            items.add(EyeBeautifyLevel.LEVEL_10);
        } else {
            for (EyeBeautifyLevel level : values) {
                items.add(level);
            }
        }
    }

    public EyeBeautifyLevel[] getSupportedValues() {
        EyeBeautifyLevel[] valueArray = new EyeBeautifyLevel[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public EyeBeautifyLevel[] getValues() {
        return getSupportedValues();
    }

    public enum EyeBeautifyLevel {

        LEVEL_0,
        LEVEL_1,
        LEVEL_2,
        LEVEL_3,
        LEVEL_4,
        LEVEL_5,
        LEVEL_6,
        LEVEL_7,
        LEVEL_8,
        LEVEL_9,
        LEVEL_10;

        private final static EyeBeautifyLevel VALUES[] = values();

        /**
         * The index is the ordinal; out-of-range indexes fall back to LEVEL_0.
         */
        public static EyeBeautifyLevel fromIndex(int index) {
            for (EyeBeautifyLevel level : VALUES) {
                if (level.ordinal() == index) {
                    return level;
                }
            }
            return LEVEL_0;
        }

        // Spreads the levels evenly over 0..80
        private static int getStepSize()
        {
            int length = EyeBeautifyLevel.values().length;
            // With 11 levels this is 80 / 10 = 8. The guard returns 0 when there is only one
            // level, which avoids dividing by zero.
            return ( length - 1 > 0 ? 80 / (length - 1) : 0 );
        }

        public int getLevelValue() {
            // Example: LEVEL_3 gives 3 * 8 = 24, and LEVEL_10 gives 10 * 8 = 80.
            return this.ordinal() * getStepSize();
        }

    }
}
