/*
 * Stores camera settings as typed values in one android.os.Bundle, under string keys built by the
 * nested PrefKeys class. Each setter asks the shared static PrefKeys instance for a key and stores
 * the enum's ordinal, a Size or a String. Each getter rebuilds the same key and maps the stored
 * int back through the enum's fromIndex or fromOrdinal, using a default or a -1 marker when
 * nothing is stored. Keys are global, per camera, or per camera and capture mode. Both keys and
 * values use enum ordinals, so reordering an enum changes what stored entries mean.
 */
package com.teltario.camera2.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;

import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.AntiBandingFeature.AntiBandingMode;
import com.teltario.camera2.feature.AutoBeautifyFeature.AutoBeautifyMode;
import com.teltario.camera2.feature.AuxiliaryLineFeature.AuxiliaryLineMode;
import com.teltario.camera2.feature.BokehFeature.BokehMode;
import com.teltario.camera2.feature.CamcorderProfileFeature.QualityLevel;
import com.teltario.camera2.feature.CameraSoundFeature.CameraSoundMode;
import com.teltario.camera2.feature.ColorTemperatureFeature.ColorTemperatureMode;
import com.teltario.camera2.feature.CountdownFeature.CountdownMode;
import com.teltario.camera2.feature.ExposureCompensationFeature.ExposureCompensation;
import com.teltario.camera2.feature.ExposureTimeFeature.ExposureTime;
import com.teltario.camera2.feature.EyeBeautifyFeature.EyeBeautifyLevel;
import com.teltario.camera2.feature.FaceDetectionFeature.FaceDetectionMode;
import com.teltario.camera2.feature.FileSaveToFeature.FileSaveTo;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.feature.FocusDistanceFeature.FocusDistance;
import com.teltario.camera2.feature.FocusModeFeature.FocusMode;
import com.teltario.camera2.feature.GradienterFeature.GradienterMode;
import com.teltario.camera2.feature.HdrFeature.HdrMode;
import com.teltario.camera2.feature.HistogramFeature.HistogramOption;
import com.teltario.camera2.feature.ImageOptimizationFeature.ImageOptimizationOption;
import com.teltario.camera2.feature.LocationFeature.LocationOption;
import com.teltario.camera2.feature.MeteringModeFeature.MeteringModeOption;
import com.teltario.camera2.feature.PortraitFeature.PortraitOption;
import com.teltario.camera2.feature.RuddyBeautifyFeature.RuddyLevel;
import com.teltario.camera2.feature.SaveAsFlippedFeature.SaveAsFlippedOption;
import com.teltario.camera2.feature.SelfieBeautyFeature.SelfieLevel;
import com.teltario.camera2.feature.SensitivityFeature.IsoValue;
import com.teltario.camera2.feature.SetVolumeKeyAsFeature.VolumeKeyOption;
import com.teltario.camera2.feature.SlenderBeautifyFeature.SlenderLevel;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature.SoftSkinBeautifyLevel;
import com.teltario.camera2.feature.TimeLapseFeature.TimeLapseInterval;
import com.teltario.camera2.feature.TimestampFeature.TimestampState;
import com.teltario.camera2.feature.TouchAutoExposureFeature.TouchAutoExposureState;
import com.teltario.camera2.feature.TouchShutterFeature.TouchShutterState;
import com.teltario.camera2.feature.VideoStabilizationFeature.VideoStabilizationState;
import com.teltario.camera2.feature.WatermarkFeature.WatermarkState;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel;
import com.teltario.camera2.feature.YellowTingeReduceFeature.YellowTingeReduceState;

import java.util.HashMap;

/**
 * Holds settings in an in-memory Bundle. The constructor is package-private, so only classes in
 * this package create instances, and every instance shares the static key builder.
 */
public class CameraPrefs {

    /**
     * Produces the Bundle key for each setting. The only instance is the static keys field, so its
     * cache and its builder are shared by every CameraPrefs.
     */
    public static class PrefKeys {
        /**
         * Reused scratch buffer for composing keys. Because it is shared, it is only touched
         * inside the synchronized buildKey.
         */
        private StringBuilder keyBuilder = new StringBuilder(128);
        
