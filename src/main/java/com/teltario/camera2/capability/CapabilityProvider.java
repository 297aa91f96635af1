/*
 * Declares the capability queries the camera code asks of one camera: sizes, formats, focus,
 * flash, zoom, exposure and vendor features. Each query is left abstract for a subclass such as
 * Camera2Capability to answer from its own metadata and feature flags.
 */
package com.teltario.camera2.capability;

import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Size;

import com.teltario.camera2.feature.CamcorderProfileFeature;

import java.util.List;
import java.util.TreeMap;

public abstract class CapabilityProvider {
    public abstract float getMinFocusDistance();
    /**
     * In Camera2Capability this returns null when the quality has no profile or the requested
     * frame rate is not allowed.
     */
    public abstract CamcorderProfile getCamcorderProfile(CamcorderProfileFeature.QualityLevel qualityLevel);
    public abstract String getCameraId();
    public abstract List<Size> getOutputSizes3(int imageFormat);
    public abstract <T> List<Size> getOutputSizesFor(Class<T> klass);
    public abstract List<Integer> getOutputFormats2();
    public abstract List<Integer> getAfModes();
    public abstract boolean hasFlash();
    /**
     * Zoom rectangles keyed by Integer in a TreeMap, so iteration yields them in ascending key
     * order.
     */
    public abstract TreeMap<Integer, Rect> getZoomRegions();
    public abstract boolean hasAutoFocus();
    public abstract Integer getLensFacing();
    public abstract boolean hasDigitalZoom();
    public abstract boolean hasExposureCompensation();
    public abstract Float getExposureCompensationStep();
    public abstract Range<Integer> getExposureCompensationRange();
    public abstract Integer getSensorOrientation();
    public abstract int getMaxAeRegions();
    public abstract List<Integer> getVideoStabilizationModes();
    public abstract AsusCaptureKeys getVendorKeys();
    public abstract boolean isPreviewBeautySupported();
    public abstract boolean isVideoBeautySupported();
    public abstract boolean isPreviewYellowTingeReduceSupported();
    public abstract boolean isVideoYellowTingeReduceSupported();
    public abstract boolean isPreviewPortraitSupported();
    public abstract boolean isDualBokehSupported();
    public abstract boolean isSceneModeSupported();
    public abstract String getLensType();
    public abstract boolean isHardwareLevelFull();
    public abstract Range<Integer> getSensitivityRange();
    /**
     * Camera2Capability returns null for this and for getSensitivityRange unless the hardware
     * level is FULL or LEVEL_3.
     */
    public abstract Range<Long> getExposureTimeRange();
}
