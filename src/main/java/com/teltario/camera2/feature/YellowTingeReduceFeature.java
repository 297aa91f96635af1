/*
 * Offers the yellow-tinge reduction on/off choice as a feature setting. configure lists ON then
 * OFF when nothing is selected and otherwise the caller's selection as given; getValues returns
 * the items as a new array, and fromOrdinal restores a state from its index.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class YellowTingeReduceFeature extends FeatureSetting<YellowTingeReduceFeature.YellowTingeReduceState> {

    public enum YellowTingeReduceState {
        YELLOW_TINGE_REDUCE_ON,
        YELLOW_TINGE_REDUCE_OFF;

        private static final YellowTingeReduceState[] options = YellowTingeReduceState.values();

        /**
         * Ordinal 0 is YELLOW_TINGE_REDUCE_ON and 1 is YELLOW_TINGE_REDUCE_OFF; anything else,
         * such as -1, returns YELLOW_TINGE_REDUCE_OFF rather than throwing.
         */
        public static YellowTingeReduceState fromOrdinal(int ordinal) {
            for (YellowTingeReduceState option : options) {
                if (option.ordinal() == ordinal) {
                    return option;
                }
            }

            return YELLOW_TINGE_REDUCE_OFF;
        }
    }

    public YellowTingeReduceFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, YellowTingeReduceState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.YELLOW_TINGE_REDUCE_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, YellowTingeReduceState[] selected) {
        this.items.clear();

        // Null and empty both mean all states, ON first; a non-empty selection replaces the
        // defaults entirely and keeps its own order.
        if (selected == null || selected.length == 0) {
            this.items.add(YellowTingeReduceState.YELLOW_TINGE_REDUCE_ON);
            this.items.add(YellowTingeReduceState.YELLOW_TINGE_REDUCE_OFF);
        } else {
            for (YellowTingeReduceState option : selected) {
                this.items.add(option);
            }
        }
    }

    public YellowTingeReduceState[] toArray() {
        // A fresh presized array on each call, so changes to it do not reach items.
        YellowTingeReduceState[] array = new YellowTingeReduceState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public YellowTingeReduceState[] getValues() {
        return this.toArray();
    }
}
