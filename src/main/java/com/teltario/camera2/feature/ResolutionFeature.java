/*
 * Keeps the camera output sizes offered for the resolution setting in the inherited items list, in
 * the order given. There are no fallback entries: a null or empty Size array leaves the list
 * empty, and getOptions then returns a zero-length array.
 */
package com.teltario.camera2.feature;

import android.util.Size;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class ResolutionFeature extends FeatureSetting {

    public ResolutionFeature(CapabilityProvider provider, CameraDefaults defaults, Size[] sizes) {
        super(provider, defaults, sizes);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.RESOLUTION_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Size[] sizes) {
        items.clear();
        if (sizes != null && sizes.length > 0) {
            for (Size option : sizes) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] sizes) {
        // Throws ClassCastException unless the array's runtime type is Size[].
        configure(provider, defaults, (Size[]) sizes);
    }

    public Size[] getOptions() {
        Size[] items = new Size[super.items.size()];
        return (Size[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
