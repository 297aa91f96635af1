/*
 * Keeps the image-optimization options a camera offers, with AUTO and OFF as the fallback list.
 * The typed configure rebuilds items, the Object[] override casts and forwards to it,
 * getSupportedOptions and getValues return items as an array in stored order, and fromOrdinal
 * turns a stored int back into an option.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class ImageOptimizationFeature extends FeatureSetting {
    public ImageOptimizationFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ImageOptimizationOption[] options) {
        super(capabilityProvider, cameraDefaults, options);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ImageOptimizationOption[] options) {
        items.clear();

        // Null or empty input puts AUTO first, the same value CameraDefaults.getImageOptimization
        // returns. Supplied options are copied in the given order without filtering.
        if (options == null || options.length == 0) {
            items.add(ImageOptimizationOption.IMAGE_OPTIMIZATION_AUTO);
            items.add(ImageOptimizationOption.IMAGE_OPTIMIZATION_OFF);
        } else {
            for (ImageOptimizationOption option : options)
                items.add(option);
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] values) {
        // values must be an ImageOptimizationOption[] or null; any other runtime array type throws
        // ClassCastException.
        configure(capabilityProvider, cameraDefaults, (ImageOptimizationOption[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.IMAGE_OPTIMIZATION;
    }

    public ImageOptimizationOption[] getSupportedOptions() {
        ImageOptimizationOption[] supportedOptions = new ImageOptimizationOption[items.size()];
        items.toArray(supportedOptions);
        return supportedOptions;
    }

    @Override
    public Object[] getValues() {
        return getSupportedOptions();
    }

    public enum ImageOptimizationOption {
        IMAGE_OPTIMIZATION_AUTO,
        IMAGE_OPTIMIZATION_OFF;

        private static final ImageOptimizationOption[] allOptions = values();

        /**
         * 0 gives IMAGE_OPTIMIZATION_AUTO and 1 gives IMAGE_OPTIMIZATION_OFF; any other value,
         * negative or too large, also falls back to OFF.
         */
        public static ImageOptimizationOption fromOrdinal(int ordinal) {
            for (ImageOptimizationOption option : allOptions) {
                if (option.ordinal() == ordinal)
                    return option;
            }
            return IMAGE_OPTIMIZATION_OFF;
        }
    }
}