        /**
         * Three-level cache from camera id to mode id to tag, ending in the finished key string,
         * so repeated lookups return the same String without rebuilding it. Entries are never
         * removed, so the cache grows with each distinct camera id, mode and tag combination used.
         */
        private final HashMap<String, HashMap<String, HashMap<String, String>>> cache = new HashMap<String, HashMap<String, HashMap<String, String>>>();
        
        /**
         * Private, so the static field below is the only instance.
         */
        private PrefKeys() {
            
        }
        
        // Builds and caches keys of the form "<cameraId>.<modeOrdinal>.<tag>", using "common" for a missing part
        private synchronized String buildKey(String cameraId, CaptureMode mode, String tag) {
            // Empty or null camera ids share the "common" bucket, so a per-camera key requested
            // without an id lands beside the global ones; for example, getFlashModeKey(null) gives
            // "common.common.flash_mode".
            if (TextUtils.isEmpty(cameraId)) cameraId = "common";
            
            // Missing levels are created on first use. This map and the mode map below are plain
            // HashMaps, which work here because the whole method is synchronized.
            HashMap<String, HashMap<String, String>> cameraIdMap = cache.get(cameraId);
            if(cameraIdMap == null) {
                cameraIdMap = new HashMap<String, HashMap<String, String>>();
                cache.put(cameraId, cameraIdMap);
            }
            
            // The mode part is the enum ordinal, not its name. With an ordinal of 3 and camera
            // "0", a picture size key becomes "0.3.picture_size", so reordering CaptureMode
            // constants points existing keys at different modes.
            final String modeId = mode != null ? String.valueOf(mode.ordinal()) : "common"; 
            HashMap<String, String> modeIdMap = cameraIdMap.get(modeId);
            if(modeIdMap == null) {
                modeIdMap = new HashMap<String, String>();
                cameraIdMap.put(modeId, modeIdMap);
            }
            
            String key = modeIdMap.get(tag);
            // Builds only on a cache miss. An empty or null tag is never built or cached, so such
            // a call returns null.
            if(TextUtils.isEmpty(key) && !TextUtils.isEmpty(tag)) {
                // Clears the previous key from the shared buffer before appending.
                keyBuilder.setLength(0);
                keyBuilder.append(cameraId)
                          .append(".").append(modeId)
                          .append(".").append(tag);
                key = keyBuilder.toString();
                // Caches under the raw tag, so the next call with the same camera, mode and tag
                // skips the builder.
                modeIdMap.put(tag, key);
            }
            
            return key;
        }
        
        /**
         * Folds the auto, pro and intent photo modes into AUTO_CAPTURE_MODE, so those three share
         * one preview size and one picture size per camera; other modes keep their own key. The
         * mode must not be null, because switching on a null enum throws NullPointerException.
         */
        private CaptureMode normalizeCaptureMode(CaptureMode mode) {
            // normalize capture mode
            switch (mode) {
            case AUTO_CAPTURE_MODE:
            case PRO_CAPTURE_MODE:
            case INTENT_CAPTURE_MODE:
                mode = CaptureMode.AUTO_CAPTURE_MODE;
                break;
            default:
                break;
            }
            return mode;
        }
        
        /**
         * Folds the auto, pro and intent modes, photo and video alike, into AUTO_VIDEO_MODE, so
         * all six share one camcorder profile per camera. For example, PRO_CAPTURE_MODE and
         * INTENT_VIDEO_MODE read the same entry. A null mode throws NullPointerException from the
         * switch.
         */
        private CaptureMode normalizeVideoMode(CaptureMode mode) {
            // normalize capture mode
            switch (mode) {
            case AUTO_CAPTURE_MODE:
            case PRO_CAPTURE_MODE:
            case INTENT_CAPTURE_MODE:
            case AUTO_VIDEO_MODE:
            case PRO_VIDEO_MODE:
            case INTENT_VIDEO_MODE:
                mode = CaptureMode.AUTO_VIDEO_MODE;
                break;
            default:
                break;
            }
            return mode;
        }
        
        /**
         * Global keys like this one pass no camera id or mode, so they resolve to
         * "common.common.<tag>", here "common.common.auxiliary_line_type". One value then applies
         * across all cameras and modes.
         */
        public String getAuxiliaryLineKey() {
            return buildKey(null, null, "auxiliary_line_type");
        }

