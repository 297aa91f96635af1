/*
 * Supplies fixed starting values for camera settings: most getters return a static constant, and a
 * few methods choose the preview size, image format, video quality, video size, buffer count and
 * focus mode from the capture mode, the zoom string and the device's supported lists. Instance
 * state is limited to two aspect ratios and a 0x0 size sentinel. The only shared mutable state is
 * the static frame-processor flag, which is filled from a system property on first use. When a
 * list is null or empty, the selection methods fall back to the 0x0 size or to a default constant,
 * except chooseImageFormat, which throws.
 */
package com.teltario.camera2.capability;

import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.util.Size;

import com.teltario.camera2.feature.AntiBandingFeature;
import com.teltario.camera2.feature.AutoBeautifyFeature;
import com.teltario.camera2.feature.AuxiliaryLineFeature;
import com.teltario.camera2.feature.BokehFeature;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.HistogramFeature;
import com.teltario.camera2.feature.ImageOptimizationFeature;
import com.teltario.camera2.feature.LocationFeature;
import com.teltario.camera2.feature.MeteringModeFeature;
import com.teltario.camera2.feature.PortraitFeature;
import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.feature.RuddyBeautifyFeature;
import com.teltario.camera2.feature.SaveAsFlippedFeature;
import com.teltario.camera2.feature.SelfieBeautyFeature;
import com.teltario.camera2.feature.SensitivityFeature;
import com.teltario.camera2.feature.SetVolumeKeyAsFeature;
import com.teltario.camera2.feature.SlenderBeautifyFeature;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature;
import com.teltario.camera2.feature.TimeLapseFeature;
import com.teltario.camera2.feature.TimestampFeature;
import com.teltario.camera2.feature.TouchAutoExposureFeature;
import com.teltario.camera2.feature.TouchShutterFeature;
import com.teltario.camera2.feature.VideoStabilizationFeature;
import com.teltario.camera2.feature.WatermarkFeature;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature;
import com.teltario.camera2.feature.YellowTingeReduceFeature;
import com.teltario.camera2.feature.CameraSoundFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.CountdownFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.ExposureTimeFeature;
import com.teltario.camera2.feature.EyeBeautifyFeature;
import com.teltario.camera2.feature.FaceDetectionFeature;
import com.teltario.camera2.feature.FileSaveToFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.GalleryFeature;
import com.teltario.camera2.feature.GradienterFeature;
import com.teltario.camera2.feature.HdrFeature;

import com.teltario.camera2.capturemode.CameraModes;

import com.teltario.camera2.util2.SystemPropertyReader;

import dit.ditBSP;

import java.util.List;
import java.util.TreeMap;

public class CameraDefaults {
    /**
     * Preferred format for every mode that chooseImageFormat does not map to JPEG; it is kept only
     * if the device list contains it.
     */
    private static final Integer defaultImageFormat = ImageFormat.YUV_420_888;

