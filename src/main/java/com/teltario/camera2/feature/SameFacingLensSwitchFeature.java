/*
 * Reports itself as FeatureType.SAME_FACING_LENS_SWITCH_FEATURE and holds its choices in the
 * inherited items list. The Object[] form of configure narrows the array to SameFacingLensOption[]
 * and forwards it. The typed form substitutes the ON entry for a null or empty array, and
 * getOptions and getValues copy the list back out with the enum as the array type.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Feature with a single on option. configure rebuilds the item list from the array passed in.
 */
public class SameFacingLensSwitchFeature extends FeatureSetting {

    public enum SameFacingLensOption {
        SAME_FACING_LENS_SWITCH_ON;

        private static final SameFacingLensOption[] VALUES = SameFacingLensOption.values();
    }

    public SameFacingLensSwitchFeature(CapabilityProvider provider, CameraDefaults defaults, SameFacingLensOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SAME_FACING_LENS_SWITCH_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, SameFacingLensOption[] options) {
        items.clear();
        // With the fallback, this method never leaves the list empty. A supplied array is added as
        // is, so repeated entries stay.
        if (options == null || options.length == 0) {
            items.add(SameFacingLensOption.SAME_FACING_LENS_SWITCH_ON);
        } else {
            for (SameFacingLensOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException for an array of any other runtime type. A null array reaches
        // the default path.
        configure(provider, defaults, (SameFacingLensOption[]) options);
    }

    public SameFacingLensOption[] getOptions() {
        // toArray fills this array, which is sized to the list, and returns it.
        SameFacingLensOption[] items = new SameFacingLensOption[super.items.size()];
        return (SameFacingLensOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
