/*
 * Offers eleven strength steps for the slender beautify setting and turns a step into a percentage
 * capped at 50. SlenderLevel maps an ordinal back to its entry and multiplies that ordinal by a
 * fixed step. configure fills the inherited items list with every level when no array is given,
 * and getOptions copies that list out as a SlenderLevel array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class SlenderBeautifyFeature extends FeatureSetting {

    public enum SlenderLevel {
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

        private static final SlenderLevel[] VALUES = SlenderLevel.values();

        /**
         * Does a linear search over the cached VALUES. Any ordinal outside 0..10 returns LEVEL_0
         * instead of throwing.
         */
        public static SlenderLevel fromOrdinal(int ordinal) {
            for (SlenderLevel item : SlenderLevel.VALUES) {
                if (item.ordinal() == ordinal) {
                    return item;
                }
            }
            return LEVEL_0;
        }

        /**
         * Spreads 50 over the gaps between levels using integer division: 11 entries give 10 gaps
         * and a step of 5. If the count does not divide 50, for example 8 entries, the step is 50
         * / 7 = 7 and the top level reaches 49.
         */
        private static int getStepSize() {
            int size = SlenderLevel.values().length - 1;
            return (size > 0) ? (50 / size) : 0;
        }

        public int getPercent() {
            // For example, LEVEL_7 gives 7 * 5 = 35, and LEVEL_10 gives 50, half the range of the
            // ruddy levels.
            return (this.ordinal() * getStepSize());
        }
    }

    public SlenderBeautifyFeature(CapabilityProvider provider, CameraDefaults defaults, SlenderLevel[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SLENDER_BEAUTIFY_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, SlenderLevel[] options) {
        items.clear();
        // Null or empty input lists LEVEL_0 through LEVEL_10 in ascending order. A supplied array
        // is copied as is.
        if (options == null || options.length == 0) {
            items.add(SlenderLevel.LEVEL_0);
            items.add(SlenderLevel.LEVEL_1);
            items.add(SlenderLevel.LEVEL_2);
            items.add(SlenderLevel.LEVEL_3);
            items.add(SlenderLevel.LEVEL_4);
            items.add(SlenderLevel.LEVEL_5);
            items.add(SlenderLevel.LEVEL_6);
            items.add(SlenderLevel.LEVEL_7);
            items.add(SlenderLevel.LEVEL_8);
            items.add(SlenderLevel.LEVEL_9);
            items.add(SlenderLevel.LEVEL_10);
        } else {
            for (SlenderLevel option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException unless the array's runtime type is SlenderLevel[]. A null
        // array gets the full default list.
        configure(provider, defaults, (SlenderLevel[]) options);
    }

    public SlenderLevel[] getOptions() {
        SlenderLevel[] items = new SlenderLevel[super.items.size()];
        return (SlenderLevel[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
