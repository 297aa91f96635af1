/*
 * Reports itself as FeatureType.SELFIE_COUNTDOWN_FEATURE and stores its choices in the inherited
 * items list. The Object[] form of configure casts to SelfieCountdownOption[] and forwards the
 * array. The typed form fills the list, and getOptions and getValues return that list as an array
 * with the enum as its element type.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Feature with a single on option. configure rebuilds the item list from the array passed in.
 */
public class SelfieCountdownFeature extends FeatureSetting {

    public enum SelfieCountdownOption {
        SELFIE_COUNTDOWN_ON;

        private static final SelfieCountdownOption[] VALUES = SelfieCountdownOption.values();
    }

    public SelfieCountdownFeature(CapabilityProvider provider, CameraDefaults defaults, SelfieCountdownOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SELFIE_COUNTDOWN_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, SelfieCountdownOption[] options) {
        items.clear();
        // A null or empty array gives a list holding only the ON entry. A supplied array is added
        // in order, repeats included.
        if (options == null || options.length == 0) {
            items.add(SelfieCountdownOption.SELFIE_COUNTDOWN_ON);
        } else {
            for (SelfieCountdownOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException for any runtime array type other than SelfieCountdownOption[].
        // A null array passes the cast.
        configure(provider, defaults, (SelfieCountdownOption[]) options);
    }

    public SelfieCountdownOption[] getOptions() {
        // toArray writes into this array, which is sized to the list, and returns it.
        SelfieCountdownOption[] items = new SelfieCountdownOption[super.items.size()];
        return (SelfieCountdownOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
