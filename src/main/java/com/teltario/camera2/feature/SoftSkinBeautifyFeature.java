/*
 * Offers eleven soft-skin beautify levels, LEVEL_0 to LEVEL_10, as a feature setting and maps each
 * level to an angle. When no selection is passed, configure lists every level in ascending order;
 * otherwise it copies the caller's selection as given. getValues returns those items as a new
 * array, and fromOrdinal turns a stored index back into a level.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class SoftSkinBeautifyFeature extends FeatureSetting<SoftSkinBeautifyFeature.SoftSkinBeautifyLevel> {

    public enum SoftSkinBeautifyLevel {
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

        private static final SoftSkinBeautifyLevel[] levels = SoftSkinBeautifyLevel.values();

        /**
         * Linear search over the cached values; any ordinal outside 0..10, such as -1 or 11, falls
         * back to LEVEL_0 instead of throwing.
         */
        public static SoftSkinBeautifyLevel fromOrdinal(int ordinal) {
            for (SoftSkinBeautifyLevel level : levels) {
                if (level.ordinal() == ordinal) {
                    return level;
                }
            }

            return LEVEL_0;
        }

        /**
         * Spreads 120 evenly over the gaps between levels: with eleven constants size is 10, so
         * the step is 120 / 10 = 12; the size guard avoids division by zero if only one constant
         * remained.
         */
        private static int computeStep() {
            int size = SoftSkinBeautifyLevel.values().length - 1;
            return (size > 0) ? (120 / size) : 0;
        }

        /**
         * Angle grows linearly with the level: LEVEL_3 gives 3 * 12 = 36 and LEVEL_10 gives 120.
         */
        public int getAngle() {
            return this.ordinal() * computeStep();
        }
    }

    public SoftSkinBeautifyFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, SoftSkinBeautifyLevel[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SOFT_SKIN_BEAUTIFY_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, SoftSkinBeautifyLevel[] selected) {
        this.items.clear();

        // Null and empty both mean no restriction, so all levels are offered; a non-empty
        // selection is kept in its own order, with duplicates and any null entries.
        if (selected == null || selected.length == 0 ){
            this.items.add(SoftSkinBeautifyLevel.LEVEL_0);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_1);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_2);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_3);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_4);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_5);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_6);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_7);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_8);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_9);
            this.items.add(SoftSkinBeautifyLevel.LEVEL_10);
        } else {
            for (SoftSkinBeautifyLevel level : selected) {
                this.items.add(level);
            }
        }
    }

    public SoftSkinBeautifyLevel[] toArray() {
        // Presized array, so List.toArray fills it and returns it; each call yields a fresh array,
        // so callers can change it without touching items.
        SoftSkinBeautifyLevel[] array = new SoftSkinBeautifyLevel[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public SoftSkinBeautifyLevel[] getValues() {
        return this.toArray();
    }
}
