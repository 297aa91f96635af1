/*
 * Offers the timestamp on/off choice as a feature setting. configure lists ON then OFF when
 * nothing is selected and otherwise copies the selection as given; getValues returns the items as
 * a new array, and fromOrdinal restores a state from its index.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class TimestampFeature extends FeatureSetting<TimestampFeature.TimestampState> {

    public enum TimestampState {
        TIMESTAMP_ON,
        TIMESTAMP_OFF;

        private static final TimestampState[] options = TimestampState.values();

        /**
         * Ordinal 0 is TIMESTAMP_ON and 1 is TIMESTAMP_OFF; any other value, such as -1 or 2,
         * falls back to TIMESTAMP_OFF.
         */
        public static TimestampState fromOrdinal(int ordinal) {
            for (TimestampState option : options) {
                if (option.ordinal() == ordinal) {
                    return option;
                }
            }
            return TIMESTAMP_OFF;
        }
    }

    public TimestampFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, TimestampState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.TIMESTAMP_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, TimestampState[] selected) {
        this.items.clear();

        // Null and empty are treated alike and give both states, ON first; a non-empty selection
        // is kept in order, duplicates included.
        if (selected == null || selected.length == 0) {
            this.items.add(TimestampState.TIMESTAMP_ON);
            this.items.add(TimestampState.TIMESTAMP_OFF);
        } else {
            for (TimestampState option : selected) {
                this.items.add(option);
            }
        }
    }

    public TimestampState[] toArray() {
        TimestampState[] array = new TimestampState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public TimestampState[] getValues() {
        return this.toArray();
    }
}