        public String getHistogramKey() {
            return buildKey(null, null, "histogram");
        }

        public String getImageOptimizationKey() {
            return buildKey(null, null, "image_optimization");
        }

        public String getVideoStabilizationKey() {
            return buildKey(null, null, "video_stabilization");
        }
        
        public String getGradienterKey() {
            return buildKey(null, null, "gradienter");
        }

        public String getMeteringModeKey() {
            return buildKey(null, null, "metering_mode");
        }
        
        public String getTimeLapseIntervalKey() {
            return buildKey(null, null, "time_lapse_interval");
        }

        public String getPortraitModeKey() {
            return buildKey(null, null, "portrait");
        }

        public String getBokehKey() {
            return buildKey(null, null, "bokeh");
        }

        public String getTouchShutterModeKey() {
            return buildKey(null, null, "touch_shutter_mode");
        }

        public String getTouchAutoExposureKey() {
            return buildKey(null, null, "touch_auto_exposure");
        }

        public String getVolumeKeyActionKey() {
            return buildKey(null, null, "set_volume_key_as_option");
        }

        public String getCameraSoundKey() {
            return buildKey(null, null, "camera_sound_on");
        }
        
        public String getFileSaveToKey() {
            return buildKey(null, null, "file_save_to");
        }
        
        public String getSaveAsFlippedKey() {
            return buildKey(null, null, "save_as_flipped");
        }
        
        public String getCountdownKey() {
            return buildKey(null, null, "countdown");
        }

        public String getLocationKey() {
            return buildKey(null, null, "location");
        }

        /**
         * Keyed by camera and normalized capture mode. For example, camera "1" in PRO_CAPTURE_MODE
         * resolves to the same key as camera "1" in AUTO_CAPTURE_MODE.
         */
        public String getPreviewSizeKey(String newCameraId, CaptureMode captureMode) {
            return buildKey(newCameraId, normalizeCaptureMode(captureMode), "preview_size");
        }

        public String getPictureSizeKey(String newCameraId, CaptureMode captureMode) {
            return buildKey(newCameraId, normalizeCaptureMode(captureMode), "picture_size");
        }

        public String getFaceDetectionKey() {
            return buildKey(null, null, "face_detection_mode");
        }

        public String getWatermarkKey() {
            return buildKey(null, null, "watermark");
        }

        public String getTimestampKey() {
            return buildKey(null, null, "timestamp");
        }

        public String getSelfieBeautyKey() {
            return buildKey(null, null, "selfie_beauty");
        }
        
        public String getRuddyBeautifyKey() {
            return buildKey(null, null, "ruddy_beautify");
        }

        public String getAutoBeautifyKey() {
            return buildKey(null, null, "auto_beautify");
        }
        
        public String getSoftSkinBeautifyKey() {
            return buildKey(null, null, "soft_skin_beautify");
        }
        
        public String getWhiteSkinBeautifyKey() {
            return buildKey(null, null, "white_skin_beautify");
        }
        
        public String getYellowTingeReduceKey() {
            return buildKey(null, null, "yellow_tinge_reduce");
        }
        
        public String getEyeBeautifyKey() {
            return buildKey(null, null, "eye_beautify");
        }
        
        public String getSlenderBeautifyKey() {
            return buildKey(null, null, "slender_beautify");
        }
        
        public String getAntiBandingKey() {
            return buildKey(null, null, "anti_banding_mode");
        }

        /**
         * Uses the video normalization rather than the capture one, so the photo variants also map
         * to the AUTO_VIDEO_MODE bucket.
         */
        public String getCamcorderProfileKey(String newCameraId, CaptureMode captureMode) {
            return buildKey(newCameraId, normalizeVideoMode(captureMode), "camcorder_profile");
        }

        public String getAppVersionNameKey() {
            return buildKey(null, null, "app_version_name");
        }
        
        /**
         * Keyed per camera but not per mode: the mode part is always "common", as in
         * "0.common.favorite_mode".
         */
        public String getFavoriteModeKey(String cameraId) {
            return buildKey(cameraId, null, "favorite_mode");
        }

