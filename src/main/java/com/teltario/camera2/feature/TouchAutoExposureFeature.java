/*
 * Offers the touch auto-exposure on/off choice as a feature setting. configure lists ON then OFF
 * when nothing is selected and otherwise the caller's selection as given; getValues returns the
 * items as a new array, and fromOrdinal restores a state from its index.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class TouchAutoExposureFeature extends FeatureSetting<TouchAutoExposureFeature.TouchAutoExposureState> {

    public enum TouchAutoExposureState {
        TOUCH_AUTO_EXPOSURE_ON,
        TOUCH_AUTO_EXPOSURE_OFF;

        private static final TouchAutoExposureState[] options = TouchAutoExposureState.values();

        /**
         * Ordinal 0 is TOUCH_AUTO_EXPOSURE_ON and 1 is TOUCH_AUTO_EXPOSURE_OFF; anything else,
         * such as 5, returns TOUCH_AUTO_EXPOSURE_OFF rather than throwing.
         */
        public static TouchAutoExposureState fromOrdinal(int ordinal) {
            for (TouchAutoExposureState option : options) {
                if (option.ordinal() == ordinal) {
                    return option;
                }
            }

            return TOUCH_AUTO_EXPOSURE_OFF;
        }
    }

    public TouchAutoExposureFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, TouchAutoExposureState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.TOUCH_AUTO_EXPOSURE_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, TouchAutoExposureState[] selected) {
        this.items.clear();

        // Null and empty both mean all states, ON first; a non-empty selection replaces the
        // defaults entirely and keeps its own order.
        if (selected == null || selected.length == 0) {
            this.items.add(TouchAutoExposureState.TOUCH_AUTO_EXPOSURE_ON);
            this.items.add(TouchAutoExposureState.TOUCH_AUTO_EXPOSURE_OFF);
        } else {
            for (TouchAutoExposureState option : selected) {
                this.items.add(option);
            }
        }
    }

    public TouchAutoExposureState[] toArray() {
        // A fresh presized array on each call, so changes to it do not reach items.
        TouchAutoExposureState[] array = new TouchAutoExposureState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public TouchAutoExposureState[] getValues() {
        return this.toArray();
    }
}
