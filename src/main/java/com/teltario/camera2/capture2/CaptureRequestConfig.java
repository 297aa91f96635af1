/*
 * Collects capture-request settings and target surfaces for one camera device and turns them into
 * a CaptureRequest.Builder on demand. Callers chain setParam, removeParam, addSurface and
 * setCallback, then call build with a template type. The copy constructor gives a config whose
 * settings and surfaces can change without touching the source.
 */
package com.teltario.camera2.capture2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CaptureRequestConfig {

    /**
     * Pairs a key with a value of the same type, so a map with wildcard keys can still set each
     * value type-checked on a builder.
     */
    private static class ConfigEntry<T> {

        private final CaptureRequest.Key<T> key;
        private final T value;

        private ConfigEntry(CaptureRequest.Key<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public void applyTo(CaptureRequest.Builder builder) {
            builder.set(key, value);
        }

    }

    private final CameraDevice cameraDevice;
    /**
     * Keyed by request key, so setting the same key again replaces the earlier value.
     */
    private final HashMap<CaptureRequest.Key<?>, ConfigEntry<?>> params;
    private final List<Surface> surfaces;
    private CameraCaptureSession.CaptureCallback callback;

    public CaptureRequestConfig(CameraDevice cameraDevice) {
        this.cameraDevice = cameraDevice;
        this.params = new HashMap<>();
        this.surfaces = new ArrayList<>();
    }

    public CaptureRequestConfig(CaptureRequestConfig other) {
        cameraDevice = other.cameraDevice;
        // New map and list, so later setParam or addSurface calls on either object leave the other
        // alone; the shared entries have only final fields.
        params = new HashMap<>(other.params);
        surfaces = new ArrayList<>(other.surfaces);
        callback = other.callback;
    }

    public CameraCaptureSession.CaptureCallback getCallback() {
        return callback;
    }

    /**
     * Starts from the device template, then overlays every stored param and adds every surface as
     * a target. Map order does not matter because each key appears once. A CameraAccessException
     * reaches the caller unwrapped, although build declares no checked exception.
     */
    public CaptureRequest.Builder build(int templateType) {
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(templateType);
            Iterator<ConfigEntry<?>> entries = params.values().iterator();
            while (entries != null && entries.hasNext()) {
                entries.next().applyTo(builder);
            }
            for (Surface surface : surfaces) {
                builder.addTarget(surface);
            }
            return builder;
        } catch (CameraAccessException e) {
            // Rethrown unchecked-style so callers can still catch CameraAccessException
            throw sneakyThrow(e);
        }
    }

    public CaptureRequestConfig setCallback(CameraCaptureSession.CaptureCallback callback) {
        this.callback = callback;
        return this;
    }

    public <T> CaptureRequestConfig removeParam(CaptureRequest.Key<T> key) {
        params.remove(key);
        return this;
    }

    public <T> CaptureRequestConfig setParam(CaptureRequest.Key<T> key, T value) {
        // A null key is ignored; a null value is stored and applied as it is.
        if(key != null) {
            params.put(key, new ConfigEntry<>(key, value));
        }
        return this;
    }

    public CaptureRequestConfig addSurface(Surface surface) {
        surfaces.add(surface);
        return this;
    }

    /**
     * Appends rather than replaces, so callers clear the list first if they want only this
     * config's surfaces. A null list does nothing.
     */
    public void copySurfaces(List<Surface> targetList) {
        if(targetList != null) {
            targetList.addAll(surfaces);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