        public String getFlashModeKey(String newCameraId) {
            return buildKey(newCameraId, null, "flash_mode");
        }

        public String getHdrModeKey(String newCameraId) {
            return buildKey(newCameraId, null, "hdr_mode");
        }

        /**
         * The mode is passed without normalization, so the auto, pro and intent capture modes each
         * keep a separate focus mode. A null mode falls back to "common" instead of throwing,
         * unlike the size and camcorder keys.
         */
        public String getFocusModeKey(String cameraId, CaptureMode captureMode) {
            return buildKey(cameraId, captureMode, "focus_mode");
        }
        
        public String getExposureTimeKey(String cameraId) {
            return buildKey(cameraId, null, "exposure_time");
        }

        public String getSensitivityKey(String cameraId) {
            return buildKey(cameraId, null, "sensitivity");
        }
        
        public String getColorTemperatureKey(String cameraId) {
            return buildKey(cameraId, null, "color_temperature");
        }

        public String getExposureCompensationKey(String cameraId) {
            return buildKey(cameraId, null, "exposure_compensation");
        }

        public String getFocusDistanceKey(String cameraId) {
            return buildKey(cameraId, null, "focus_distance");
        }
    }
    
    /**
     * The single shared key builder. Its synchronized buildKey locks on this object, so key
     * lookups from all CameraPrefs instances run one at a time.
     */
    private final static PrefKeys keys = new PrefKeys();
    
    public static PrefKeys getKeys() {
        return keys;
    }
    
    /**
     * All values live here as ints, Sizes or Strings. Nothing in this class writes them elsewhere,
     * and getBundle hands out this same object, so edits made through it are seen by the getters.
     */
    private final Bundle bundle = new Bundle();
    
    CameraPrefs() {
        
    }
    
    /**
     * Returns the live Bundle, not a copy.
     */
    Bundle getBundle() {
        return this.bundle;
    }
    
    Size getPreviewSize(String cameraId, CaptureMode mode) {
        final String key = keys.getPreviewSizeKey(cameraId, mode);
        // Bundle.getSize returns null when no size was stored, so callers must handle a missing
        // preview size.
        return bundle.getSize(key);
    }
    
    void setPreviewSize(String cameraId, CaptureMode mode, Size size) {
        final String key = keys.getPreviewSizeKey(cameraId, mode);
        // Overwrites the size stored for the normalized mode, so setting a size in
        // PRO_CAPTURE_MODE also changes what AUTO_CAPTURE_MODE reads for that camera.
        bundle.putSize(key, size);
    }
    
    public Size getPictureSize(String cameraId, CaptureMode mode) {
        final String key = keys.getPictureSizeKey(cameraId, mode);
        // Returns null when no picture size was stored for this camera and normalized mode.
        return bundle.getSize(key);
    }
    
    void setPictureSize(String cameraId, CaptureMode mode, Size size) {
        final String key = keys.getPictureSizeKey(cameraId, mode);
        bundle.putSize(key, size);
    }
    
    ColorTemperatureMode getColorTemperature(String cameraId) {
        final String key = keys.getColorTemperatureKey(cameraId);
        // When nothing is stored, falls back to the ordinal of COLOR_TEMPERATURE_AUTO, so an
        // absent entry reads as auto.
        return ColorTemperatureMode.fromIndex(bundle.getInt(key, ColorTemperatureMode.COLOR_TEMPERATURE_AUTO.ordinal()));
    }
    
    void setColorTemperature(String cameraId, ColorTemperatureMode mode) {
        final String key = keys.getColorTemperatureKey(cameraId);
        bundle.putInt(key, mode.ordinal());
    }
    
    FlashMode getFlashMode(String cameraId) {
        final String key = keys.getFlashModeKey(cameraId);
        // -1 marks "never set", so the getter returns null rather than a default and leaves the
        // choice to the caller. Any stored ordinal goes through FlashMode.fromIndex.
        final int ordinal = bundle.getInt(key, -1);
        return ordinal != -1 ? FlashMode.fromIndex(ordinal) : null;
    }
    
