/*
 * Describes the touch auto-focus feature, whose only value is TAF_ON; configure offers that value
 * when no selection is passed and otherwise copies the selection, and getValues returns the items
 * as a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class TouchAutoFocusFeature extends FeatureSetting<TouchAutoFocusFeature.TouchAutoFocusState> {

    public enum TouchAutoFocusState {
        TAF_ON;

        private static final TouchAutoFocusState[] options = TouchAutoFocusState.values();
    }

    public TouchAutoFocusFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, TouchAutoFocusState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.TOUCH_AUTO_FOCUS_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, TouchAutoFocusState[] selected) {
        this.items.clear();

        // The default list always holds exactly one state; a non-empty selection is copied in
        // order, duplicates kept, in place of that default.
        if (selected == null || selected.length == 0) {
            this.items.add(TouchAutoFocusState.TAF_ON);
        } else {
            for (TouchAutoFocusState option : selected) {
                this.items.add(option);
            }
        }
    }

    public TouchAutoFocusState[] toArray() {
        // Presized, so List.toArray fills and returns this new array.
        TouchAutoFocusState[] array = new TouchAutoFocusState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public TouchAutoFocusState[] getValues() {
        return this.toArray();
    }
}
