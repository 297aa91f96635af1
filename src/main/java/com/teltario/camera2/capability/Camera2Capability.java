/*
 * Answers capability queries for one camera from its CameraCharacteristics. Most answers read one
 * characteristic and fall back to false, 0, null or an empty list when it is absent. The
 * constructor precomputes zoom rectangles from the active array size and the max digital zoom. It
 * creates the vendor key table and the property-based feature flags only once, in static fields
 * shared by every instance. Beauty, portrait, bokeh, scene-mode and lens-type answers come from
 * those flags keyed by this camera's id, while getCamcorderProfile combines CamcorderProfile,
 * CamcorderProfileFeature's frame rates and the high-speed ranges of the stream configuration map.
 */
package com.teltario.camera2.capability;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.imaging.ZoomRectMap;
import com.teltario.camera2.util2.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Camera2Capability extends CapabilityProvider {
    /**
     * Static and created by the first instance's constructor, so every later camera reuses the
     * keys found in the first camera's characteristics.
     */
    private static AsusCaptureKeys vendorKeys = null;
    /**
     * Also static: the system properties are parsed once and then queried per camera id.
     */
    private static FeatureFlags beautyConfig = null;
    /**
     * Holds "-1" until the constructor stores the given id; getCamcorderProfile parses this value
     * as an integer.
     */
    private String cameraId = "-1";
    private CameraCharacteristics characteristics = null;
    /**
     * Filled by computeZoomRegions during construction and handed out unchanged by getZoomRegions.
     */
    private TreeMap<Integer, Rect> zoomRegions = null;

    public Camera2Capability(String cameraId, CameraCharacteristics characteristics, CameraDefaults cameraDefaults) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        // Must run after characteristics is stored, because computeZoomRegions reads from it. The
        // frame-rate limit from CameraDefaults is passed through to ZoomRectMap.
        this.computeZoomRegions(cameraDefaults.getFrameRateLimit());

        if (vendorKeys == null)
            vendorKeys = new AsusCaptureKeys(this.characteristics);
        if (beautyConfig == null)
            beautyConfig = new FeatureFlags();
    }

    private TreeMap<Integer, Rect> computeZoomRegions(Integer previewFrameRate) {
        // Starts as an empty map, so getZoomRegions returns an empty map rather than null when the
        // camera reports no max digital zoom.
        zoomRegions = new TreeMap();
        Float maxZoom = this.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (this.characteristics != null && maxZoom != null) {
            zoomRegions = ZoomRectMap.buildZoomRects(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE), maxZoom, previewFrameRate);
        }
        return zoomRegions;
    }

    // Only these qualities accept a custom video frame rate.
    private boolean isHighSpeedSessionMode(int quality, int videoFrameRate) {
        boolean isValidSessionParameter = false;

        switch (quality) {
            case CamcorderProfile.QUALITY_720P:
            case CamcorderProfile.QUALITY_1080P:
                isValidSessionParameter = true;
                break;
        }

        return isValidSessionParameter;
    }

    /**
     * Returns true only when the high-speed ranges for this exact size contain a fixed range whose
     * lower and upper bounds both equal videoFrameRate. For 1280x720 at 120 fps, a listed range
     * [120, 120] matches, while [30, 120] does not.
     */
    private boolean supportsHighSpeedFps(int videoWidth, int videoHeight, int videoFrameRate) {
        StreamConfigurationMap configs = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size videoSize = null;

        if (configs != null) {
            try {
                videoSize = new Size(videoWidth, videoHeight);
                // getHighSpeedVideoFpsRangesFor throws IllegalArgumentException for a size with no
                // high-speed support; the catch turns that into a logged warning and false.
                for (Range<Integer> range : configs.getHighSpeedVideoFpsRangesFor(videoSize)) {
                    if (range.getLower() == videoFrameRate && range.getUpper() == videoFrameRate)
                        return true;
                }
            } catch (IllegalArgumentException e) {
                StringBuilder warning = new StringBuilder();
                warning.append("CameraId: ").append(cameraId);
                warning.append(", videoFrameRate: ").append(videoFrameRate);
                warning.append(", ").append(e.getMessage());
                AppLog.logWarning("AsusCameraCapability", warning.toString());
                return false;
            }
        }
        // videoSize stays null only when the configuration map was missing. The debug line is
        // therefore written only when the size was checked and no exact range matched.
        if (videoSize != null) {
            StringBuilder debug = new StringBuilder();
            debug.append("CameraId: ").append(cameraId);
            debug.append(", videoFrameRate: ").append(videoFrameRate);
            debug.append(", Size ").append(videoSize).append(" does not support high speed video recording.");
            AppLog.logDebug("AsusCameraCapability", debug.toString());
        }
        return false;
    }

    /**
     * Only FULL and LEVEL_3 count; LIMITED, LEGACY or an unreported level yield false. This result
     * also gates getSensitivityRange and getExposureTimeRange.
     */
    public boolean hasFullHardwareLevel() {
        if (characteristics == null)
            return false;
        Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level != null && (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3))
            return true;

        return false;
    }

    @Override
    public float getMinFocusDistance() {
        if (characteristics != null) {
            Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            if (minFocusDistance != null)
                return minFocusDistance.floatValue();
        }
        // Returns 0 when the lens does not report a minimum focus distance.
        return 0.0f;
    }

    /**
     * Returns the profile for the quality level, with the level's frame rate applied when it has one.
     */
    @Override
    public CamcorderProfile getCamcorderProfile(CamcorderProfileFeature.QualityLevel qualityLevel) {
        // Parsed outside the try block, so a non-numeric id throws NumberFormatException to the
        // caller instead of returning null.
        int cameraId = Integer.valueOf(getCameraId());
        int quality = qualityLevel.getProfileQuality();
        if (CamcorderProfile.hasProfile(cameraId, quality) == false)
            return null;

        try {
            CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);

            // A frame rate of 0 or less leaves the profile's own rate untouched, and only the
            // hasProfile check applies.
            int videoFrameRate = CamcorderProfileFeature.getFps(qualityLevel);
            if (videoFrameRate > 0) {
                // When isHighSpeed accepts the rate, the profile's own frame size must offer a
                // fixed range of exactly that rate. After that, any quality other than 720P or
                // 1080P returns null; for example, QUALITY_480P with a positive rate never gets a
                // profile.
                if (CamcorderProfileFeature.isHighSpeed(videoFrameRate)
                        && !supportsHighSpeedFps(profile.videoFrameWidth, profile.videoFrameHeight, videoFrameRate))
                    return null;
                if (!isHighSpeedSessionMode(quality, videoFrameRate))
                    return null;
                // The profile object obtained above is changed in place to carry the requested
                // rate.
                profile.videoFrameRate = videoFrameRate;
            }

            return profile;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getCameraId() {
        return cameraId;
    }

    @Override
    public List<Size> getOutputSizes3(int imageFormat) {
        // Copies the supported sizes into a new list. The list stays empty when characteristics is
        // null or getOutputSizes returns null for a format that is not an output.
        ArrayList outputSizes = new ArrayList();
        if (characteristics != null) {
            Size[] supportedSize = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(imageFormat);
            if (supportedSize != null) {
                outputSizes.ensureCapacity(supportedSize.length);
                for (Size size : supportedSize) {
                    outputSizes.add(size);
                }
            }
        }

        return outputSizes;
    }

    @Override
    public <T> List<Size> getOutputSizesFor(Class<T> klass) {
        // Same copy as getOutputSizes3, but sizes are looked up by output class instead of by
        // format constant.
        ArrayList outputSizes = new ArrayList();
        if (characteristics != null) {
            Size[] supportedSize = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(klass);
            if (supportedSize != null) {
                outputSizes.ensureCapacity(supportedSize.length);
                for (Size size : supportedSize) {
                    outputSizes.add(size);
                }
            }
        }

        return outputSizes;
    }

    @Override
    public List<Integer> getOutputFormats2() {
        // Empty when characteristics is null or no formats come back; otherwise the formats are
        // kept in the order the map lists them.
        ArrayList outputFormats = new ArrayList();
        if (characteristics != null) {
            int[] supportedFormats = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputFormats();
            if (supportedFormats != null) {
                outputFormats.ensureCapacity(supportedFormats.length);
                for (int format : supportedFormats) {
                    outputFormats.add(format);
                }
            }
        }

        return outputFormats;
    }

    @Override
    public List<Integer> getAfModes() {
        // Empty when the AF modes are not reported.
        ArrayList afModes = new ArrayList();
        if (characteristics != null) {
            int[] supportedAfModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (supportedAfModes != null) {
                afModes.ensureCapacity(supportedAfModes.length);
                for (int afMode : supportedAfModes) {
                    afModes.add(afMode);
                }
            }
        }

        return afModes;
    }

    @Override
    public boolean hasFlash() {
        if (characteristics != null)
            return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        return false;
    }

    @Override
    public TreeMap<Integer, Rect> getZoomRegions() {
        // Returns the field itself, so any change a caller makes to the map is seen by every later
        // caller.
        return zoomRegions;
    }

    @Override
    public boolean hasAutoFocus() {
        // True only when more than one AF mode is listed. A single mode, whether OFF or another,
        // and a null or empty array all end at false.
        if (characteristics != null) {
            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modes == null) {
                return false;
            } else if (modes.length == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                return false;
            } else if (modes.length > 1) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Integer getLensFacing() {
        if (characteristics != null) {
            return characteristics.get(CameraCharacteristics.LENS_FACING);
        }
        return null;
    }

    @Override
    public boolean hasDigitalZoom() {
        // True when a max digital zoom is reported and is above 0.
        Float maxZoom = this.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return characteristics != null && maxZoom != null && maxZoom.floatValue() > 0;
    }

    @Override
    public boolean hasExposureCompensation() {
        Range<Integer> compensationRange = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational step = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Needs a step and a range whose lower and upper bounds are both nonzero. A device
        // reporting [-12, 12] with a step of 1/6 qualifies, while [0, 0] means no compensation.
        boolean supportsEV = compensationRange != null &&
                (((Integer)compensationRange.getLower()).intValue() != 0 && ((Integer)compensationRange.getUpper()).intValue() != 0) &&
                (step != null);
        return characteristics != null && supportsEV;
    }

    @Override
    public Float getExposureCompensationStep() {
        Rational step = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // The step is a Rational turned into a float; a step of 1/3 comes back as about 0.333.
        if (characteristics != null && step != null)
            return step.floatValue();
        return null;
    }

    @Override
    public Range<Integer> getExposureCompensationRange() {
        Range<Integer> compensationRange = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (characteristics != null && compensationRange != null)
            return compensationRange;
        return null;
    }

    @Override
    public Integer getSensorOrientation() {
        if (characteristics != null)
            return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return null;
    }

    @Override
    public int getMaxAeRegions() {
        if (characteristics != null)
            return characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return 0;
    }

    @Override
    public List<Integer> getVideoStabilizationModes() {
        ArrayList<Integer> modes = new ArrayList();
        if (this.characteristics != null) {
            int[] supportedModes = this.characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            if (supportedModes != null) {
                // The list receives the mode values in the order the characteristic lists them; an
                // unreported array leaves it empty.
                for (int effectMode = 0; effectMode < supportedModes.length; effectMode++) {
                    modes.add(supportedModes[effectMode]);
                }
            }
        }

        return modes;
    }

    @Override
    public AsusCaptureKeys getVendorKeys() {
        // The same shared instance is returned for every camera.
        return vendorKeys;
    }

    @Override
    public boolean isPreviewBeautySupported() {
        // FeatureFlags creates a default entry for an id never named in the properties. An
        // unlisted camera therefore reads as false here and in the other flag checks below, and as
        // "" for the lens type.
        return beautyConfig.isPreviewBeautyEnabled(getCameraId());
    }

    @Override
    public boolean isVideoBeautySupported() {
        return beautyConfig.isVideoBeautyEnabled(getCameraId());
    }

    @Override
    public boolean isPreviewYellowTingeReduceSupported() {
        return beautyConfig.isPreviewYellowTingeReduced(getCameraId());
    }

    @Override
    public boolean isVideoYellowTingeReduceSupported() {
        return beautyConfig.isVideoYellowTingeReduced(getCameraId());
    }

    @Override
    public boolean isPreviewPortraitSupported() {
        return beautyConfig.isPortraitEnabled(getCameraId());
    }

    @Override
    public boolean isDualBokehSupported() {
        return beautyConfig.isDualBokehEnabled(getCameraId());
    }

    @Override
    public boolean isSceneModeSupported() {
        return beautyConfig.isSceneModeEnabled(getCameraId());
    }

    @Override
    public String getLensType() {
        return beautyConfig.getLensType(getCameraId());
    }

    @Override
    public boolean isHardwareLevelFull() {
        return hasFullHardwareLevel();
    }

    @Override
    public Range<Integer> getSensitivityRange() {
        // Only FULL or LEVEL_3 devices get a range; others receive null even if they report one.
        // getExposureTimeRange applies the same rule.
        if (hasFullHardwareLevel()) {
            return (Range) characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        }

        return null;
    }

    @Override
    public Range<Long> getExposureTimeRange() {
        if (hasFullHardwareLevel()) {
            return (Range) characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        }

        return null;
    }
}
