/*
 * Lists the shutter speeds a camera can use, from 1/10000 s to 32 s, plus an AUTO entry. configure
 * reads the exposure time range, in nanoseconds, from the provider. It adds AUTO without any
 * check, then adds each other time whose nanosecond value lies inside that range, inclusive at
 * both ends. If the provider reports no range, nothing is added. getSupportedValues returns the
 * kept entries as a new array in the order they were added.
 */
package com.teltario.camera2.feature;

import android.util.Range;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class ExposureTimeFeature extends FeatureSetting<ExposureTimeFeature.ExposureTime> {

    public ExposureTimeFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, ExposureTime[] values) {
        super(capabilityProvider, defaults, values);
    }

    private boolean isWithinRange(Range<Long> range, ExposureTime exposureTime) {
        // Both bounds are inclusive, so a time equal to the lower or upper limit is kept.
        return (range.getLower() <= exposureTime.getExposureNanos() && range.getUpper() >= exposureTime.getExposureNanos());
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.EXPOSURE_TIME_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults,
                                  ExposureTime[] values) {
        Range<Long> range = capabilityProvider.getExposureTimeRange();

        // A null range means this method adds nothing at all, not even AUTO.
        if (range != null) {

            if (values == null || values.length == 0)
            {
                //The first one is 'auto'
                items.add(ExposureTimeFeature.ExposureTime.AUTO);

                // Starting at 1 skips AUTO, whose ordinal is 0 and which was added above.
                // fromIndex(i) yields the constant with ordinal i, so times are tried from
                // shortest to longest.
                for (int i = 1; i < ExposureTimeFeature.ExposureTime.values().length; i++)
                {
                    ExposureTime exposureTime = ExposureTime.fromIndex(i);
                    if (isWithinRange(range, exposureTime)) {
                        items.add(exposureTime);
                    }
                }
            }
            else
            {
                // Caller values keep their order, and each one other than AUTO goes through the
                // range check.
                for (ExposureTime ev : values) {
                    if (ev == ExposureTime.AUTO || isWithinRange(range, ev)) {
                        items.add(ev);
                    }
                }
            }
        }
    }

    public ExposureTime[] getSupportedValues() {
        ExposureTime[] valueArray = new ExposureTime[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public ExposureTime[] getValues() {
        return getSupportedValues();
    }


    public enum ExposureTime
    {

        /**
         * Its -1 seconds become -1,000,000,000 nanoseconds. configure never range-checks AUTO and
         * always adds it directly.
         */
        AUTO(-1, "AUTO"),

        ONE_10000TH_S(0.0001F, "1/10000"),
        ONE_8000TH_S(0.000125F, "1/8000"),
        ONE_6400TH_S(0.00015625F, "1/6400"),
        ONE_6000TH_S(0.00016666666F, "1/6000"),
        ONE_5000TH_S(0.0002F, "1/5000"),
        ONE_4000TH_S(0.00025F, "1/4000"),
        ONE_3200TH_S(0.0003125F, "1/3200"),
        ONE_3000TH_S(0.00033333333F, "1/3000"),
        ONE_2500TH_S(0.0004F, "1/2500"),
        ONE_2000TH_S(0.0005F, "1/2000"),
        ONE_1600TH_S(0.000625F, "1/1600"),
        ONE_1500TH_S(0.00066666666F, "1/1500"),
        ONE_1250TH_S(0.0008F, "1/1250"),
        ONE_1000TH_S(0.001F, "1/1000"),
        ONE_800TH_S(0.00125F, "1/800"),
        ONE_750TH_S(0.0013333333F, "1/750"),
        ONE_640TH_S(0.0015625F, "1/640"),
        ONE_500TH_S(0.002F, "1/500"),
        ONE_400TH_S(0.0025F, "1/400"),
        ONE_320TH_S(0.003125F, "1/320"),
        ONE_250TH_S(0.004F, "1/250"),
        ONE_200TH_S(0.005F, "1/200"),
        ONE_160TH_S(0.00625F, "1/160"),
        ONE_125TH_S(0.008F, "1/125"),
        ONE_100TH_S(0.01F, "1/100"),
        ONE_80TH_S(0.0125F, "1/80"),
        ONE_60TH_S(0.016666668F, "1/60"),
        ONE_50TH_S(0.02F, "1/50"),
        ONE_40TH_S(0.025F, "1/40"),
        ONE_30TH_S(0.033333335F, "1/30"),
        ONE_25TH_S(0.04F, "1/25"),
        ONE_20TH_S(0.05F, "1/20"),
        ONE_15TH_S(0.06666667F, "1/15"),
        ONE_13TH_S(0.07692308F, "1/13"),

        ONE_8TH_S(0.125F, "1/8"),
        ONE_6TH_S(0.16666667F, "1/6"),
        ONE_5TH_S(0.2F, "1/5"),
        ONE_4TH_S(0.25F, "1/4"),
        ONE_THIRD_S(0.33333334F, "1/3"),
        ONE_HALF_S(0.5F, "1/2"),

        ONE_S(1.0F, "1s"),
        ONE_POINT_THREE_S(1.3F, "1.3s"),
        ONE_POINT_SIX_S(1.6F, "1.6s"),
        TWO_S(2.0F, "2s"),
        TWO_POINT_FIVE_S(2.5F, "2.5s"),
        THREE_S(3.0F, "3s"),
        FOUR_S(4.0F, "4s"),
        FIVE_S(5.0F, "5s"),
        SIX_S(6.0F, "6s"),
        EIGHT_S(8.0F, "8s"),
        TEN_S(10.0F, "10s"),
        THIRTEEN_S(13.0F, "13s"),
        SIXTEEN_S(16.0F, "16s"),
        TWENTY_S(20.0F, "20s"),
        TWENTY_SIX_S(26.0F, "26s"),
        THIRTY_TWO_S(32.0F, "32s"),;

        private final long exposureNanos;
        private final String label;

        ExposureTime(float seconds, String label)
        {
            // Seconds are scaled in float and then truncated toward zero, so 0.001 gives about
            // 1,000,000 ns. Because the math is done in float, the result may differ slightly from
            // the exact figure.
            this.exposureNanos = (long)(1e9f*seconds);
            this.label = label;
        }

        /**
         * Cached once so fromIndex does not copy the constants on every call.
         */
        private final static ExposureTime VALUES[] = values();

        /**
         * Looks up by ordinal. The 57 constants span ordinals 0..56, and any index outside that
         * range falls back to AUTO.
         */
        public static ExposureTime fromIndex(int index)
        {
            for (ExposureTime ev : VALUES)
            {
                if(ev.ordinal() == index) return ev;
            }
            return AUTO;
        }

        public long getExposureNanos()
        {
            return exposureNanos;
        }
    }
}
