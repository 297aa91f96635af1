/*
 * Base for classes that pick camera metadata keys by name. filterKeysByPrefix gathers the
 * registry's keys of one type whose names start with a prefix. takeKeyByName then removes and
 * returns the key with an exact name from that list.
 */
package com.teltario.camera2.capability;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.text.TextUtils;

import java.util.ArrayList;

public abstract class KeyLookupBase {
    public KeyLookupBase(CameraMetadata map) {
    }

    /**
     * Scans from the end, so when two keys share a name the later-listed one is taken first.
     * Because the match is removed, a second call with the same name can return the other key or
     * null.
     */
    protected Object takeKeyByName(ArrayList keys, String name) {
        if (keys == null || TextUtils.isEmpty(name)) {
            return null;
        }

        for (int i = keys.size() - 1; i >= 0; i--) {
            Object key = keys.get(i);
            String keyName = getKeyName(key);
            if (TextUtils.equals(keyName, name)) {
                keys.remove(i);
                return key;
            }
        }

        return null;
    }

    protected String getKeyName(Object key) {
        if (key instanceof CameraCharacteristics.Key)
            return ((CameraCharacteristics.Key)key).getName();
        if (key instanceof CaptureRequest.Key)
            return ((CaptureRequest.Key)key).getName();
        if (key instanceof CaptureResult.Key)
            return ((CaptureResult.Key)key).getName();
        return null;
    }

    /**
     * A plain startsWith test, so a prefix without a trailing dot also matches names that merely
     * extend its last segment. A null list from KeyRegistry is passed on as null.
     */
    protected ArrayList filterKeysByPrefix(Class keyType, CameraMetadata map, String prefix) {
        ArrayList keys = KeyRegistry.getKeys(keyType, map);
        if (keys != null) {
            ArrayList filtered = new ArrayList();
            for (Object key : keys) {
                String name = getKeyName(key);
                if (name != null && name.startsWith(prefix))
                    filtered.add(key);
            }
            return filtered;
        }
        return null;
    }
}
