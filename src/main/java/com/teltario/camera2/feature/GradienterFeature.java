/*
 * Describes the gradienter setting as a list of GradienterMode values kept in the inherited items
 * list. configure fills that list in one of two ways: with ON then OFF when no modes are given, or
 * with the given modes in their order. getOptions and getValues then copy the list out as an
 * array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Provides APIs for getting/setting gradienter mode.
 */
public class GradienterFeature extends FeatureSetting {

    /** The modes of the gradienter feature */
    public enum GradienterMode {
        GRADIENTER_ON,
        GRADIENTER_OFF;

        private static final GradienterMode[] VALUES = values();
        /**
         * Looks a mode up by position. fromOrdinal(0) gives GRADIENTER_ON, while 1, or any
         * out-of-range value such as 7 or -1, gives GRADIENTER_OFF.
         */
        public static GradienterMode fromOrdinal(int ordinal) {
            for (GradienterMode item : VALUES) {
                if (item.ordinal() == ordinal)
                    return item;
            }
            return GRADIENTER_OFF;
        }
    }

    public GradienterFeature(CapabilityProvider capabilities, CameraDefaults defaults, GradienterMode[] modes) {
        super(capabilities, defaults, modes);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.GRADIENTER;
    }

    protected void configure(CapabilityProvider capabilities, CameraDefaults defaults, GradienterMode[] modes) {
        items.clear();

        // A null or empty array falls back to both modes. Duplicates in a given array are added as
        // they are, with no filtering.
        if (modes == null || modes.length == 0) {
            items.add(GradienterMode.GRADIENTER_ON);
            items.add(GradienterMode.GRADIENTER_OFF);
        } else {
            for (GradienterMode mode : modes) {
                items.add(mode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilities, CameraDefaults defaults, Object[] options) {
        configure(capabilities, defaults, (GradienterMode[]) options);
    }

    public GradienterMode[] getOptions() {
        GradienterMode[] result = new GradienterMode[items.size()];
        items.toArray(result);
        return result;
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
