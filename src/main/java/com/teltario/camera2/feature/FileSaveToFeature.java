/*
 * Offers where captured files are saved: internal storage or a micro SD card. When no values are
 * passed, configure lists both locations in enum order; otherwise it copies the caller's values
 * without checking them. The capability provider and defaults are not used. getSupportedValues
 * returns the list as a new array.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capability.CameraDefaults;

public class FileSaveToFeature extends FeatureSetting<FileSaveToFeature.FileSaveTo> {

    public FileSaveToFeature(CapabilityProvider capabilityProvider, CameraDefaults defaults, FileSaveTo[] values) {
        super(capabilityProvider, defaults, values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.FILE_SAVE_TO_FEATURE;
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults defaults, FileSaveTo[] values) {
        // Clearing first means a repeated configure replaces the list instead of extending it.
        items.clear();
        if (values == null || values.length == 0) {
            items.add(FileSaveTo.FILE_SAVE_TO_INTERNAL_STORAGE);
            items.add(FileSaveTo.FILE_SAVE_TO_MICRO_SD);
        } else {
            for (FileSaveTo level : values) {
                items.add(level);
            }
        }
    }

    public FileSaveTo[] getSupportedValues() {
        FileSaveTo[] valueArray = new FileSaveTo[items.size()];
        items.toArray(valueArray);
        return valueArray;
    }

    @Override
    public FileSaveTo[] getValues() {
        return getSupportedValues();
    }

    public enum FileSaveTo {
        FILE_SAVE_TO_INTERNAL_STORAGE,
        FILE_SAVE_TO_MICRO_SD;

        private final static FileSaveTo VALUES[] = values();

        /**
         * Looks up by ordinal; any index other than 0 or 1 falls back to
         * FILE_SAVE_TO_INTERNAL_STORAGE.
         */
        public static FileSaveTo fromIndex(int index) {
            for (FileSaveTo level : VALUES) {
                if (level.ordinal() == index) {
                    return level;
                }
            }
            return FILE_SAVE_TO_INTERNAL_STORAGE;
        }
    }
}
