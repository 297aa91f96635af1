/*
 * Offers manual focus as an AUTO entry plus 21 evenly spaced levels, and converts a level into a
 * focus distance. configure copies the caller's values, or adds every constant in enum order when
 * none are given. getFocusDistance splits the provider's minimum focus distance into equal steps
 * and scales by the level's position.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class FocusDistanceFeature extends FeatureSetting<FocusDistanceFeature.FocusDistance> {

    public FocusDistanceFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, FocusDistance[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.FOCUS_DISTANCE_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, FocusDistance[] values) {
        if(values != null && values.length != 0) {
            for (FocusDistance item : values) {
                items.add(item);
            }
        } else {
            for (FocusDistance item : FocusDistance.values()) {
                items.add(item);
            }
        }
    }

    public FocusDistance[] getSupportedValues() {
        FocusDistance[] valueArray = new FocusDistance[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public FocusDistance[] getValues() {
        return getSupportedValues();
    }

    // Spreads the levels evenly up to the minimum focus distance
    public static float getFocusDistance(CapabilityProvider capabilityProvider, FocusDistance focusDistance) {
        // The 22 constants minus 2 give 20 steps. With a minimum focus distance of 10, each step
        // is 10 / 20 = 0.5.
        float estimateFocusDistance = capabilityProvider.getMinFocusDistance() / (FocusDistance.values().length - 2);
        // Subtracting 1 from the ordinal makes LEVEL_0 give 0 and LEVEL_20 give 20 steps, which is
        // the full minimum focus distance. With 10 as the minimum, LEVEL_4 (ordinal 5) gives 4 *
        // 0.5 = 2.0.
        return (focusDistance.ordinal() - 1) * estimateFocusDistance;
    }

    public enum FocusDistance
    {
        AUTO,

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
        LEVEL_10,
        LEVEL_11,
        LEVEL_12,
        LEVEL_13,
        LEVEL_14,
        LEVEL_15,
        LEVEL_16,
        LEVEL_17,
        LEVEL_18,
        LEVEL_19,
        LEVEL_20;

        private final static FocusDistance VALUES[] = values();

        /**
         * Looks up by ordinal; out-of-range indexes fall back to AUTO.
         */
        public static FocusDistance fromIndex(int index)
        {
            for (FocusDistance level : VALUES)
            {
                if (level.ordinal() == index) return level;
            }
            return AUTO;
        }
    }
}