    void setFlashMode(String cameraId, FlashMode flashMode) {
        final String key = keys.getFlashModeKey(cameraId);
        // flashMode must be non-null, since its ordinal is read. The value is stored per camera,
        // so each camera id keeps its own flash mode.
        bundle.putInt(key, flashMode.ordinal());
    }
    
    HdrMode getHdrMode(String cameraId) {
        final String key = keys.getHdrModeKey(cameraId);
        final int ordinal = bundle.getInt(key, -1);
        // Uses the same -1 marker as the flash mode, so an unset HDR mode reads as null.
        return ordinal != -1 ? HdrMode.fromOrdinal(ordinal) : null;
    }

    void setHdrMode(String cameraId, HdrMode hdrMode) {
        final String key = keys.getHdrModeKey(cameraId);
        bundle.putInt(key, hdrMode.ordinal());
    }

    ExposureCompensation getExposureCompensation(String cameraId) {
        final String key = keys.getExposureCompensationKey(cameraId);
        // An unset entry reads as the ordinal of EV_0.
        final int position = bundle.getInt(key, ExposureCompensation.EV_0.ordinal());
        return ExposureCompensation.fromIndex(position);
    }
    
    void setExposureCompensation(String cameraId, ExposureCompensation ec) {
        final String key = keys.getExposureCompensationKey(cameraId);
        bundle.putInt(key, ec.ordinal());
    }
    
    ExposureTime getExposureTime(String cameraId) {
        final String key = keys.getExposureTimeKey(cameraId);
        // Per camera; an unset entry reads as ExposureTime.AUTO.
        final int ordinal = bundle.getInt(key, ExposureTime.AUTO.ordinal());
        return ExposureTime.fromIndex(ordinal);
    }
    
    void setExposureTime(String cameraId, ExposureTime exposureTime) {
        final String key = keys.getExposureTimeKey(cameraId);
        bundle.putInt(key, exposureTime.ordinal());
    }
    
    WatermarkState getWatermark() {
        final String key = keys.getWatermarkKey();
        // Global; an unset entry reads as WATERMARK_OFF.
        final int ordinal = bundle.getInt(key, WatermarkState.WATERMARK_OFF.ordinal());
        return WatermarkState.fromOrdinal(ordinal);
    }
    
    void setWatermark(WatermarkState state) {
        final String key = keys.getWatermarkKey();
        bundle.putInt(key, state.ordinal());
    }
    
    FaceDetectionMode getFaceDetection() {
        final String key = keys.getFaceDetectionKey();
        final int ordinal = bundle.getInt(key, -1);
        // Global with the -1 marker, so it reads null until it is first set.
        return ordinal != -1 ? FaceDetectionMode.fromIndex(ordinal) : null;
    }
    
    void setFaceDetection(FaceDetectionMode faceDetectionMode) {
        final String key = keys.getFaceDetectionKey();
        bundle.putInt(key, faceDetectionMode.ordinal());
    }
    
    TouchShutterState getTouchShutterMode() {
        final String key = keys.getTouchShutterModeKey();
        // An unset entry reads as TOUCH_SHUTTER_OFF.
        final int ordinal = bundle.getInt(key, TouchShutterState.TOUCH_SHUTTER_OFF.ordinal());
        return TouchShutterState.fromOrdinal(ordinal);
    }
    
    void setTouchShutter(TouchShutterState state) {
        final String key = keys.getTouchShutterModeKey();
        bundle.putInt(key, state.ordinal());
    }

    FocusMode getFocusMode(String cameraId, CaptureMode mode) {
        final String key = keys.getFocusModeKey(cameraId, mode);
        // Unlike the flash and HDR getters, the -1 from an unset key is passed straight to
        // FocusMode.fromIndex instead of being turned into null here.
        final int ordinal = bundle.getInt(key, -1);
        return FocusMode.fromIndex(ordinal);
    }
    
    void setFocusMode(String cameraId, CaptureMode mode, FocusMode focusMode) {
        final String key = keys.getFocusModeKey(cameraId, mode);
        // Stored under the exact mode given, so a focus mode set in PRO_CAPTURE_MODE is not seen
        // from AUTO_CAPTURE_MODE.
        bundle.putInt(key, focusMode.ordinal());
    }
    