    /**
     * getAutoFocus returns this on all of its paths, so it sets autofocus for every caller.
     */
    private static final FocusModeFeature.FocusMode defaultAfMode = FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS;
    private static final FlashFeature.FlashMode defaultFlashMode = FlashFeature.FlashMode.FLASH_OFF;
    private static final HdrFeature.HdrMode defaultHdrMode = HdrFeature.HdrMode.HDR_OFF;
    private static final CountdownFeature.CountdownMode defaultCountdown = CountdownFeature.CountdownMode.COUNTDOWN_OFF;
    private static final AntiBandingFeature.AntiBandingMode defaultAntiBanding =
            AntiBandingFeature.AntiBandingMode.ANTI_BANDING_60HZ;
    private static final SetVolumeKeyAsFeature.VolumeKeyOption defaultVolumeKeyAction =
            SetVolumeKeyAsFeature.VolumeKeyOption.SET_VOLUME_KEY_AS_SHUTTER;
    private static final FaceDetectionFeature.FaceDetectionMode defaultFaceDetection = FaceDetectionFeature.FaceDetectionMode.FACE_DETECTION_SIMPLE;
    private static final TouchShutterFeature.TouchShutterState defaultTouchShutter =
            TouchShutterFeature.TouchShutterState.TOUCH_SHUTTER_OFF;
    private static final CameraSoundFeature.CameraSoundMode defaultCameraSound = CameraSoundFeature.CameraSoundMode.CAMERA_SOUND_ON;
    private static final LocationFeature.LocationOption defaultLocation = LocationFeature.LocationOption.LOCATION_OFF;
    private static final SaveAsFlippedFeature.SaveAsFlippedOption defaultSaveFlipped =
            SaveAsFlippedFeature.SaveAsFlippedOption.SAVE_AS_FLIPPED_ON;
    private static final FileSaveToFeature.FileSaveTo defaultFileSaveLocation =
            FileSaveToFeature.FileSaveTo.FILE_SAVE_TO_INTERNAL_STORAGE;
    private static final TimeLapseFeature.TimeLapseInterval defaultInterval = TimeLapseFeature.TimeLapseInterval.INTERVAL_1000MS;
    /**
     * chooseVideoQuality returns this for a null mode, for modes other than time-lapse,
     * slow-motion and beauty video, and for those three when no levels are supplied.
     */
    private static final CamcorderProfileFeature.QualityLevel defaultVideoQuality = CamcorderProfileFeature.QualityLevel.QUALITY_1080P;
    private static final PortraitFeature.PortraitOption defaultPortrait = PortraitFeature.PortraitOption.PORTRAIT_OFF;
    private static final BokehFeature.BokehMode defaultBokeh = BokehFeature.BokehMode.BOKEH_OFF;
    private static final SelfieBeautyFeature.SelfieLevel defaultBeautyLevel = SelfieBeautyFeature.SelfieLevel.LEVEL_5;
    private static final AutoBeautifyFeature.AutoBeautifyMode defaultAutoBeautify = AutoBeautifyFeature.AutoBeautifyMode.AUTO_BEAUTIFY_ON;
    private static final RuddyBeautifyFeature.RuddyLevel defaultSkinLevel = RuddyBeautifyFeature.RuddyLevel.LEVEL_3;
    private static final SoftSkinBeautifyFeature.SoftSkinBeautifyLevel defaultSaturationLevel =
            SoftSkinBeautifyFeature.SoftSkinBeautifyLevel.LEVEL_5;
    private static final WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel defaultContrastLevel =
            WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel.LEVEL_5;
    private static final EyeBeautifyFeature.EyeBeautifyLevel defaultBrightnessLevel =
            EyeBeautifyFeature.EyeBeautifyLevel.LEVEL_0;
    private static final SlenderBeautifyFeature.SlenderLevel defaultSharpnessLevel =
            SlenderBeautifyFeature.SlenderLevel.LEVEL_0;
    private static final YellowTingeReduceFeature.YellowTingeReduceState defaultYellowTinge =
            YellowTingeReduceFeature.YellowTingeReduceState.YELLOW_TINGE_REDUCE_ON;
    private static final FeatureSetting.FeatureType defaultWhiteSkin = FeatureSetting.FeatureType.WHITE_SKIN_BEAUTIFY_FEATURE;
    private static final TouchAutoExposureFeature.TouchAutoExposureState defaultTouchAutoExposure = TouchAutoExposureFeature.TouchAutoExposureState.TOUCH_AUTO_EXPOSURE_ON;
    private static final MeteringModeFeature.MeteringModeOption defaultMeteringMode = MeteringModeFeature.MeteringModeOption.METERING_MODE_CENTER_WEIGHTED;
    private static final ImageOptimizationFeature.ImageOptimizationOption defaultImageOptimization = ImageOptimizationFeature.ImageOptimizationOption.IMAGE_OPTIMIZATION_AUTO;
    private static final VideoStabilizationFeature.VideoStabilizationState defaultVideoStabilization = VideoStabilizationFeature.VideoStabilizationState.VIDEO_STABILIZATION_ON;
    private static final GradienterFeature.GradienterMode defaultGradienter = GradienterFeature.GradienterMode.GRADIENTER_ON;
    private static final HistogramFeature.HistogramOption defaultHistogram = HistogramFeature.HistogramOption.HISTOGRAM_ON;
    private static final ColorTemperatureFeature.ColorTemperatureMode defaultColorTemperature = ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO;
    private static final SensitivityFeature.IsoValue defaultIso = SensitivityFeature.IsoValue.ISO_AUTO;
    private static final ExposureTimeFeature.ExposureTime defaultFocusMode = ExposureTimeFeature.ExposureTime.AUTO;
    private static final FocusDistanceFeature.FocusDistance defaultAwbMode = FocusDistanceFeature.FocusDistance.AUTO;
    private static final ExposureCompensationFeature.ExposureCompensation defaultExposure = ExposureCompensationFeature.ExposureCompensation.EV_0;

