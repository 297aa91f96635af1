/*
 * Keeps the preview-beauty options a camera offers; the enum has one constant, so the list holds
 * ON alone unless a caller supplies repeats. The typed configure rebuilds items, the Object[]
 * override casts and forwards to it, and getSupportedOptions and getValues copy items out as an
 * array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class PreviewBeautyFeature extends FeatureSetting {
    public PreviewBeautyFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                                PreviewBeautyOption[] options) {
        super(capabilityProvider, cameraDefaults, options);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                                       PreviewBeautyOption[] options) {
        // Clearing first makes each configure call replace the previous list rather than append to
        // it.
        items.clear();

        // Null or empty input gives a one-entry list holding PREVIEW_BEAUTY_ON.
        if (options == null || options.length == 0) {
            items.add(PreviewBeautyOption.PREVIEW_BEAUTY_ON);
        } else {
            for (PreviewBeautyOption option : options)
                items.add(option);
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults,
                             Object[] values) {
        // values must be a PreviewBeautyOption[] or null; any other runtime array type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (PreviewBeautyOption[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.PREVIEW_BEAUTY_FEATURE;
    }

    public PreviewBeautyOption[] getSupportedOptions() {
        // The array is sized to items.size(), so toArray fills it in place in stored order.
        PreviewBeautyOption[] supportedOptions = new PreviewBeautyOption[items.size()];
        items.toArray(supportedOptions);
        return supportedOptions;
    }

    @Override
    public Object[] getValues() {
        return getSupportedOptions();
    }

    public enum PreviewBeautyOption {
        PREVIEW_BEAUTY_ON;

        private static final PreviewBeautyOption[] allOptions = values();
    }
}