    FocusDistance getFocusDistance(String cameraId) {
        final String key = keys.getFocusDistanceKey(cameraId);
        // Per camera; an unset entry reads as FocusDistance.AUTO.
        final int ordinal = bundle.getInt(key, FocusDistance.AUTO.ordinal());
        return FocusDistance.fromIndex(ordinal);
    }
    
    void setFocusDistance(String cameraId, FocusDistance distance) {
        final String key = keys.getFocusDistanceKey(cameraId);
        bundle.putInt(key, distance.ordinal());
    }
    
    void setTouchAutoExposure(TouchAutoExposureState state) {
        // Global key. The state must be non-null, because its ordinal is read.
        final String key = keys.getTouchAutoExposureKey();
        bundle.putInt(key, state.ordinal());
    }

    LocationOption getLocation() {
        final String key = keys.getLocationKey();
        // An unset entry reads as LOCATION_OFF.
        final int ordinal = bundle.getInt(key, LocationOption.LOCATION_OFF.ordinal());
        return LocationOption.fromOrdinal(ordinal);
    }
    
    void setLocation(LocationOption option) {
        final String key = keys.getLocationKey();
        bundle.putInt(key, option.ordinal());
    }

    void setVideoStabilization(VideoStabilizationState state) {
        // Like the other global setters, overwrites any earlier value for the key, so the last
        // call wins for every camera and mode.
        final String key = keys.getVideoStabilizationKey();
        bundle.putInt(key, state.ordinal());
    }
    
    void setGradienter(GradienterMode mode) {
        final String key = keys.getGradienterKey();
        bundle.putInt(key, mode.ordinal());
    }

    void setMeteringMode(MeteringModeOption option) {
        final String key = keys.getMeteringModeKey();
        bundle.putInt(key, option.ordinal());
    }

    void setImageOptimization(ImageOptimizationOption option) {
        final String key = keys.getImageOptimizationKey();
        bundle.putInt(key, option.ordinal());
    }

    void setHistogram(HistogramOption option) {
        final String key = keys.getHistogramKey();
        bundle.putInt(key, option.ordinal());
    }

    void setAuxiliaryLine(AuxiliaryLineMode mode) {
        final String key = keys.getAuxiliaryLineKey();
        bundle.putInt(key, mode.ordinal());
    }
    
    void setAutoBeautify(AutoBeautifyMode mode) {
        final String key = keys.getAutoBeautifyKey();
        bundle.putInt(key, mode.ordinal());
    }

    RuddyLevel getRuddyBeautify() {
        final String key = keys.getRuddyBeautifyKey();
        // The beauty levels default to LEVEL_0 when unset.
        final int ordinal = bundle.getInt(key, RuddyLevel.LEVEL_0.ordinal());
        return RuddyLevel.fromOrdinal(ordinal);
    }
    
    void setRuddyBeautify(RuddyLevel option) {
        final String key = keys.getRuddyBeautifyKey();
        bundle.putInt(key, option.ordinal());
    }
    
    SlenderLevel getSlenderBeauty() {
        final String key = keys.getSlenderBeautifyKey();
        final int ordinal = bundle.getInt(key, SlenderLevel.LEVEL_0.ordinal());
        return SlenderLevel.fromOrdinal(ordinal);
    }
    
    void setSlenderBeauty(SlenderLevel option) {
        final String key = keys.getSlenderBeautifyKey();
        bundle.putInt(key, option.ordinal());
    }

    SoftSkinBeautifyLevel getSoftSkinBeauty() {
        final String key = keys.getSoftSkinBeautifyKey();
        final int ordinal = bundle.getInt(key, SoftSkinBeautifyLevel.LEVEL_0.ordinal());
        return SoftSkinBeautifyLevel.fromOrdinal(ordinal);
    }
    
    void setSoftSkinBeauty(SoftSkinBeautifyLevel option) {
        final String key = keys.getSoftSkinBeautifyKey();
        bundle.putInt(key, option.ordinal());
    }

    WhiteSkinBeautifyLevel getWhiteSkinBeauty() {
        final String key = keys.getWhiteSkinBeautifyKey();
        final int ordinal = bundle.getInt(key, WhiteSkinBeautifyLevel.LEVEL_0.ordinal());
        return WhiteSkinBeautifyLevel.fromOrdinal(ordinal);
    }
    
