/*
 * Describes the video beauty feature, whose only value is VIDEO_BEAUTY_ON; configure offers that
 * value when nothing is selected and otherwise copies the selection, and getValues returns the
 * items as a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class VideoBeautyFeature extends FeatureSetting<VideoBeautyFeature.VideoBeautyState> {

    public enum VideoBeautyState {
        VIDEO_BEAUTY_ON;

        private static final VideoBeautyState[] options = VideoBeautyState.values();
    }

    public VideoBeautyFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, VideoBeautyState[] selected) {
        super(capabilityProvider, defaults, selected);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.VIDEO_BEAUTY_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, VideoBeautyState[] selected) {
        this.items.clear();

        // Without a selection the list holds exactly one state; a non-empty selection is copied in
        // order, duplicates kept.
        if (selected == null || selected.length == 0) {
            this.items.add(VideoBeautyState.VIDEO_BEAUTY_ON);
        } else {
            for (VideoBeautyState option : selected) {
                this.items.add(option);
            }
        }
    }

    public VideoBeautyState[] toArray() {
        // Presized, so List.toArray fills and returns this fresh array.
        VideoBeautyState[] array = new VideoBeautyState[this.items.size()];
        return this.items.toArray(array);
    }

    @Override
    public VideoBeautyState[] getValues() {
        return this.toArray();
    }
}
