/*
 * Reports itself as FeatureType.RESET_TO_DEFAULT_FEATURE and keeps its choices in the inherited
 * items list. The Object[] form of configure casts its argument and forwards it to the typed form,
 * which falls back to both enum entries when given nothing. getOptions and getValues then copy the
 * list out as a ResetToDefaultOption array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Confirmation feature with an OK and a Cancel option. configure rebuilds the item list from the
 * array passed in.
 */
public class ResetToDefaultFeature extends FeatureSetting {

    public enum ResetToDefaultOption {
        RESET_TO_DEFAULT_OK,
        RESET_TO_DEFAULT_CANCEL;

        private static final ResetToDefaultOption[] VALUES = ResetToDefaultOption.values();
    }

    public ResetToDefaultFeature(CapabilityProvider provider, CameraDefaults defaults, ResetToDefaultOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.RESET_TO_DEFAULT_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, ResetToDefaultOption[] options) {
        items.clear();
        // Null or empty input yields OK followed by Cancel. A supplied array is copied in its own
        // order, duplicates included.
        if (options == null || options.length == 0) {
            items.add(ResetToDefaultOption.RESET_TO_DEFAULT_OK);
            items.add(ResetToDefaultOption.RESET_TO_DEFAULT_CANCEL);
        } else {
            for (ResetToDefaultOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException if the runtime array type is not ResetToDefaultOption[]. A
        // null array passes the cast.
        configure(provider, defaults, (ResetToDefaultOption[]) options);
    }

    public ResetToDefaultOption[] getOptions() {
        // toArray writes into this array, which is sized to the list, and returns that same array.
        ResetToDefaultOption[] items = new ResetToDefaultOption[super.items.size()];
        return (ResetToDefaultOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
