/*
 * Reports itself as FeatureType.SLOW_MOTION_FEATURE and stores its choices in the inherited items
 * list. The Object[] form of configure casts to SlowMotionOption[] and forwards the array. The
 * typed form fills the list, and getOptions and getValues return it as a SlowMotionOption array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Feature with a single on option. configure rebuilds the item list from the array passed in.
 */
public class SlowMotionFeature extends FeatureSetting {

    public enum SlowMotionOption {
        SLOW_MOTION_ON;

        private static final SlowMotionOption[] VALUES = SlowMotionOption.values();
    }

    public SlowMotionFeature(CapabilityProvider provider, CameraDefaults defaults, SlowMotionOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SLOW_MOTION_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, SlowMotionOption[] options) {
        items.clear();
        // A null or empty array gives a list holding only the ON entry. A supplied array is added
        // in order, repeats included.
        if (options == null || options.length == 0) {
            items.add(SlowMotionOption.SLOW_MOTION_ON);
        } else {
            for (SlowMotionOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException unless the array's runtime type is SlowMotionOption[]. A null
        // array passes the cast.
        configure(provider, defaults, (SlowMotionOption[]) options);
    }

    public SlowMotionOption[] getOptions() {
        // toArray writes into this array, which is sized to the list, and returns that same array.
        SlowMotionOption[] items = new SlowMotionOption[super.items.size()];
        return (SlowMotionOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