    /**
     * Three-state cache: null until the first isFrameProcessorEnabled call reads the property,
     * then TRUE or FALSE. Because it is static, one read serves every CameraDefaults instance.
     */
    private static Boolean frameProcessorEnabled = null;

    /**
     * Ratio that getPreviewSize looks up for any zoom string other than "wide-angle". Its fallback
     * key is also 4:3, so with this value the fallback asks for the same key a second time.
     */
    private RatioFeature.AspectRatio defaultRatio = RatioFeature.AspectRatio.RATIO_FOUR_TO_THREE;
    /**
     * Ratio that getPreviewSize looks up only when the zoom string equals "wide-angle" exactly;
     * TextUtils.equals lets a null zoom through without matching.
     */
    private RatioFeature.AspectRatio wideAngleRatio = RatioFeature.AspectRatio.RATIO_EIGHTEEN_TO_NINE;

    /**
     * 0x0 result that getPreviewSize and chooseVideoSize return when they find no size; the same
     * instance is returned each time.
     */
    private final Size emptySize = new Size(0, 0);

    public GradienterFeature.GradienterMode getGradienter() {
        return defaultGradienter;
    }

    public HistogramFeature.HistogramOption getHistogram() {
        return defaultHistogram;
    }

    public SelfieBeautyFeature.SelfieLevel getBeautyLevel() {
        return defaultBeautyLevel;
    }

    public AutoBeautifyFeature.AutoBeautifyMode getAutoBeautify() {
        return defaultAutoBeautify;
    }

    public RuddyBeautifyFeature.RuddyLevel getSkinLevel() { return defaultSkinLevel; }

    public SoftSkinBeautifyFeature.SoftSkinBeautifyLevel getSaturationLevel() { return defaultSaturationLevel; }

    public WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel getContrastLevel() { return defaultContrastLevel; }

    public EyeBeautifyFeature.EyeBeautifyLevel getBrightnessLevel() { return defaultBrightnessLevel; }

    public SlenderBeautifyFeature.SlenderLevel getSharpnessLevel() { return defaultSharpnessLevel; }

    public YellowTingeReduceFeature.YellowTingeReduceState getYellowTingeReduce() { return defaultYellowTinge; }

    // Read once from the system property and cached afterwards
    public boolean isFrameProcessorEnabled() {
        // The property is read as an int, with -1 when it is absent, and only the value 1 caches
        // true; 0, -1 or any other number caches false.
        if (frameProcessorEnabled == null)
            frameProcessorEnabled = SystemPropertyReader.getInt("ro.asus.camera.use_frame_processor", -1) == 1;
        return frameProcessorEnabled;
    }

    public ColorTemperatureFeature.ColorTemperatureMode getColorTemperature() {
        return defaultColorTemperature;
    }

    public SensitivityFeature.IsoValue getIsoSetting() { return defaultIso; }

    public ExposureTimeFeature.ExposureTime getFocusMode() { return defaultFocusMode; }

    public FocusDistanceFeature.FocusDistance getAwbMode() { return defaultAwbMode; }

    /**
     * Forwards every call to ditBSP.a() with no caching, unlike isFrameProcessorEnabled.
     */
    public boolean isDitSupported() {
        return ditBSP.a();
    }

    public ExposureCompensationFeature.ExposureCompensation getExposureCompensation() {
        return defaultExposure;
    }

    public CountdownFeature.CountdownMode getCountdown() {
        return defaultCountdown;
    }

    /**
     * The zoom string is ignored, so every camera starts in BEAUTY_CAPTURE_MODE.
     */
    public CameraModes.CaptureMode getCaptureMode(String stringZoom) {
        return CameraModes.CaptureMode.BEAUTY_CAPTURE_MODE;
    }

    /**
     * Returns the first size listed for the ratio the zoom string selects, so each array must be
     * ordered by preference. A null map, or no sizes for either the chosen ratio or 4:3, yields
     * the 0x0 emptySize.
     */
    public Size getPreviewSize(String stringZoom, TreeMap<RatioFeature.AspectRatio, Size[]> treeMap) {
        Size sizePick = emptySize;

        if (treeMap != null) {
            Size[] array = treeMap.get(TextUtils.equals("wide-angle", stringZoom) ? wideAngleRatio :
                    defaultRatio);
            // Falls back to 4:3 when the chosen ratio has no entry or an empty array. Example:
            // zoom "wide-angle" with a map holding only 4:3 sizes finds no 18:9 array and returns
            // the first 4:3 size.
            if (array == null || array.length == 0)
                array = treeMap.get(RatioFeature.AspectRatio.RATIO_FOUR_TO_THREE);
            if (array != null && array.length > 0)
                sizePick = array[0];
        }

        return sizePick;
    }

