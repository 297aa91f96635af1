/*
 * Holds the zoom choices this setting offers. With one enum constant, the inherited items list
 * holds ZOOM_ON once by default or the caller's defaults as given, and getZoomModes and getValues
 * return it in a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class ZoomFeature extends FeatureSetting {
    public ZoomFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ZoomMode[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum ZoomMode {
        ZOOM_ON,
        ;
        private static final ZoomMode[] VALUES = values();
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.ZOOM_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, ZoomMode[] defaultValues) {
        // Cleared so a repeat configure replaces the list.
        items.clear();
        // Null and empty defaults are treated alike.
        if (defaultValues == null || defaultValues.length == 0) {
            items.add(ZoomMode.ZOOM_ON);
        } else {
            for (ZoomMode zoomMode : defaultValues) {
                items.add(zoomMode);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        // Casts and delegates; a wrong element type throws ClassCastException.
        configure(capabilityProvider, cameraDefaults, (ZoomMode[]) defaultValues);
    }

    public ZoomMode[] getZoomModes() {
        ZoomMode[] zoomModes = new ZoomMode[items.size()];
        items.toArray(zoomModes);
        return zoomModes;
    }

    @Override
    public Object[] getValues() {
        return  getZoomModes();
    }


}
