/*
 * Links one feature setting and its value to the settings and values that go with it. Each
 * direction of a rule is registered separately in the constructor. Pairs are keyed by an integer
 * built from the feature ordinal and, for enum values, the value ordinal. Because of that key, a
 * lookup needs only a feature and a value, not a pair object.
 */
package com.teltario.camera2.feature;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FeatureDependencyMap {

    /*
     * This class is made just to provide a quick look up
     * from feature-value pair to feature-value pair.
     *
     * e.g. from {Flash, ON} --> [{HDR, OFF}]
     */

    private HashMap<Integer, List<FeatureValuePair>> featureMap;

    public FeatureDependencyMap() {
        featureMap = new HashMap<>();
        addEntry(new FeatureValuePair(FeatureSetting.FeatureType.FLASH_FEATURE, FlashFeature.FlashMode.FLASH_ON),
            new FeatureValuePair(FeatureSetting.FeatureType.HDR_FEATURE, HdrFeature.HdrMode.HDR_OFF));
        addEntry(new FeatureValuePair(FeatureSetting.FeatureType.HDR_FEATURE, HdrFeature.HdrMode.HDR_ON),
            new FeatureValuePair(FeatureSetting.FeatureType.FLASH_FEATURE, FlashFeature.FlashMode.FLASH_OFF));
    }

    private List<FeatureValuePair> getEntries(int featureValuePairHash) {
        // HashMap.get returns null when no rule was registered for that key, so getRelated can
        // return null instead of an empty list.
        return featureMap.get(featureValuePairHash);
    }

    private void addEntry(FeatureValuePair key, FeatureValuePair value) {
        // Pairs with the same feature ordinal and value ordinal land on the same key, so their
        // targets share one list.
        List<FeatureValuePair> entries = featureMap.get(key.hashCode());

        if (entries == null) {
            entries = new LinkedList<FeatureValuePair>();
            featureMap.put(key.hashCode(), entries);
        }
        if (!entries.contains(value)) {
            entries.add(value);
        }
    }

    public<T> List<FeatureValuePair> getRelated(FeatureSetting.FeatureType feature, T value) {
        return getEntries(FeatureValuePair.computeHash(feature, value));
    }

    public static class FeatureValuePair<T> {
        private final FeatureSetting.FeatureType feature;
        private final T value;

        static <T> int computeHash(FeatureSetting.FeatureType feature, T value) {
            final int prime = 31;
            int result = 17;
            result = prime * result + ((feature == null) ? 0 : feature.ordinal());
            // Example: a feature with ordinal f and FLASH_ON (ordinal 1) give 31 * (31 * 17 + f) +
            // 1 = 16338 + 31f. A null feature or a non-enum value counts as 0.
            result = prime * result + ((value instanceof Enum) ? ((Enum) value).ordinal() : 0);

            return result;
        }

        public FeatureValuePair(FeatureSetting.FeatureType featureType, T valueType) {
            feature = featureType;
            value = valueType;
        }

        public FeatureSetting.FeatureType getFeature() {
            return feature;
        }

        public T getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // Uses the same formula as getRelated, which is what lets a lookup by feature and
            // value find entries that were added as pairs.
            return computeHash(feature, value);
        }
    }
}
