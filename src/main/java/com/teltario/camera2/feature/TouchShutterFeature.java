/*
 * Offers the touch shutter on/off choice as a feature setting. configure lists ON then OFF when
 * nothing is selected and otherwise copies the selection as given; getValues returns the items as
 * a new array, and fromOrdinal restores a state from its index.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class TouchShutterFeature extends FeatureSetting<TouchShutterFeature.TouchShutterState> {

    public enum TouchShutterState {
        TOUCH_SHUTTER_ON,
        TOUCH_SHUTTER_OFF;

        private static final TouchShutterState[] options = TouchShutterState.values();

        /**
         * Ordinal 0 maps to TOUCH_SHUTTER_ON and 1 to TOUCH_SHUTTER_OFF; any other value, for
         * example -1, returns TOUCH_SHUTTER_OFF.
         */
        public static TouchShutterState fromOrdinal(int ordinal) {
            for (TouchShutterState option : options) {
                if (option.ordinal() == ordinal) {
                    return option;
                }
            }

            return TOUCH_SHUTTER_OFF;
        }
    }

    public TouchShutterFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, TouchShutterState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.TOUCH_SHUTTER_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, TouchShutterState[] selected) {
        this.items.clear();

        // A null or empty selection offers both states, ON first; a given selection is used as is,
        // duplicates included.
        if (selected == null || selected.length == 0) {
            this.items.add(TouchShutterState.TOUCH_SHUTTER_ON);
            this.items.add(TouchShutterState.TOUCH_SHUTTER_OFF);
        } else {
            for (TouchShutterState option : selected) {
                this.items.add(option);
            }
        }
    }

    public TouchShutterState[] toArray() {
        // A new presized array on each call, so callers cannot alter items through it.
        TouchShutterState[] array = new TouchShutterState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public TouchShutterState[] getValues() {
        return this.toArray();
    }
}
