/*
 * Offers eleven strength steps for the selfie beauty setting as SelfieLevel entries, with a lookup
 * from a stored ordinal back to an entry. Unlike the ruddy and slender levels, this enum has no
 * percentage conversion. configure fills the inherited items list, using every level in ascending
 * order when no array is given, and getOptions copies the list out as a SelfieLevel array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class SelfieBeautyFeature extends FeatureSetting {

    public enum SelfieLevel {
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

        private static final SelfieLevel[] VALUES = SelfieLevel.values();

        /**
         * Searches the cached VALUES, which avoids building the new array that values() returns on
         * each call. Ordinals outside 0..10 return LEVEL_0.
         */
        public static SelfieLevel fromOrdinal(int ordinal) {
            for (SelfieLevel item : SelfieLevel.VALUES) {
                if (item.ordinal() == ordinal) {
                    return item;
                }
            }
            return LEVEL_0;
        }
    }

    public SelfieBeautyFeature(CapabilityProvider provider, CameraDefaults defaults, SelfieLevel[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SELFIE_BEAUTY_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, SelfieLevel[] options) {
        items.clear();
        // Null or empty input lists all eleven levels, starting with LEVEL_0. A supplied array is
        // copied in its own order.
        if (options == null || options.length == 0) {
            items.add(SelfieLevel.LEVEL_0);
            items.add(SelfieLevel.LEVEL_1);
            items.add(SelfieLevel.LEVEL_2);
            items.add(SelfieLevel.LEVEL_3);
            items.add(SelfieLevel.LEVEL_4);
            items.add(SelfieLevel.LEVEL_5);
            items.add(SelfieLevel.LEVEL_6);
            items.add(SelfieLevel.LEVEL_7);
            items.add(SelfieLevel.LEVEL_8);
            items.add(SelfieLevel.LEVEL_9);
            items.add(SelfieLevel.LEVEL_10);
        } else {
            for (SelfieLevel option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException unless the array's runtime type is SelfieLevel[]. A null array
        // gets the full default list.
        configure(provider, defaults, (SelfieLevel[]) options);
    }

    public SelfieLevel[] getOptions() {
        SelfieLevel[] items = new SelfieLevel[super.items.size()];
        // toArray fills this array, which is sized to the list, and returns it.
        return (SelfieLevel[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
