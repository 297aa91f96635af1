/*
 * Offers the watermark on/off choice as a feature setting. configure lists ON then OFF when
 * nothing is selected and otherwise copies the selection as given; getValues returns the items as
 * a new array, and fromOrdinal restores a state from its index.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class WatermarkFeature extends FeatureSetting<WatermarkFeature.WatermarkState> {

    public enum WatermarkState {
        WATERMARK_ON,
        WATERMARK_OFF;

        private static final WatermarkState[] options = WatermarkState.values();

        /**
         * Ordinal 0 is WATERMARK_ON and 1 is WATERMARK_OFF; any other value, such as 3, falls back
         * to WATERMARK_OFF.
         */
        public static WatermarkState fromOrdinal(int ordinal) {
            for (WatermarkState option : options) {
                if (option.ordinal() == ordinal) {
                    return option;
                }
            }
            return WATERMARK_OFF;
        }
    }

    public WatermarkFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, WatermarkState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.WATERMARK_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, WatermarkState[] selected) {
        this.items.clear();

        // Null and empty are treated alike and give both states, ON first; a non-empty selection
        // is kept in order, duplicates included.
        if (selected == null || selected.length == 0) {
            this.items.add(WatermarkState.WATERMARK_ON);
            this.items.add(WatermarkState.WATERMARK_OFF);
        } else {
            for (WatermarkState option : selected) {
                this.items.add(option);
            }
        }
    }

    public WatermarkState[] toArray() {
        WatermarkState[] array = new WatermarkState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public WatermarkState[] getValues() {
        return this.toArray();
    }
}
