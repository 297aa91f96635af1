/*
 * Holds the preview frame processor choice as an enum entry and reports it under
 * FeatureType.PREVIEW_FRAME_PROCESSOR_FEATURE. The Object[] form of configure narrows the incoming
 * array to PreviewFrameProcessorOption[] and forwards it to the typed form, which writes the
 * inherited items list. getOptions and getValues read that same list back.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Feature with a single on option. configure rebuilds the item list, and getValues hands it out
 * as a typed array.
 */
public class PreviewFrameProcessorFeature extends FeatureSetting {

    public enum PreviewFrameProcessorOption {
        PREVIEW_FRAME_PROCESSOR_ON;

        private static final PreviewFrameProcessorOption[] VALUES = PreviewFrameProcessorOption.values();
    }

    public PreviewFrameProcessorFeature(CapabilityProvider provider, CameraDefaults defaults, PreviewFrameProcessorOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.PREVIEW_FRAME_PROCESSOR_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, PreviewFrameProcessorOption[] options) {
        items.clear();
        // A null or empty array falls back to the ON entry, so this method never leaves the list
        // empty. A supplied array is copied in its own order, repeats included.
        if (options == null || options.length == 0) {
            items.add(PreviewFrameProcessorOption.PREVIEW_FRAME_PROCESSOR_ON);
        } else {
            for (PreviewFrameProcessorOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // The cast throws ClassCastException unless the array's runtime type is
        // PreviewFrameProcessorOption[]. A null array passes the cast and takes the default path.
        configure(provider, defaults, (PreviewFrameProcessorOption[]) options);
    }

    public PreviewFrameProcessorOption[] getOptions() {
        // toArray fills this array, which is sized to the list, and returns it, so the result has
        // one slot per item and the enum as its element type.
        PreviewFrameProcessorOption[] items = new PreviewFrameProcessorOption[super.items.size()];
        return (PreviewFrameProcessorOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
