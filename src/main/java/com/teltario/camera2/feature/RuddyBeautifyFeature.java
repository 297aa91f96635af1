/*
 * Offers eleven strength steps for the ruddy beautify setting and turns a step into a percentage.
 * RuddyLevel maps an ordinal back to its entry and multiplies that ordinal by a fixed step to
 * cover 0 to 100. configure fills the inherited items list with every level when no array is
 * given, and getOptions copies that list out as a RuddyLevel array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class RuddyBeautifyFeature extends FeatureSetting {

    public enum RuddyLevel {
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

        private static final RuddyLevel[] VALUES = RuddyLevel.values();

        /**
         * Does a linear search over the cached VALUES. Any ordinal outside 0..10, such as -1 or
         * 11, falls back to LEVEL_0 instead of throwing.
         */
        public static RuddyLevel fromOrdinal(int ordinal) {
            for (RuddyLevel item : RuddyLevel.VALUES) {
                if (item.ordinal() == ordinal) {
                    return item;
                }
            }
            return LEVEL_0;
        }

        /**
         * Spreads 100 over the gaps between levels using integer division: 11 entries give 10 gaps
         * and a step of 10. If the count does not divide 100, for example 7 entries, the step is
         * 100 / 6 = 16 and the top level reaches 96, not 100.
         */
        private static int getStepSize() {
            int size = RuddyLevel.values().length - 1;
            return (size > 0) ? (100 / size) : 0;
        }

        public int getPercent() {
            // For example, LEVEL_7 has ordinal 7 and gives 7 * 10 = 70, and LEVEL_10 gives 100.
            return (this.ordinal() * getStepSize());
        }
    }

    public RuddyBeautifyFeature(CapabilityProvider provider, CameraDefaults defaults, RuddyLevel[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.RUDDY_BEAUTIFY_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, RuddyLevel[] options) {
        items.clear();
        // Null or empty input lists LEVEL_0 through LEVEL_10 in ascending order. A supplied array
        // is copied as is.
        if (options == null || options.length == 0) {
            items.add(RuddyLevel.LEVEL_0);
            items.add(RuddyLevel.LEVEL_1);
            items.add(RuddyLevel.LEVEL_2);
            items.add(RuddyLevel.LEVEL_3);
            items.add(RuddyLevel.LEVEL_4);
            items.add(RuddyLevel.LEVEL_5);
            items.add(RuddyLevel.LEVEL_6);
            items.add(RuddyLevel.LEVEL_7);
            items.add(RuddyLevel.LEVEL_8);
            items.add(RuddyLevel.LEVEL_9);
            items.add(RuddyLevel.LEVEL_10);
        } else {
            for (RuddyLevel option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        configure(provider, defaults, (RuddyLevel[]) options);
    }

    public RuddyLevel[] getOptions() {
        RuddyLevel[] items = new RuddyLevel[super.items.size()];
        return (RuddyLevel[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