    /**
     * GIF capture gets a single buffer and every other mode gets two. The zoom string is ignored,
     * and mode must be non-null because a switch on a null enum throws NullPointerException.
     */
    public int getBufferCount(String stringZoom, CameraModes.CaptureMode mode) {
        switch (mode) {
            case GIF_CAPTURE_MODE:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Accepts a null mode, unlike getBufferCount and chooseImageFormat. The GIF case and the
     * default path both end in AF_MODE_CONTINUOUS, so every mode, null included, gets continuous
     * autofocus.
     */
    public FocusModeFeature.FocusMode getAutoFocus(CameraModes.CaptureMode mode) {
        if (mode != null) {
            switch (mode) {
                case GIF_CAPTURE_MODE:
                    return FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS; // For continuous auto-focus
                default:
                    break;
            }
        }
        return defaultAfMode;
    }

    /**
     * Picks the preferred format for the mode and keeps it only if the device list offers it;
     * otherwise the list's first entry wins. Example: BOKEH_CAPTURE_MODE with [YUV_420_888, JPEG]
     * gives JPEG, and a default mode with [JPEG, PRIVATE] also gives JPEG, as the first entry,
     * because YUV_420_888 is absent.
     */
    public int chooseImageFormat(CameraModes.CaptureMode mode, List<Integer> integerList) {
        int imageFormat;

        // A null mode throws NullPointerException here, before the list is examined.
        switch (mode) {
            case AUTO_VIDEO_MODE:
            case BOKEH_CAPTURE_MODE:
                imageFormat = ImageFormat.JPEG;
                break;
            default:
                imageFormat = defaultImageFormat;
                break;
        }

        int pickedImageFormat = 0;

        if (integerList != null && integerList.size() > 0) {
            pickedImageFormat = integerList.get(0);
            for (Integer item : integerList) {
                // Comparing an int with an Integer unboxes item, so formats are compared by value,
                // not by reference.
                if (imageFormat == item) {
                    pickedImageFormat = item;
                    break;
                }
            }
        }

        // A null or empty list leaves this at 0 and ends in IllegalArgumentException. A list that
        // starts with 0 (ImageFormat.UNKNOWN) and lacks the preferred format throws as well.
        if (pickedImageFormat == 0)
            throw new IllegalArgumentException("No supported image format");

        return pickedImageFormat;
    }

    /**
     * Time-lapse, slow-motion and beauty video return the first entry that is time-lapse 1080p or
     * slow-motion 1080p at 120 fps, in array order, or else the array's first level. Every other
     * mode ignores the array.
     */
    public CamcorderProfileFeature.QualityLevel chooseVideoQuality(CameraModes.CaptureMode mode, CamcorderProfileFeature.QualityLevel[] qualityLevels) {
        if (mode == null)
            return defaultVideoQuality;

        switch (mode) {
            case TIME_LAPSE_VIDEO_MODE:
            case SLOW_MOTION_VIDEO_MODE:
            case BEAUTY_VIDEO_MODE:
                // A null or empty array skips this block and falls through into default, returning
                // defaultVideoQuality. Example: [A, QUALITY_SLOW_MOTION_1080P_120FPS] returns the
                // slow-motion level, while [A] alone returns A.
                if (qualityLevels != null && qualityLevels.length > 0) {
                    for (CamcorderProfileFeature.QualityLevel item : qualityLevels) {
                        if (item == CamcorderProfileFeature.QualityLevel.QUALITY_TIME_LAPSE_1080P
                                || item == CamcorderProfileFeature.QualityLevel.QUALITY_SLOW_MOTION_1080P_120FPS) {
                            return item;
                        }
                    }
                    return qualityLevels[0];
                }
            default:
                return defaultVideoQuality;
        }
    }

    /**
     * GIF capture gets a fixed 1280x960 whether or not the list contains it, and other modes take
     * the list's first size. In both cases a null or empty list returns the 0x0 emptySize, so even
     * GIF's fixed size needs a non-empty list.
     */
    public Size chooseVideoSize(CameraModes.CaptureMode mode, List<Size> sizes) {
        Size pickedSize = emptySize;

        if (sizes != null && sizes.size() > 0) {
            if (mode == CameraModes.CaptureMode.GIF_CAPTURE_MODE)
                pickedSize = new Size(1280, 960);
            else
                pickedSize = sizes.get(0);
        }

        return pickedSize;
    }

    public AntiBandingFeature.AntiBandingMode getAntiBanding() {
        return defaultAntiBanding;
    }

    /**
     * A null or empty zoom string forces FLASH_OFF. A non-empty one returns defaultFlashMode,
     * which is also FLASH_OFF, so every input gives flash off.
     */
    public FlashFeature.FlashMode getFlashMode(String stringZoom) {
        return !TextUtils.isEmpty(stringZoom) ? defaultFlashMode : FlashFeature.FlashMode.FLASH_OFF;
    }

    public SetVolumeKeyAsFeature.VolumeKeyOption getVolumeKeyAction() {
        return defaultVolumeKeyAction;
    }

    /**
     * A null or empty zoom string forces HDR_OFF. A non-empty one returns defaultHdrMode, which is
     * also HDR_OFF, so every input gives HDR off.
     */
    public HdrFeature.HdrMode getHdrMode(String stringZoom) {
        return !TextUtils.isEmpty(stringZoom) ? defaultHdrMode : HdrFeature.HdrMode.HDR_OFF;
    }

    public FaceDetectionFeature.FaceDetectionMode getFaceDetection() { return defaultFaceDetection; }

    public Integer getJpegQuality() {
        return 100;
    }

    public Integer getFrameRateLimit() { return 30; }

    public TouchShutterFeature.TouchShutterState getTouchShutter() {
        return defaultTouchShutter;
    }

    public CameraSoundFeature.CameraSoundMode getCameraSound() {
        return defaultCameraSound;
    }

    public LocationFeature.LocationOption getLocation() {
        return defaultLocation;
    }

    public AuxiliaryLineFeature.AuxiliaryLineMode getAuxiliaryLine() { return AuxiliaryLineFeature.AuxiliaryLineMode.AUXILIARY_LINE_OFF; }

    public GalleryFeature.GalleryApp getMiniViewer() {
        return GalleryFeature.GalleryApp.ASUS_MINI_VIEWER;
    }

    public TimestampFeature.TimestampState getTimestamp() {
        return TimestampFeature.TimestampState.TIMESTAMP_OFF;
    }

    public WatermarkFeature.WatermarkState getWatermark() {
        return WatermarkFeature.WatermarkState.WATERMARK_OFF;
    }

    public SaveAsFlippedFeature.SaveAsFlippedOption getSaveFlipped() {
        return defaultSaveFlipped;
    }

    public FileSaveToFeature.FileSaveTo getFileSaveLocation() {
        return defaultFileSaveLocation;
    }

    public TimeLapseFeature.TimeLapseInterval getInterval() {
        return defaultInterval;
    }

    public int getPictureQuality() {
        return 100;
    }

    public int getThumbnailQuality() {
        return 50;
    }

    public int getMaxPreviewWidth() { return 960; }

    public PortraitFeature.PortraitOption getPortrait() { return  defaultPortrait; }

    /**
     * Default portrait parameter, used only while portrait is on; 0 applies none.
     */
    public int getPortraitValue() { return 0; }

    /**
     * Most frames one continuous capture (a burst) takes.
     */
    public int getHdrSetting() { return 100; }

    /**
     * Frames a GIF capture keeps.
     */
    public int getVideoSetting() { return 10; }

    /**
     * Default zoom key: ZoomRectMap keys are the zoom ratio times 100, so 100 is no zoom.
     */
    public Integer getSettingId() { return 100; }

    public BokehFeature.BokehMode getBokeh() { return defaultBokeh; }

    public int getPreviewQuality() { return 80; }

    public TouchAutoExposureFeature.TouchAutoExposureState getTouchAutoExposure() { return defaultTouchAutoExposure; }

    public MeteringModeFeature.MeteringModeOption getMeteringMode() { return defaultMeteringMode; }

    public ImageOptimizationFeature.ImageOptimizationOption getImageOptimization() { return defaultImageOptimization; }

    public VideoStabilizationFeature.VideoStabilizationState getVideoStabilization() { return defaultVideoStabilization; }
}
