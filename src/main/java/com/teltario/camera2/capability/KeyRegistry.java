package com.teltario.camera2.capability;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata keys a camera exposes, vendor keys included, by key type.
 */
public class KeyRegistry {
    /**
     * For camera characteristics, request and result key types give the keys the camera accepts
     * in requests and reports in results; any other type gives the map's own keys. Null when the
     * camera lists none (characteristics without a request or result key list).
     */
    public static ArrayList getKeys(Class keyType, CameraMetadata map) {
        if (map == null) {
            return null;
        }
        List keys;
        if (map instanceof CameraCharacteristics && keyType == CaptureRequest.Key.class) {
            CameraCharacteristics characteristics = (CameraCharacteristics) map;
            keys = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_REQUEST_KEYS) == null
                    ? null : characteristics.getAvailableCaptureRequestKeys();
        } else if (map instanceof CameraCharacteristics && keyType == CaptureResult.Key.class) {
            CameraCharacteristics characteristics = (CameraCharacteristics) map;
            keys = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_RESULT_KEYS) == null
                    ? null : characteristics.getAvailableCaptureResultKeys();
        } else {
            keys = map.getKeys();
        }
        return keys != null ? new ArrayList(keys) : null;
    }
}
