/*
 * Offers time-lapse capture intervals from one to five seconds, each carrying its length in
 * milliseconds and the matching frame rate. configure lists all six intervals in ascending order
 * when no selection is passed and otherwise the selection as given, and getValues returns them as
 * a new array; fromOrdinal maps a stored index back to an interval.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class TimeLapseFeature extends FeatureSetting<TimeLapseFeature.TimeLapseInterval> {

    public enum TimeLapseInterval {
        INTERVAL_1000MS(1000),
        INTERVAL_1500MS(1500),
        INTERVAL_2000MS(2000),
        INTERVAL_2500MS(2500),
        INTERVAL_3000MS(3000),
        INTERVAL_5000MS(5000);

        private final static TimeLapseInterval[] intervals = TimeLapseInterval.values();

        /**
         * Falls back to INTERVAL_1000MS for an ordinal outside 0..5, for example 6.
         */
        public static TimeLapseInterval fromOrdinal(int ordinal) {
            for (TimeLapseInterval interval : intervals) {
                if (interval.ordinal() == ordinal) {
                    return interval;
                }
            }
            return INTERVAL_1000MS;
        }

        private final int intervalMs;

        TimeLapseInterval(int intervalMs) {
            this.intervalMs = intervalMs;
        }

        public int getIntervalMs() {
            return intervalMs;
        }

        /**
         * Frames per second for one frame per interval: 1000 / 1500 gives about 0.667 and
         * INTERVAL_5000MS gives 0.2; floating-point division keeps the fraction, and every
         * interval is positive, so there is no division by zero.
         */
        public double getFps() {
            return 1_000.0 / this.getIntervalMs();
        }
    }

    public TimeLapseFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, TimeLapseInterval[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.TIME_LAPSE_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, TimeLapseInterval[] selected) {
        this.items.clear();

        // A null or empty selection offers every interval, shortest first.
        if (selected == null || selected.length == 0) {
            this.items.add(TimeLapseInterval.INTERVAL_1000MS);
            this.items.add(TimeLapseInterval.INTERVAL_1500MS);
            this.items.add(TimeLapseInterval.INTERVAL_2000MS);
            this.items.add(TimeLapseInterval.INTERVAL_2500MS);
            this.items.add(TimeLapseInterval.INTERVAL_3000MS);
            this.items.add(TimeLapseInterval.INTERVAL_5000MS);
        } else {
            for (TimeLapseInterval timeLapseInterval : selected) {
                this.items.add(timeLapseInterval);
            }
        }
    }

    public TimeLapseInterval[] toArray() {
        TimeLapseInterval[] array = new TimeLapseInterval[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public TimeLapseInterval[] getValues() {
        return this.toArray();
    }
}
