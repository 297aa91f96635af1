/*
 * Holds the gallery apps offered as a setting. With no caller values, configure adds the default
 * mini viewer from CameraDefaults, skipping it when that is null, so the list may end up empty.
 * Otherwise the caller's apps are copied in order. getSupportedValues returns them as a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class GalleryFeature extends FeatureSetting<GalleryFeature.GalleryApp> {

    public GalleryFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, GalleryApp[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.GALLERY_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, GalleryApp[] values) {

        // Clearing first means a repeated configure replaces the list instead of extending it.
        items.clear();
        if (values == null || values.length == 0) {
            GalleryApp defaultApp = defaults.getMiniViewer();
            // Only a non-null default is added, so items never holds null on this path.
            if(defaultApp != null) {
                items.add(defaults.getMiniViewer());
            }
        } else {
            for (GalleryApp app : values) {
                items.add(app);
            }
        }
    }

    public GalleryApp[] getSupportedValues() {
        GalleryApp[] valueArray = new GalleryApp[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public GalleryApp[] getValues() {
        return getSupportedValues();
    }

    public enum GalleryApp {
        ASUS_MINI_VIEWER,
        ASUS_GALLERY,
        GOOGLE_PHOTOS;

        private final static GalleryApp VALUES[] = values();
    }
}
