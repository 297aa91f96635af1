/*
 * Offers the zoom and shutter roles for the volume key setting and maps stored ordinals back to
 * them. The Object[] form of configure casts to VolumeKeyOption[] and forwards the array. The
 * typed form fills the inherited items list, and getOptions and getValues return that list as a
 * VolumeKeyOption array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class SetVolumeKeyAsFeature extends FeatureSetting {

    public enum VolumeKeyOption {
        SET_VOLUME_KEY_AS_ZOOM,
        SET_VOLUME_KEY_AS_SHUTTER;

        private static final VolumeKeyOption[] VALUES = VolumeKeyOption.values();

        public static VolumeKeyOption fromOrdinal(int ordinal) {
            // VALUES is static, so reaching it through SET_VOLUME_KEY_AS_ZOOM reads the same
            // cached array. Ordinal 0 is ZOOM and 1 is SHUTTER. Any other value falls back to
            // ZOOM.
            for (VolumeKeyOption item : SET_VOLUME_KEY_AS_ZOOM.VALUES) {
                if (item.ordinal() == ordinal) {
                    return item;
                }
            }
            return SET_VOLUME_KEY_AS_ZOOM;
        }
    }

    public SetVolumeKeyAsFeature(CapabilityProvider provider, CameraDefaults defaults, VolumeKeyOption[] options) {
        super(provider, defaults, options);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.SET_VOLUME_KEY_AS_FEATURE;
    }

    protected void configure(CapabilityProvider provider, CameraDefaults defaults, VolumeKeyOption[] options) {
        items.clear();
        // The default list puts SHUTTER first, the reverse of declaration order, so a list index
        // is not the enum ordinal here: index 0 holds ordinal 1.
        if (options == null || options.length == 0) {
            items.add(VolumeKeyOption.SET_VOLUME_KEY_AS_SHUTTER);
            items.add(VolumeKeyOption.SET_VOLUME_KEY_AS_ZOOM);
        } else {
            for (VolumeKeyOption option : options) {
                items.add(option);
            }
        }
    }

    @Override
    protected void configure(CapabilityProvider provider, CameraDefaults defaults, Object[] options) {
        // Throws ClassCastException unless the array's runtime type is VolumeKeyOption[]. A null
        // array gets the default list.
        configure(provider, defaults, (VolumeKeyOption[]) options);
    }

    public VolumeKeyOption[] getOptions() {
        VolumeKeyOption[] items = new VolumeKeyOption[super.items.size()];
        return (VolumeKeyOption[]) super.items.toArray(items);
    }

    @Override
    public Object[] getValues() {
        return getOptions();
    }
}
