/*
 * Builds the list of exposure compensation steps a camera can offer, counted in thirds of an EV.
 * configure turns the provider's integer compensation range into EV by multiplying both ends by
 * the step size. It then keeps each candidate that passes isWithinRange; the candidates are the
 * caller's values, or every enum constant when none are given. getSupportedValues and getValues
 * return the kept values as a new array, in the order they were added.
 */
package com.teltario.camera2.feature;

import android.util.Range;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

/*
 * "Exposure compensation" is to make the picture lighter or darker.
 */


public class ExposureCompensationFeature extends FeatureSetting<ExposureCompensationFeature.ExposureCompensation> {

    public ExposureCompensationFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, ExposureCompensation[] values) {
        super(capabilityProvider, defaults, values);
    }

    /**
     * Only one bound is tested, chosen by sign. With a range of -2..2 EV, -2.33 fails against the
     * lower bound and 2.0 passes against the upper.
     */
    private boolean isWithinRange(Range<Float> range, ExposureCompensation exposureCompensation) {
        // Negative values are checked against the lower bound, the others against the upper bound
        if ((exposureCompensation.getExposureValue() < 0) && (range.getLower() <= exposureCompensation.getExposureValue())) {
            return true;
        }
        if ((exposureCompensation.getExposureValue() >= 0) && (range.getUpper() >= exposureCompensation.getExposureValue())) {
            return true;
        }
        return false;
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.EXPOSURE_COMPENSATION_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, ExposureCompensation[] values) {
        // Clearing first lets configure run again without piling new results on top of earlier
        // ones.
        items.clear();
        float step = capabilityProvider.getExposureCompensationStep();
        Range<Integer> range = capabilityProvider.getExposureCompensationRange();
        // Example: a step of 0.5 and a range of -4..4 give -2.0..2.0 EV, so EV_NEGATIVE_2 through
        // EV_POSITIVE_2 are kept.
        Range<Float> rangeF = new Range<>(step * range.getLower(), step * range.getUpper());

        if (values == null || values.length == 0) {
            // With no caller values, candidates are tried in enum order, starting at -5 EV.
            for (ExposureCompensation ev : ExposureCompensation.values()) {
                if (isWithinRange(rangeF, ev)) {
                    items.add(ev);
                }
            }
        } else {
            for (ExposureCompensation ev : values) {
                if (isWithinRange(rangeF, ev)) {
                    items.add(ev);
                }
            }
        }
    }

    public ExposureCompensation[] getSupportedValues() {
        // The array is sized to items, so toArray fills and returns this array instead of
        // allocating another.
        ExposureCompensation[] valueArray = new ExposureCompensation[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public ExposureCompensation[] getValues() {
        return getSupportedValues();
    }

    public enum ExposureCompensation {
        // Values are counted in steps of 1/3 EV
        EV_NEGATIVE_5(-15),
        EV_NEGATIVE_4_POINT_6(-14),
        EV_NEGATIVE_4_POINT_3(-13),
        EV_NEGATIVE_4(-12),
        EV_NEGATIVE_3_POINT_6(-11),
        EV_NEGATIVE_3_POINT_3(-10),
        EV_NEGATIVE_3(-9),
        EV_NEGATIVE_2_POINT_6(-8),
        EV_NEGATIVE_2_POINT_3(-7),
        EV_NEGATIVE_2(-6),
        EV_NEGATIVE_1_POINT_6(-5),
        EV_NEGATIVE_1_POINT_3(-4),
        EV_NEGATIVE_1(-3),
        EV_NEGATIVE_0_POINT_6(-2),
        EV_NEGATIVE_0_POINT_3(-1),
        EV_0(0),
        EV_POSITIVE_0_POINT_3(1),
        EV_POSITIVE_0_POINT_6(2),
        EV_POSITIVE_1(3),
        EV_POSITIVE_1_POINT_3(4),
        EV_POSITIVE_1_POINT_6(5),
        EV_POSITIVE_2(6),
        EV_POSITIVE_2_POINT_3(7),
        EV_POSITIVE_2_POINT_6(8),
        EV_POSITIVE_3(9),
        EV_POSITIVE_3_POINT_3(10),
        EV_POSITIVE_3_POINT_6(11),
        EV_POSITIVE_4(12),
        EV_POSITIVE_4_POINT_3(13),
        EV_POSITIVE_4_POINT_6(14),
        EV_POSITIVE_5(15);

        private final int value;

        ExposureCompensation(int value) {
            this.value = value;
        }

        /**
         * Cached once so fromIndex does not copy the constants on every call.
         */
        private final static ExposureCompensation VALUES[] = values();

        /**
         * The index is the ordinal, not the step count: 0 gives EV_NEGATIVE_5 and 15 gives EV_0.
         * Anything outside 0..30 falls back to EV_0.
         */
        public static ExposureCompensation fromIndex(int index) {
            for (ExposureCompensation ev : VALUES) {
                if (ev.ordinal() == index) {
                    return ev;
                }
            }
            return EV_0;
        }

        public float getExposureValue() {
            // The EV is the stored count of thirds times one third, so a count of 4 gives about
            // 1.33.
            float precision = 1 / 3.0f;
            return precision * value;
        }

        public int toSteps(float step) {
            // Rounds to the nearest whole step of the given size. With a step of 0.5,
            // EV_POSITIVE_1 gives 2, and EV_POSITIVE_0_POINT_3 (0.33 / 0.5 = 0.67) gives 1.
            return Math.round(getExposureValue() / step);
        }

    }

}
