/*
 * Offers the face detection modes (full, simple and off) as a selectable setting. configure keeps
 * the caller's modes as given, or lists all three when none are passed; the capability provider is
 * not consulted. getSupportedValues returns the modes as a new array in the order they were added.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class FaceDetectionFeature extends FeatureSetting<FaceDetectionFeature.FaceDetectionMode> {

    public FaceDetectionFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, FaceDetectionMode[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.FACE_DETECTION_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, FaceDetectionMode[] values) {
        // Clearing first means a repeated configure replaces the list instead of extending it.
        items.clear();
        if (values == null || values.length == 0) {
            // The default order runs from FULL down to OFF, the reverse of the enum's declaration
            // order.
            items.add(FaceDetectionMode.FACE_DETECTION_FULL);
            items.add(FaceDetectionMode.FACE_DETECTION_SIMPLE);
            items.add(FaceDetectionMode.FACE_DETECTION_OFF);
        } else {
            for (FaceDetectionMode level : values) {
                items.add(level);
            }
        }
    }

    public FaceDetectionMode[] getSupportedValues() {
        FaceDetectionMode[] valueArray = new FaceDetectionMode[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public FaceDetectionMode[] getValues() {
        return getSupportedValues();
    }

    public enum FaceDetectionMode {
        FACE_DETECTION_OFF(0),
        FACE_DETECTION_SIMPLE(1),
        FACE_DETECTION_FULL(2);

        private static final FaceDetectionMode[] VALUES = values();

        private final int value;

        FaceDetectionMode(int value) {
            this.value = value;
        }

        /**
         * The index is the ordinal, which for these constants equals their value. Anything outside
         * 0..2 falls back to FACE_DETECTION_OFF.
         */
        public static FaceDetectionMode fromIndex(int index) {
            for (FaceDetectionMode level : VALUES) {
                if (level.ordinal() == index) {
                    return level;
                }
            }
            return FACE_DETECTION_OFF;
        }

        public int getValue() {
            return this.value;
        }
    }
}
