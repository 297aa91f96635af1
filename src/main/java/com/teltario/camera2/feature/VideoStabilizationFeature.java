/*
 * Builds the offered video stabilization states from the modes the capability provider reports,
 * unless the caller passes its own selection. Each state carries the integer mode it matches, and
 * configure turns the provider's integers into states through that value. getValues returns the
 * result as a new array, and fromOrdinal restores a state from its index.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;
import java.util.List;

public class VideoStabilizationFeature extends FeatureSetting<VideoStabilizationFeature.VideoStabilizationState> {

    public enum VideoStabilizationState {
        VIDEO_STABILIZATION_ON(1),
        VIDEO_STABILIZATION_OFF(0);

        private static final VideoStabilizationState[] options = VideoStabilizationState.values();

        /**
         * Looks up by ordinal, not by stabilizationValue: ordinal 0 is VIDEO_STABILIZATION_ON even
         * though its value is 1, and any other ordinal falls back to VIDEO_STABILIZATION_OFF.
         */
        public static VideoStabilizationState fromOrdinal(int ordinal) {
            for (VideoStabilizationState option : options) {
                if (option.ordinal() == ordinal) {
                    return option;
                }
            }
            return VIDEO_STABILIZATION_OFF;
        }

        /**
         * Integer mode that configure compares against the provider's list: 1 for ON, 0 for OFF.
         */
        private final int stabilizationValue;

        VideoStabilizationState(int stabilizationValue) {
            this.stabilizationValue = stabilizationValue;
        }
    }

    public VideoStabilizationFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, VideoStabilizationState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.VIDEO_STABILIZATION;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, VideoStabilizationState[] selected) {
        this.items.clear();

        // Read before the selection check, so the provider is queried even when a selection is
        // passed.
        List<Integer> stabilizationModes = capabilityProvider.getVideoStabilizationModes();

        if (selected == null || selected.length == 0) {
            // Keeps the provider's order and skips unknown values: a list of [0, 1, 2] yields OFF
            // then ON, and an empty list leaves items empty.
            for (int stabilizationMode : stabilizationModes) {
                if (stabilizationMode == VideoStabilizationState.VIDEO_STABILIZATION_ON.stabilizationValue) {
                    this.items.add(VideoStabilizationState.VIDEO_STABILIZATION_ON);
                } else if (stabilizationMode == VideoStabilizationState.VIDEO_STABILIZATION_OFF.stabilizationValue) {
                    this.items.add(VideoStabilizationState.VIDEO_STABILIZATION_OFF);
                }
            }
        } else {
            for (VideoStabilizationState stabilizationMode : selected) {
                this.items.add(stabilizationMode);
            }
        }
    }

    public VideoStabilizationState[] toArray() {
        VideoStabilizationState[] array = new VideoStabilizationState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public VideoStabilizationState[] getValues() {
        return this.toArray();
    }
}
