/*
 * Reports itself as FeatureType.SHOW_CAMERA_SETTING_FEATURE and keeps its choices in the inherited
 * items list. The Object[] form of configure narrows its argument to ShowCameraSettingOption[] and
 * forwards it. The typed form fills the list, and getOptions and getValues copy it back out with
 * the enum as the array type.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Feature with a single on option. configure rebuilds the item list from the array passed in.
 */
public class ShowCameraSettingFeature extends FeatureSetting {

    public enum ShowCameraSettingOption {
        SHOW_CAMERA_SETTING_ON;

        private static final ShowCameraSettingOption[] VALUES = ShowCameraSettingOption.values();
    }

    public ShowCameraSettingFeature(CapabilityProvider provider, CameraDefaults defaults, ShowCameraSettingOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SHOW_CAMERA_SETTING_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, ShowCameraSettingOption[] options) {
        items.clear();
        // A null or empty array falls back to the ON entry, so this method never leaves the list
        // empty. A supplied array is copied as given.
        if (options == null || options.length == 0) {
            items.add(ShowCameraSettingOption.SHOW_CAMERA_SETTING_ON);
        } else {
            for (ShowCameraSettingOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException for an array of any other runtime type. A null array passes
        // the cast.
        configure(provider, defaults, (ShowCameraSettingOption[]) options);
    }

    public ShowCameraSettingOption[] getOptions() {
        // toArray fills this array, which is sized to the list, and returns it.
        ShowCameraSettingOption[] items = new ShowCameraSettingOption[super.items.size()];
        return (ShowCameraSettingOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
