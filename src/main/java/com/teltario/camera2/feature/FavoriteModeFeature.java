/*
 * Exposes a favorite-mode setting whose only default entry is FAVORITE_MODE_ON. configure copies
 * the caller's modes in order, or adds that single constant when none are given.
 * getSupportedValues returns the list as a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;
import java.util.Arrays;

public class FavoriteModeFeature extends FeatureSetting<FavoriteModeFeature.FavoriteMode> {

    public FavoriteModeFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, FavoriteMode[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.FAVORITE_MODE_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, FavoriteMode[] values) {
        // Clearing first means a repeated configure replaces the list instead of extending it.
        items.clear();
        if (values == null || values.length == 0) {
            items.add(FavoriteMode.FAVORITE_MODE_ON);
        } else {
            // Arrays.asList wraps the caller's array, so addAll keeps its order, duplicates
            // included.
            items.addAll(Arrays.asList(values));
        }
    }

    public FavoriteMode[] getSupportedValues() {
        FavoriteMode[] valueArray = new FavoriteMode[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public FavoriteMode[] getValues() {
        return getSupportedValues();
    }

    public enum FavoriteMode {
        FAVORITE_MODE_ON;
        private static final FavoriteMode[] VALUES = values();
    }
}
