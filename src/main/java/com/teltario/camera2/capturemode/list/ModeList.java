/*
 * Holds, for each camera on the device, the capture modes it offers, keyed first by camera id and
 * then by capture mode. The constructor reads every camera's characteristics, wraps them in a
 * capability provider that shares one CameraDefaults, and calls the subclass's buildModes, which
 * registers modes through addMode. Lookups return newly built lists, with the auto capture mode
 * placed first.
 */
package com.teltario.camera2.capturemode.list;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import com.teltario.camera2.capability.Camera2Capability;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.FeatureDependencyMap;
import com.teltario.camera2.util2.AppLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class ModeList {
    /**
     * A camera gets an inner map as soon as addMode is called for it, even if every mode turns out
     * unavailable. An empty inner map therefore means modes were tried and all were rejected.
     */
    protected HashMap<String, HashMap<CaptureMode, CameraModes>> modesByCamera = new HashMap<>();
    protected HashMap<String, CapabilityProvider> cameras = new HashMap<>();
    /**
     * One defaults object is shared by every camera's capability provider and by every mode built
     * from those providers.
     */
    protected CameraDefaults settings = new CameraDefaults();
    protected FeatureDependencyMap capabilities;

    public ModeList(Context context) {
        String[] cameraIdList = CameraUtils.getCameraIdList(context);
        for (String cameraId : cameraIdList) {
            CameraCharacteristics specs = CameraUtils.getCameraCharacteristics(context, cameraId);
            // Cameras whose characteristics come back null are skipped, so they get neither a
            // capability provider nor any modes.
            if (specs != null) {
                CapabilityProvider camera = new Camera2Capability(cameraId, specs, settings);
                cameras.put(cameraId, camera);
                // buildModes is called from this constructor, so subclasses see modesByCamera,
                // cameras and settings already set, but capabilities is still null.
                buildModes(camera, settings);
            }
        }
        capabilities = new FeatureDependencyMap();
    }

    protected abstract void buildModes(CapabilityProvider sessionSpecs, CameraDefaults settings);

    protected final boolean addMode(CameraModes mode) {
        if (mode != null) {
            String cameraId = mode.getCameraId();
            HashMap<CaptureMode, CameraModes> modes = modesByCamera.get(cameraId);
            if (modes == null) {
                modes = new HashMap<>();
                modesByCamera.put(mode.getCameraId(), modes);
            }
            // The mode's own feature state decides availability. An unavailable mode is logged,
            // not stored, and the method returns false. A second mode with the same capture mode
            // replaces the first.
            if (mode.getModeInfo().isAvailable()) {
                modes.put(mode.getCaptureMode(), mode);
                return true;
            } else {
                AppLog.logInfo("AbstractModeList", "Failed to add mode to ModeList, cameraId: " + cameraId + " modeId: " + mode.getCaptureMode());
            }
        }
        return false;
    }

    public CameraModes getMode(String cameraId, CaptureMode modeId) {
        // Returns null when either the camera id or the capture mode is unknown.
        if (modesByCamera.containsKey(cameraId)) {
            HashMap<CaptureMode, CameraModes> modes = modesByCamera.get(cameraId);
            if (modes != null && modes.containsKey(modeId)) {
                return modes.get(modeId);
            }
        }
        return null;
    }
    
    public LinkedList<AbstractModeInfo> getModeInstances(String cameraId) {
        LinkedList<CameraModes> modeList = getModes(cameraId);
        LinkedList<AbstractModeInfo> modeInfoList = new LinkedList<>();
        for (CameraModes mode : modeList)
            modeInfoList.add(mode.getModeInfo());
        return modeInfoList;
    }
    
    /**
     * Lists only cameras that have an entry in modesByCamera, so a camera that buildModes gave no
     * modes is missing here even though getCamera can still return it.
     */
    public LinkedList<String> getCameraIds() {
        LinkedList<String> cameraIds = new LinkedList<>();
        for (String id : modesByCamera.keySet())
            cameraIds.add(id);
        return cameraIds;
    }
    
    public LinkedList<CameraModes> getModes(String cameraId) {
        LinkedList<CameraModes> modeList = new LinkedList<>();
        if (modesByCamera.containsKey(cameraId)) {
            for (CameraModes camera : modesByCamera.get(cameraId).values())
                modeList.add(camera);
        }
        // Collections.sort is stable and the comparator ties every other pair, so only the auto
        // mode moves to the front; the other modes keep the HashMap's iteration order.
        Collections.sort(modeList, (mode1, mode2) -> compareModes(mode1, mode2));
        return modeList;
    }

    // Auto capture mode is always sorted first
    private static int compareModes(CameraModes mode1, CameraModes mode2) {
        if (mode1.getCaptureMode() == CaptureMode.AUTO_CAPTURE_MODE)
            return -1;
        if (mode2.getCaptureMode() == CaptureMode.AUTO_CAPTURE_MODE)
            return 1;
        return 0;
    }
    
    public CameraDefaults getSettings() { return settings; }
    
    public CapabilityProvider getCamera(String cameraId) { return cameras.get(cameraId); }
    
    public FeatureDependencyMap getCapabilities() { return capabilities; }
}
