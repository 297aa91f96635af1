/*
 * Builds the ISO choices for the sensitivity setting from the range the capability provider
 * reports. IsoValue pairs each entry with its ISO number, and ISO_AUTO carries -1. configure reads
 * getSensitivityRange and keeps only the entries whose number lies inside that range. getOptions
 * copies the resulting items list out as an IsoValue array, and a null range adds nothing at all.
 */
package com.teltario.camera2.feature;

import android.util.Range;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class SensitivityFeature extends FeatureSetting {

    public enum IsoValue {
        ISO_AUTO(-1),
        ISO_25(25),
        ISO_50(50),
        ISO_100(100),
        ISO_200(200),
        ISO_400(400),
        ISO_800(800),
        ISO_1600(1600),
        ISO_3200(3200),
        ISO_6400(6400),
        ISO_12800(12800);

        private static final IsoValue[] VALUES = IsoValue.values();

        private final int value;

        IsoValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Ordinals outside 0..10, such as 11, fall back to ISO_AUTO.
         */
        public static IsoValue fromOrdinal(int ordinal) {
            for (IsoValue item : IsoValue.VALUES) {
                if (item.ordinal() == ordinal) {
                    return item;
                }
            }
            return IsoValue.ISO_AUTO;
        }
    }

    public SensitivityFeature(CapabilityProvider provider, CameraDefaults defaults, IsoValue[] options) {
        super(provider, defaults, options);
    }

    private boolean isInRange(Range<Integer> range, IsoValue option) {
        // Both ends are inclusive: with a range of 100 to 3200, ISO_100 and ISO_3200 pass but
        // ISO_50 does not.
        return (range.getLower() <= option.getValue() && range.getUpper() >= option.getValue());
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SENSITIVITY_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, IsoValue[] options) {
        // A null provider throws NullPointerException here, because the range is read before
        // anything else.
        Range<Integer> range = provider.getSensitivityRange();
        if (range != null) {
            if (options == null || options.length == 0) {
                // ISO_AUTO is added without a range check, and then ordinals 1 to 10 are tested in
                // ascending order. For example, a range of 100 to 1600 gives AUTO, 100, 200, 400,
                // 800, 1600.
                items.add(IsoValue.ISO_AUTO);
                for (int i = 1; i < IsoValue.values().length; i++) {
                    IsoValue option = IsoValue.fromOrdinal(i);
                    if (isInRange(range, option)) {
                        items.add(option);
                    }
                }
            } else {
                // Each supplied entry is range-checked, ISO_AUTO included. Its -1 passes only if
                // the range's lower end is -1 or less.
                for (IsoValue option : options) {
                    if (isInRange(range, option)) {
                        items.add(option);
                    }
                }
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException unless the array's runtime type is IsoValue[]. A null array
        // takes the default path.
        configure(provider, defaults, (IsoValue[]) options);
    }

    public IsoValue[] getOptions() {
        IsoValue[] items = new IsoValue[super.items.size()];
        return (IsoValue[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
