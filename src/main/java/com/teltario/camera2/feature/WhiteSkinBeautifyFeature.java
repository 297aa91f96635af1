/*
 * Offers eleven white-skin beautify levels, LEVEL_0 to LEVEL_10, as a feature setting and maps
 * each level to an angle. Without a selection configure lists every level in ascending order;
 * otherwise it copies the caller's selection as given. getValues returns those items as a new
 * array, and fromOrdinal turns a stored index back into a level.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class WhiteSkinBeautifyFeature extends FeatureSetting<WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel> {

    public enum WhiteSkinBeautifyLevel {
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

        private static final WhiteSkinBeautifyLevel[] levels = WhiteSkinBeautifyLevel.values();

        /**
         * Linear search over the cached values; an ordinal outside 0..10, such as 12, falls back
         * to LEVEL_0.
         */
        public static WhiteSkinBeautifyLevel fromOrdinal(int ordinal) {
            for (WhiteSkinBeautifyLevel level : levels) {
                if (level.ordinal() == ordinal) {
                    return level;
                }
            }

            return LEVEL_0;
        }

        /**
         * Integer division over the ten gaps between levels: 126 / 10 gives 12 and drops the
         * remainder of 6; the size guard avoids division by zero if only one constant remained.
         */
        private static int computeStep() {
            int size = WhiteSkinBeautifyLevel.values().length - 1;
            return (size > 0) ? (126 / size) : 0;
        }

        /**
         * LEVEL_5 gives 5 * 12 = 60 and LEVEL_10 gives 120, so the top level reaches 120 rather
         * than 126.
         */
        public int getAngle() {
            return this.ordinal() * computeStep();
        }
    }

    public WhiteSkinBeautifyFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, WhiteSkinBeautifyLevel[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.WHITE_SKIN_BEAUTIFY_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, WhiteSkinBeautifyLevel[] selected) {
        this.items.clear();

        // A null or empty selection offers all levels, lowest first; a non-empty selection is kept
        // in its own order, duplicates included.
        if (selected == null || selected.length == 0 ) {
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_0);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_1);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_2);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_3);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_4);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_5);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_6);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_7);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_8);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_9);
            this.items.add(WhiteSkinBeautifyLevel.LEVEL_10);
        } else {
            for (WhiteSkinBeautifyLevel level : selected) {
                this.items.add(level);
            }
        }
    }

    public WhiteSkinBeautifyLevel[] toArray() {
        // Presized, so List.toArray fills and returns this fresh array, detached from items.
        WhiteSkinBeautifyLevel[] array = new WhiteSkinBeautifyLevel[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public WhiteSkinBeautifyLevel[] getValues() {
        return this.toArray();
    }
}
