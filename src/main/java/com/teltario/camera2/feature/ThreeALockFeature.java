/*
 * Describes the 3A lock feature, whose only value is THREE_A_LOCK_ON. configure offers that single
 * value when no selection is given and otherwise copies the selection, and getValues returns the
 * result as a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class ThreeALockFeature extends FeatureSetting<ThreeALockFeature.ThreeALockState> {

    public enum ThreeALockState {
        THREE_A_LOCK_ON;

        private static final ThreeALockState[] lockValues = ThreeALockState.values();
    }

    public ThreeALockFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, ThreeALockState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.THREE_A_LOCK_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, ThreeALockState[] selected) {
        this.items.clear();

        // With nothing selected the feature still lists its one state, so getValues is never empty
        // in that case; a selection is copied in order, with duplicates kept.
        if (selected == null || selected.length == 0) {
            this.items.add(ThreeALockState.THREE_A_LOCK_ON);
        } else {
            for (ThreeALockState state : selected) {
                this.items.add(state);
            }
        }
    }

    public ThreeALockState[] toArray() {
        ThreeALockState[] array = new ThreeALockState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public ThreeALockState[] getValues() {
        return this.toArray();
    }
}