    void setWhiteSkinBeauty(WhiteSkinBeautifyLevel option) {
        final String key = keys.getWhiteSkinBeautifyKey();
        bundle.putInt(key, option.ordinal());
    }

    void setYellowTingeReduce(YellowTingeReduceState state) {
        final String key = keys.getYellowTingeReduceKey();
        bundle.putInt(key, state.ordinal());
    }

    EyeBeautifyLevel getEyeBeauty() {
        final String key = keys.getEyeBeautifyKey();
        final int ordinal = bundle.getInt(key, EyeBeautifyLevel.LEVEL_0.ordinal());
        // Reads through fromIndex, while the other beauty levels use fromOrdinal; the default is
        // still LEVEL_0.
        return EyeBeautifyLevel.fromIndex(ordinal);
    }
    
    void setEyeBeauty(EyeBeautifyLevel option) {
        final String key = keys.getEyeBeautifyKey();
        bundle.putInt(key, option.ordinal());
    }
    
    void setCamcorderProfile(String cameraId, CaptureMode mode, QualityLevel level) {
        // The key uses the video normalization, so a level set from a photo mode is also read from
        // the matching video bucket.
        final String key = keys.getCamcorderProfileKey(cameraId, mode);
        bundle.putInt(key, level.ordinal());
    }
    
    QualityLevel getCamcorderProfile(String cameraId, CaptureMode mode) {
        final String key = keys.getCamcorderProfileKey(cameraId, mode);
        final int ordinal = bundle.getInt(key, -1);
        // An unset profile reads as null through the -1 marker.
        return ordinal != -1 ? QualityLevel.fromIndex(ordinal) : null;
    }

    SelfieLevel getSelfieBeauty() {
        final String key = keys.getSelfieBeautyKey();
        // Unlike the other beauty levels, an unset selfie level reads as LEVEL_5.
        final int ordinal = bundle.getInt(key, SelfieLevel.LEVEL_5.ordinal());
        return SelfieLevel.fromOrdinal(ordinal);
    }
    
    void setSelfieBeauty(SelfieLevel option) {
        final String key = keys.getSelfieBeautyKey();
        bundle.putInt(key, option.ordinal());
    }

    BokehMode getBokeh() {
        final String key = keys.getBokehKey();
        // An unset entry reads as BOKEH_OFF.
        final int ordinal = bundle.getInt(key, BokehMode.BOKEH_OFF.ordinal());
        return BokehMode.fromIndex(ordinal);
    }
    
    void setBokeh(BokehMode mode) {
        final String key = keys.getBokehKey();
        bundle.putInt(key, mode.ordinal());
    }
    
    PortraitOption getPortraitMode() {
        final String key = keys.getPortraitModeKey();
        // An unset entry reads as PORTRAIT_OFF.
        final int ordinal = bundle.getInt(key, PortraitOption.PORTRAIT_OFF.ordinal());
        return PortraitOption.fromOrdinal(ordinal);
    }
    
    void setPortrait(PortraitOption option) {
        final String key = keys.getPortraitModeKey();
        bundle.putInt(key, option.ordinal());
    }

    TimeLapseInterval getTimeLapseInterval() {
        final String key = keys.getTimeLapseIntervalKey();
        // An unset interval reads as INTERVAL_1000MS.
        final int ordinal = bundle.getInt(key, TimeLapseInterval.INTERVAL_1000MS.ordinal());
        return TimeLapseInterval.fromOrdinal(ordinal);
    }
    
    void setTimeLapseInterval(TimeLapseInterval option) {
        final String key = keys.getTimeLapseIntervalKey();
        bundle.putInt(key, option.ordinal());
    }

    void setFileSaveTo(FileSaveTo fileSaveTo) {
        final String key = keys.getFileSaveToKey();
        bundle.putInt(key, fileSaveTo.ordinal());
    }

