/*
 * Holds the on and off choices of the save-as-flipped setting in the inherited items list and maps
 * stored ordinals back to them. The Object[] form of configure casts to SaveAsFlippedOption[] and
 * forwards the array. The typed form lists ON then OFF when given nothing, and getOptions and
 * getValues return the list as a typed array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class SaveAsFlippedFeature extends FeatureSetting {

    public enum SaveAsFlippedOption {
        SAVE_AS_FLIPPED_ON,
        SAVE_AS_FLIPPED_OFF;

        private static final SaveAsFlippedOption[] VALUES = SaveAsFlippedOption.values();

        /**
         * Ordinal 0 gives ON and 1 gives OFF. Any other value falls back to OFF rather than
         * throwing.
         */
        public static SaveAsFlippedOption fromOrdinal(int ordinal) {
            for (SaveAsFlippedOption item : SaveAsFlippedOption.VALUES) {
                if (item.ordinal() == ordinal) {
                    return item;
                }
            }
            return SAVE_AS_FLIPPED_OFF;
        }
    }

    public SaveAsFlippedFeature(CapabilityProvider provider, CameraDefaults defaults, SaveAsFlippedOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SAVE_AS_FLIPPED_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, SaveAsFlippedOption[] options) {
        items.clear();
        // In the default list, ON is at index 0 and OFF at index 1, the same as their ordinals. A
        // supplied array can put them in a different order, and then list positions no longer
        // equal ordinals.
        if (options == null || options.length == 0) {
            items.add(SaveAsFlippedOption.SAVE_AS_FLIPPED_ON);
            items.add(SaveAsFlippedOption.SAVE_AS_FLIPPED_OFF);
        } else {
            for (SaveAsFlippedOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException unless the array's runtime type is SaveAsFlippedOption[]. A
        // null array passes the cast.
        configure(provider, defaults, (SaveAsFlippedOption[]) options);
    }

    public SaveAsFlippedOption[] getOptions() {
        SaveAsFlippedOption[] items = new SaveAsFlippedOption[super.items.size()];
        return (SaveAsFlippedOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
