/*
 * Holds the bokeh on/off choices this setting offers, kept in the inherited items list by
 * configure and returned as a fresh array by getBokehModes and getValues.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class BokehFeature extends FeatureSetting {
    public BokehFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, BokehMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum BokehMode {
        BOKEH_ON,
        BOKEH_OFF,
        ;

        private static final BokehMode[] VALUES = values();

        /**
         * Ordinal lookup: 0 gives BOKEH_ON, 1 gives BOKEH_OFF, and any other index falls back to
         * BOKEH_ON.
         */
        public static BokehMode fromIndex(int modeIndex) {
            for (BokehMode bokehMode : VALUES) {
                if (bokehMode.ordinal() == modeIndex) {
                    return bokehMode;
                }
            }
            return BOKEH_ON;
        }
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.BOKEH_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, BokehMode[] defaultValues) {
        // Cleared so that reconfiguring replaces rather than extends the list.
        items.clear();
        // Null or empty defaults offer BOKEH_ON then BOKEH_OFF; given defaults are copied
        // unfiltered, in order.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(BokehMode.BOKEH_ON);
            items.add(BokehMode.BOKEH_OFF);
        } else {
            for (BokehMode bokehMode : defaultValues) {
                items.add(bokehMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Casts and delegates; a mismatched array type throws ClassCastException.
        configure(capabilityProvider, cameraDefaults, (BokehMode[]) defaultValues);
    }

    public BokehMode[] getBokehModes() {
        BokehMode[] bokehModes = new BokehMode[items.size()];
        items.toArray(bokehModes);
        return bokehModes;
    }

    @Override
    public Object[] getValues() {
        return  getBokehModes();
    }
}
