/*
 * Describes the HDR setting as HdrMode values in the inherited items list, filled by configure and
 * copied out by getOptions and getValues. The default list holds only HDR_ON and HDR_OFF, so
 * HDR_AUTO and HDR_DISABLED appear only when passed in explicitly.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Provides APIs for getting/setting HDR mode.
 */
public class HdrFeature extends FeatureSetting {

    /** The modes of the HDR feature */
    public enum HdrMode {
        HDR_AUTO,
        HDR_ON,
        HDR_OFF,
        HDR_DISABLED;

        private static final HdrMode[] VALUES = values();

        /**
         * fromOrdinal(3) gives HDR_DISABLED, while any unmatched ordinal, such as 4 or -1, falls
         * back to HDR_OFF rather than HDR_AUTO.
         */
        public static HdrMode fromOrdinal(int ordinal) {
            for (HdrMode item : VALUES) {
                if (item.ordinal() == ordinal)
                    return item;
            }
            return HDR_OFF;
        }

    }

    public HdrFeature(CapabilityProvider capabilities, CameraDefaults defaults, HdrMode[] modes) {
        super(capabilities, defaults, modes);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.HDR_FEATURE;
    }

    protected void configure(CapabilityProvider capabilities, CameraDefaults defaults, HdrMode[] modes) {
        items.clear();

        if (modes == null || modes.length == 0) {
            items.add(HdrMode.HDR_ON);
            items.add(HdrMode.HDR_OFF);
        } else {
            for (HdrMode mode : modes) {
                items.add(mode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilities, CameraDefaults defaults, Object[] options) {
        // The cast throws ClassCastException unless the array object is really an HdrMode[]. A
        // plain Object[] that happens to hold HdrMode values still fails.
        configure(capabilities, defaults, (HdrMode[]) options);
    }

    public HdrMode[] getOptions() {
        HdrMode[] result = new HdrMode[items.size()];
        items.toArray(result);
        return result;
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
