/*
 * Describes the toggle-bokeh feature, whose only value is TOGGLE_BOKEH_ON; configure offers that
 * value when nothing is selected and otherwise copies the selection, and getValues returns the
 * items as a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class ToggleBokehFeature extends FeatureSetting<ToggleBokehFeature.ToggleBokehState> {

    public enum ToggleBokehState {
        TOGGLE_BOKEH_ON;

        private static final ToggleBokehState[] options = ToggleBokehState.values();
    }

    public ToggleBokehFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, ToggleBokehState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.TOGGLE_BOKEH_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, ToggleBokehState[] selected) {
        this.items.clear();

        // An absent or empty selection still yields one item, so the default list is never empty;
        // a given selection is kept in order with duplicates.
        if (selected == null || selected.length == 0) {
            this.items.add(ToggleBokehState.TOGGLE_BOKEH_ON);
        } else {
            for (ToggleBokehState option : selected) {
                this.items.add(option);
            }
        }
    }

    public ToggleBokehState[] toArray() {
        // Presized, so List.toArray fills and returns this fresh array on each call.
        ToggleBokehState[] array = new ToggleBokehState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public ToggleBokehState[] getValues() {
        return this.toArray();
    }
}
