/*
 * Decides which autofocus modes to offer, based on the AF modes the camera reports. configure gets
 * that list from the provider and stops with nothing added if it is missing or empty. Otherwise it
 * sorts the list and uses binary search to test for the camera2 AF constants each mode needs.
 * Without caller values, only AF_MODE_OFF can be offered, and only when the camera lists AF off.
 */
package com.teltario.camera2.feature;

import android.hardware.camera2.CameraMetadata;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;
import java.util.Collections;
import java.util.List;

public class FocusModeFeature extends FeatureSetting<FocusModeFeature.FocusMode> {

    public FocusModeFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, FocusMode[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.FOCUS_MODE_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, FocusMode[] values) {
        items.clear();
        List<Integer> modeList = capabilityProvider.getAfModes();
        // A null or empty list leaves items empty after the clear, even when caller values were
        // given.
        if (modeList == null || modeList.size() == 0) {
            return;
        }
        if (values == null || values.length == 0) {
            // binarySearch needs a sorted list, and Collections.sort reorders the returned list in
            // place.
            Collections.sort(modeList);
            if (Collections.binarySearch(modeList, CameraMetadata.CONTROL_AF_MODE_OFF) >= 0) {
                items.add(FocusMode.AF_MODE_OFF);
            }

        } else {
            Collections.sort(modeList);
            for (FocusMode mode : values) {
                // Starts as true, so a mode is kept unless the AF constant it needs is absent.
                boolean supported = true;
                // CONTINUOUS and SMART need continuous picture or continuous video AF, and
                // INFINITY and OFF need AF off.
                switch (mode) {
                    case AF_MODE_CONTINUOUS:
                    case AF_MODE_SMART:
                        if ((Collections.binarySearch(modeList, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) < 0) &&
                            (Collections.binarySearch(modeList, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) < 0)) {
                            supported = false;
                        }
                        break;
                    case AF_MODE_INFINITY:
                    case AF_MODE_OFF:
                        if (Collections.binarySearch(modeList, CameraMetadata.CONTROL_AF_MODE_OFF) < 0) {
                            supported = false;
                        }
                        break;
                }
                if (supported) {
                    items.add(mode);
                }
            }
        }
    }

    public FocusMode[] getSupportedValues() {
        FocusMode[] valueArray = new FocusMode[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public FocusMode[] getValues() {
        return getSupportedValues();
    }

    public enum FocusMode {
        AF_MODE_OFF,
        AF_MODE_SMART,
        AF_MODE_CONTINUOUS,
        AF_MODE_INFINITY;

        private final static FocusMode VALUES[] = values();

        public static FocusMode fromIndex(int index) {
            // Looks up by ordinal; out-of-range indexes fall back to AF_MODE_OFF.
            for (FocusMode level : VALUES) {
                if (level.ordinal() == index) {
                    return level;
                }
            }
            return AF_MODE_OFF;
        }
    }
}
