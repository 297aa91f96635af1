/*
 * Lists the flash modes a camera supports and translates a chosen mode into a camera2
 * auto-exposure mode. configure adds modes only when the provider reports a flash, so a camera
 * without one ends up with an empty list. getValueFor picks the CONTROL_AE_MODE constant from the
 * mode and from whether flash is demanded.
 */
package com.teltario.camera2.feature;

import android.hardware.camera2.CameraMetadata;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class FlashFeature extends FeatureSetting<FlashFeature.FlashMode> {

    public FlashFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, FlashMode[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.FLASH_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, FlashMode[] values) {

        items.clear();
        // Without a flash, items stays empty after the clear above, whatever values were passed
        // in.
        if(capabilityProvider.hasFlash()) {
            if (values == null || values.length == 0) {
                items.add(FlashMode.FLASH_AUTO);
                items.add(FlashMode.FLASH_ON);
                items.add(FlashMode.FLASH_OFF);
                items.add(FlashMode.FLASH_TORCH);
                items.add(FlashMode.FLASH_DISABLED);
            } else {
                for (FlashMode level : values) {
                    items.add(level);
                }
            }
        }
    }

    public FlashMode[] getSupportedValues() {
        FlashMode[] valueArray = new FlashMode[items.size()];
        items.toArray(valueArray);
        return  valueArray;
    }

    @Override
    public FlashMode[] getValues() {
        return getSupportedValues();
    }

    public enum FlashMode
    {
        /**
         * getValue is not unique: AUTO and ON share 1, and OFF and DISABLED share 0. So a value
         * cannot be turned back into a single mode.
         */
        FLASH_AUTO(1),
        FLASH_ON(1),
        FLASH_OFF(0),
        FLASH_TORCH(2),
        FLASH_DISABLED(0);

        private final static FlashMode VALUES[] = values();

        private final int value;

        private FlashMode(int value) { this.value = value; }

        /**
         * Looks up by ordinal; out-of-range indexes fall back to FLASH_OFF.
         */
        public static FlashMode fromIndex(int index) {
            for (FlashMode level : VALUES) {
                if (level.ordinal() == index) {
                    return level;
                }
            }
            return FLASH_OFF;
        }

        public int getValue() {
            return value;
        }

        // Auto-exposure mode to use for this flash mode
        public int getValueFor(boolean flashDemand) {
            // When flash is demanded, every mode gives plain AE on. Otherwise only AUTO and ON
            // pick AE modes that control the flash; TORCH, OFF and DISABLED fall through to plain
            // AE on.
            if (flashDemand) {
                return CameraMetadata.CONTROL_AE_MODE_ON;
            } else {
                switch(this) {
                    case FLASH_AUTO:
                        return CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
                    case FLASH_ON:
                        return CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                }
            }
            return CameraMetadata.CONTROL_AE_MODE_ON;
        }
    }
}