    SaveAsFlippedOption getSaveAsFlipped() {
        final String key = keys.getSaveAsFlippedKey();
        // An unset entry reads as SAVE_AS_FLIPPED_ON, so flipping is on by default.
        final int ordinal = bundle.getInt(key, SaveAsFlippedOption.SAVE_AS_FLIPPED_ON.ordinal());
        return SaveAsFlippedOption.fromOrdinal(ordinal);
    }
    
    void setSaveAsFlipped(SaveAsFlippedOption option) {
        final String key = keys.getSaveAsFlippedKey();
        bundle.putInt(key, option.ordinal());
    }

    VolumeKeyOption getVolumeKeyAction() {
        final String key = keys.getVolumeKeyActionKey();
        // An unset entry reads as SET_VOLUME_KEY_AS_SHUTTER.
        final int ordinal = bundle.getInt(key, VolumeKeyOption.SET_VOLUME_KEY_AS_SHUTTER.ordinal());
        return VolumeKeyOption.fromOrdinal(ordinal);
    }
    
    void setVolumeKey(VolumeKeyOption option) {
        final String key = keys.getVolumeKeyActionKey();
        bundle.putInt(key, option.ordinal());
    }

    CameraSoundMode getCameraSound() {
        final String key = keys.getCameraSoundKey();
        // An unset entry reads as CAMERA_SOUND_ON.
        final int ordinal = bundle.getInt(key, CameraSoundMode.CAMERA_SOUND_ON.ordinal());
        return CameraSoundMode.fromIndex(ordinal);
    }
    
    void setCameraSound(CameraSoundMode mode) {
        final String key = keys.getCameraSoundKey();
        bundle.putInt(key, mode.ordinal());
    }

    TimestampState getTimestamp() {
        final String key = keys.getTimestampKey();
        // An unset entry reads as TIMESTAMP_OFF.
        final int ordinal = bundle.getInt(key, TimestampState.TIMESTAMP_OFF.ordinal());
        return TimestampState.fromOrdinal(ordinal);
    }
    
    void setTimestamp(TimestampState state) {
        final String key = keys.getTimestampKey();
        bundle.putInt(key, state.ordinal());
    }
    
    IsoValue getSensitivity(String cameraId) {
        final String key = keys.getSensitivityKey(cameraId);
        // Per camera; an unset entry reads as ISO_AUTO.
        final int ordinal = bundle.getInt(key, IsoValue.ISO_AUTO.ordinal());
        return IsoValue.fromOrdinal(ordinal);
    }
    
    void setSensitivity(String cameraId, IsoValue iso) {
        final String key = keys.getSensitivityKey(cameraId);
        bundle.putInt(key, iso.ordinal());
    }

    AntiBandingMode getAntiBanding() {
        final String key = keys.getAntiBandingKey();
        // An unset entry reads as ANTI_BANDING_60HZ.
        final int ordinal = bundle.getInt(key, AntiBandingMode.ANTI_BANDING_60HZ.ordinal());
        return AntiBandingMode.fromIndex(ordinal);
    }
    
    void setAntiBanding(AntiBandingMode mode) {
        final String key = keys.getAntiBandingKey();
        bundle.putInt(key, mode.ordinal());
    }
    
    void setCountdown(CountdownMode mode) {
        // Global key; the mode must be non-null, because its ordinal is read.
        final String key = keys.getCountdownKey();
        bundle.putInt(key, mode.ordinal());
    }

    CaptureMode getFavoriteMode(String cameraId) {
        final String key = keys.getFavoriteModeKey(cameraId);
        final int ordinal = bundle.getInt(key, -1);
        // An unset entry reads as null. A stored value is a CaptureMode ordinal, so it depends on
        // the enum's order, like the mode part of the keys.
        return ordinal != -1 ? CaptureMode.fromOrdinal(ordinal) : null;
    }

    void setFavoriteMode(String cameraId, CaptureMode favoriteMode) {
        final String key = keys.getFavoriteModeKey(cameraId);
        // Stored per camera, with the mode always "common". favoriteMode must be non-null.
        bundle.putInt(key, favoriteMode.ordinal());
    }

    void setAppVersionName(String versionName) {
        final String key = keys.getAppVersionNameKey();
        // The only String entry, stored under "common.common.app_version_name". Bundle accepts a
        // null versionName as a null mapping.
        bundle.putString(key, versionName);
    }

}
