/*
 * Loads and saves camera settings through two private SharedPreferences files: "camera_setting"
 * for feature settings and "quick_launch_setting" for quick-launch data. readFeatureSettings fills
 * a CameraPrefs in a fixed order: global values first, then per-camera values for each camera id,
 * then per-mode values for each mode of that camera. Each stored int is an enum ordinal, and the
 * ordinal of the matching CameraDefaults value is the fallback. Sizes are stored as strings, and
 * missing ones are derived from the mode's capabilities. The write methods copy typed Bundle
 * entries into the matching file. Results are int codes: 0 for a finished read, 1 for a failed
 * read, 2 once a write is queued and 3 for a rejected write.
 */
package com.teltario.camera2.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.SurfaceHolder;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.list.ModeList;
import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.feature.AntiBandingFeature;
import com.teltario.camera2.feature.AuxiliaryLineFeature;
import com.teltario.camera2.feature.AutoBeautifyFeature;
import com.teltario.camera2.feature.BokehFeature;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.CameraSoundFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.CountdownFeature;
import com.teltario.camera2.feature.EyeBeautifyFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.ExposureTimeFeature;
import com.teltario.camera2.feature.FaceDetectionFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FileSaveToFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.GradienterFeature;
import com.teltario.camera2.feature.HdrFeature;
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

import java.util.List;

class PreferenceSettingsStore implements SettingStore {

    /**
     * Set only by the constructor; every read and write opens its preferences file through this
     * context, so it must be usable whenever those methods run.
     */
    private Context context = null;

    public PreferenceSettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Gives the fallback picture size for a mode that has no saved one. If the mode offers
     * camcorder-profile values, the defaults pick a quality among them for this mode id, and
     * CamcorderProfileFeature turns that quality into a size for this camera's capability.
     * Otherwise the defaults' preview size for the lens type and the mode's size map is used.
     */
    private Size resolveVideoSize(AbstractModeInfo modeInfo) {
        final CapabilityProvider capability = modeInfo.getCameraCapability();
        final CameraDefaults defaults = modeInfo.getCameraOption();
        Size resolvedVideoSize;
        if (modeInfo.hasFeatureValues(FeatureSetting.FeatureType.CAMCORDER_PROFILE_FEATURE)) {
            CamcorderProfileFeature.QualityLevel[] videoQualities = (CamcorderProfileFeature.QualityLevel[]) modeInfo.getFeatureValues(modeInfo.getFeature(FeatureSetting.FeatureType.CAMCORDER_PROFILE_FEATURE));
            CamcorderProfileFeature.QualityLevel videoQuality = defaults.chooseVideoQuality(modeInfo.getModeId(), videoQualities);
            resolvedVideoSize = CamcorderProfileFeature.getVideoSize(capability, videoQuality);
        } else {
            resolvedVideoSize = defaults.getPreviewSize(capability.getLensType(), modeInfo.getSizeMap());
        }
        return resolvedVideoSize;
    }

    /**
     * Gives the fallback preview size, chosen among the sizes the mode lists for SurfaceHolder
     * output so that it can feed the preview surface. The target is the video size's
     * width-to-height ratio. Beauty video mode also passes the video size itself to the picker;
     * every other mode is matched on ratio alone.
     */
    private Size resolvePreviewSize(AbstractModeInfo modeInfo, Size videoSize) {
        final List<Size> previewSizes = modeInfo.getSizesByType(SurfaceHolder.class);
        final float videoRatio = RatioFeature.AspectRatio.getWidthToHeightRatio(videoSize.getWidth(), videoSize.getHeight());
        CaptureMode modeId = modeInfo.getModeId();
        Size previewSize;
        if (modeId == CaptureMode.BEAUTY_VIDEO_MODE) {
            previewSize = CameraUtils.pickPreviewSizeFor(context, previewSizes, videoRatio, videoSize);
        } else {
            previewSize = CameraUtils.pickPreviewSize(context, previewSizes, videoRatio);
        }
        return previewSize;
    }

    /**
     * A null or empty stored string becomes a 0x0 Size instead of reaching Size.parseSize, which
     * throws for null or malformed input; callers must treat 0x0 as "not saved".
     */
    private Size parseSize(String sizeString) {
        return TextUtils.isEmpty(sizeString) ? new Size(0, 0) : Size.parseSize(sizeString);
    }

    /**
     * Loads settings that do not depend on a camera or mode. Each one is read as an int under its
     * key, with the default's ordinal as the fallback, and then mapped back to its enum. Saved
     * values therefore depend on enum declaration order: reordering constants in any of these
     * feature enums changes what existing stored ints mean.
     */
    private void loadGlobalSettings(SharedPreferences preferences, CameraPrefs settings, CameraDefaults defaults) {
        CameraPrefs.PrefKeys keys = CameraPrefs.getKeys();

        // If the key was never written, getInt returns the default's ordinal, so the default value
        // is what passes through fromIndex.
        settings.setFaceDetection(FaceDetectionFeature.FaceDetectionMode.
                fromIndex(preferences.getInt(keys.getFaceDetectionKey(),
                                             defaults.getFaceDetection().ordinal())));
        settings.setTouchShutter(TouchShutterFeature.TouchShutterState.fromOrdinal(preferences.getInt(keys.getTouchShutterModeKey(), defaults.getTouchShutter().ordinal())));
        settings.setAuxiliaryLine(AuxiliaryLineFeature.AuxiliaryLineMode.
                fromIndex(preferences.getInt(keys.getAuxiliaryLineKey(),
                                             defaults.getAuxiliaryLine().ordinal())));
        settings.setCameraSound(CameraSoundFeature.CameraSoundMode.
                fromIndex(preferences.getInt(keys.getCameraSoundKey(),
                                             defaults.getCameraSound().ordinal())));
        settings.setLocation(LocationFeature.LocationOption.fromOrdinal(preferences.getInt(keys.getLocationKey(), defaults.getLocation().ordinal())));
        settings.setAntiBanding(AntiBandingFeature.AntiBandingMode.
                fromIndex(preferences.getInt(keys.getAntiBandingKey(),
                                             defaults.getAntiBanding().ordinal())));
        settings.setTimestamp(TimestampFeature.TimestampState.fromOrdinal(preferences.getInt(keys.getTimestampKey(), defaults.getTimestamp().ordinal())));
        settings.setWatermark(WatermarkFeature.WatermarkState.fromOrdinal(preferences.getInt(keys.getWatermarkKey(), defaults.getWatermark().ordinal())));
        settings.setVolumeKey(SetVolumeKeyAsFeature.VolumeKeyOption.fromOrdinal(preferences.getInt(keys.getVolumeKeyActionKey(), defaults.getVolumeKeyAction().ordinal())));
        settings.setSaveAsFlipped(
                SaveAsFlippedFeature.SaveAsFlippedOption.fromOrdinal(
                        preferences.getInt(keys.getSaveAsFlippedKey(),
                                           defaults.getSaveFlipped().ordinal())));
        settings.setFileSaveTo(FileSaveToFeature.FileSaveTo.fromIndex(preferences.getInt(keys.getFileSaveToKey(), defaults.getFileSaveLocation().ordinal())));
        settings.setTimeLapseInterval(TimeLapseFeature.TimeLapseInterval.fromOrdinal(preferences.getInt(keys.getTimeLapseIntervalKey(), defaults.getInterval().ordinal())));
        settings.setPortrait(PortraitFeature.PortraitOption.fromOrdinal(preferences.getInt(keys.getPortraitModeKey(), defaults.getPortrait().ordinal())));
        settings.setBokeh(BokehFeature.BokehMode.fromIndex(preferences.getInt(keys.getBokehKey(), defaults.getBokeh().ordinal())));
        settings.setImageOptimization(ImageOptimizationFeature.ImageOptimizationOption.fromOrdinal(preferences.getInt(keys.getImageOptimizationKey(), defaults.getImageOptimization().ordinal())));
        settings.setMeteringMode(MeteringModeFeature.MeteringModeOption.fromOrdinal(preferences.getInt(keys.getMeteringModeKey(), defaults.getMeteringMode().ordinal())));
        settings.setTouchAutoExposure(TouchAutoExposureFeature.TouchAutoExposureState.fromOrdinal(preferences.getInt(keys.getTouchAutoExposureKey(), defaults.getTouchAutoExposure().ordinal())));
        settings.setVideoStabilization(VideoStabilizationFeature.VideoStabilizationState.fromOrdinal(preferences.getInt(keys.getVideoStabilizationKey(), defaults.getVideoStabilization().ordinal())));
        settings.setGradienter(GradienterFeature.GradienterMode.fromOrdinal(preferences.getInt(keys.getGradienterKey(), defaults.getGradienter().ordinal())));
        settings.setHistogram(HistogramFeature.HistogramOption.fromOrdinal(preferences.getInt(keys.getHistogramKey(), defaults.getHistogram().ordinal())));
        settings.setSelfieBeauty(SelfieBeautyFeature.SelfieLevel.fromOrdinal(preferences.getInt(keys.getSelfieBeautyKey(), defaults.getBeautyLevel().ordinal())));
        settings.setAutoBeautify(AutoBeautifyFeature.AutoBeautifyMode.fromIndex(preferences.getInt(keys.getAutoBeautifyKey(),
                defaults.getAutoBeautify().ordinal())));
        settings.setRuddyBeautify(RuddyBeautifyFeature.RuddyLevel.fromOrdinal(preferences.getInt(keys.getRuddyBeautifyKey(), defaults.getSkinLevel().ordinal())));
        settings.setSoftSkinBeauty(SoftSkinBeautifyFeature.SoftSkinBeautifyLevel.fromOrdinal(preferences.getInt(keys.getSoftSkinBeautifyKey(), defaults.getSaturationLevel().ordinal())));
        settings.setWhiteSkinBeauty(WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel.fromOrdinal(preferences.getInt(keys.getWhiteSkinBeautifyKey(), defaults.getContrastLevel().ordinal())));
        settings.setEyeBeauty(EyeBeautifyFeature.EyeBeautifyLevel.fromIndex(preferences.getInt(keys.getEyeBeautifyKey(), defaults.getBrightnessLevel().ordinal())));
        settings.setSlenderBeauty(SlenderBeautifyFeature.SlenderLevel.fromOrdinal(preferences.getInt(keys.getSlenderBeautifyKey(), defaults.getSharpnessLevel().ordinal())));
        settings.setYellowTingeReduce(YellowTingeReduceFeature.YellowTingeReduceState.fromOrdinal(preferences.getInt(keys.getYellowTingeReduceKey(), defaults.getYellowTingeReduce().ordinal())));
        settings.setCountdown(CountdownFeature.CountdownMode.fromIndex(preferences.getInt(keys.getCountdownKey(), defaults.getCountdown().ordinal())));
    }

    /**
     * Loads settings kept separately for each camera. Every key is built from cameraId, so two
     * cameras never share a stored flash or exposure value. Flash, HDR and favorite-mode fallbacks
     * come from per-camera defaults; the other fallbacks here do not take the camera id.
     */
    private void loadCameraSettings(SharedPreferences preferences, CameraPrefs settings, CameraDefaults defaults, String cameraId) {
        CameraPrefs.PrefKeys keys = CameraPrefs.getKeys();

        settings.setFlashMode(cameraId, FlashFeature.FlashMode.
                fromIndex(preferences.getInt(keys.getFlashModeKey(cameraId),
                                             defaults.getFlashMode(cameraId).ordinal())));
        settings.setHdrMode(cameraId, HdrFeature.HdrMode.fromOrdinal(preferences.getInt(keys.getHdrModeKey(cameraId), defaults.getHdrMode(cameraId).ordinal())));
        settings.setColorTemperature(cameraId, ColorTemperatureFeature.ColorTemperatureMode.fromIndex(preferences.getInt(keys.getColorTemperatureKey(cameraId), defaults.getColorTemperature().ordinal())));
        settings.setSensitivity(cameraId, SensitivityFeature.IsoValue.
                fromOrdinal(preferences.getInt(keys.getSensitivityKey(cameraId),
                                               defaults.getIsoSetting().ordinal())));
        settings.setExposureTime(cameraId, ExposureTimeFeature.ExposureTime.
                fromIndex(preferences.getInt(keys.getExposureTimeKey(cameraId),
                                             defaults.getFocusMode().ordinal())));
        settings.setFocusDistance(cameraId, FocusDistanceFeature.FocusDistance.
                fromIndex(preferences.getInt(keys.getFocusDistanceKey(cameraId),
                                             defaults.getAwbMode().ordinal())));
        settings.setExposureCompensation(cameraId, ExposureCompensationFeature.ExposureCompensation.
                fromIndex(preferences.getInt(keys.getExposureCompensationKey(cameraId),
                                             defaults.getExposureCompensation().ordinal())));
        // The favorite mode is stored as a CaptureMode ordinal, with this camera's default capture
        // mode as the fallback.
        settings.setFavoriteMode(cameraId, CaptureMode.
                fromOrdinal(preferences.getInt(keys.getFavoriteModeKey(cameraId),
                                               defaults.getCaptureMode(cameraId).ordinal())));
    }

    /**
     * Loads settings kept per camera and per mode. The picture size is resolved before the preview
     * size because the preview fallback is derived from it. When no preview size was ever saved,
     * the preview therefore follows the aspect ratio of the stored or resolved picture size.
     */
    private void loadModeSettings(SharedPreferences preferences, CameraPrefs settings, CameraDefaults defaults, String cameraId, AbstractModeInfo modeInfo) {
        CaptureMode modeId = modeInfo.getModeId();
        CameraPrefs.PrefKeys keys = CameraPrefs.getKeys();
        // The fallback string is computed before the lookup, so resolveVideoSize runs even when a
        // saved value exists. Size.toString yields the "WxH" form, for example "1920x1080", which
        // Size.parseSize reads back.
        String videoSizeString = preferences.getString(keys.getPictureSizeKey(cameraId, modeId), resolveVideoSize(modeInfo).toString());
        Size pictureSize = Size.parseSize(videoSizeString);

        settings.setPictureSize(cameraId, modeId, pictureSize);
        // Built the same way as the picture size: a saved "WxH" string wins, and otherwise the
        // preview size resolved for the picture size loaded just above is used.
        String previewSizeString = preferences.getString(keys.getPreviewSizeKey(cameraId, modeId), resolvePreviewSize(modeInfo, pictureSize).toString());
        Size previewSize = Size.parseSize(previewSizeString);
        settings.setPreviewSize(cameraId, modeId, previewSize);

        settings.setFocusMode(cameraId, modeId, FocusModeFeature.FocusMode.
                fromIndex(preferences.getInt(keys.getFocusModeKey(cameraId, modeId),
                                             defaults.getAutoFocus(modeId).ordinal())));
        // The fallback quality uses the same defaults.chooseVideoQuality call over the mode's
        // camcorder-profile values as resolveVideoSize, so an unsaved profile agrees with the
        // unsaved picture size.
        settings.setCamcorderProfile(cameraId, modeId, CamcorderProfileFeature.QualityLevel.fromIndex(
                preferences.getInt(
                        keys.getCamcorderProfileKey(cameraId, modeId),
                        defaults.chooseVideoQuality(modeId, (CamcorderProfileFeature.QualityLevel[]) modeInfo.getFeatureValues(modeInfo.getFeature(FeatureSetting.FeatureType.CAMCORDER_PROFILE_FEATURE))).ordinal())));
    }

    /**
     * Returns 1 without touching the preferences when either argument is null, and 0 after all
     * global, per-camera and per-mode values are loaded. The order matters: a missing version name
     * clears the file before any value is read.
     */
    @Override
    public int readFeatureSettings(ModeList modes, CameraPrefs settings) {
        if (modes == null || settings == null) {
            return 1;
        }

        // The same file name that writeFeatureSettings writes to, so values saved there are the
        // ones read back here.
        SharedPreferences preferences = context.getSharedPreferences("camera_setting", Context.MODE_PRIVATE);
        if (preferences == null) {
            return 1;
        }

        // Every fallback in the load helpers comes from this object, which the mode list supplies.
        final CameraDefaults defaults = modes.getSettings();

        String versionName = preferences.getString(CameraPrefs.getKeys().getAppVersionNameKey(), null);
        // Without a stored version name the saved settings are discarded
        if (TextUtils.isEmpty(versionName)) {
            // apply() updates the in-memory preferences at once and writes to disk later, so every
            // getInt and getString below already sees an empty file and returns defaults.
            preferences.edit().clear().apply();
        }
        // Passed on even when it is null or empty, so the caller can see that no version was
        // stored.
        settings.setAppVersionName(versionName);

        loadGlobalSettings(preferences, settings, defaults);

        // For each camera, its own values are loaded before the loop over its modes, and the
        // per-mode keys combine the camera id with the mode id.
        for (String cameraId : modes.getCameraIds()) {
            loadCameraSettings(preferences, settings, defaults, cameraId);

            for (CameraModes mode : modes.getModes(cameraId)) {
                AbstractModeInfo modeInfo = mode.getModeInfo();
                loadModeSettings(preferences, settings, defaults, cameraId, modeInfo);
            }
        }
        return 0;
    }

    /**
     * Returns 1 and leaves the settings untouched when the file cannot be opened or holds no
     * non-empty camera id. Otherwise it sets all four fields and returns 0.
     */
    @Override
    public int readQuickLaunchSettings(QuickLaunchData settings) {
        SharedPreferences preferences = context.getSharedPreferences("quick_launch_setting", Context.MODE_PRIVATE);
        if (preferences == null) {
            return 1;
        }

        QuickLaunchData.Keys keys = QuickLaunchData.getKeys();
        String cameraId = preferences.getString(keys.cameraIdKey(), null);

        if (TextUtils.isEmpty(cameraId)) {
            return 1;
        }

        settings.setCameraId(cameraId);
        // A missing mode falls back to AUTO_CAPTURE_MODE's ordinal.
        settings.setMode(CaptureMode.fromOrdinal(preferences.getInt(keys.modeIdKey(),CaptureMode.AUTO_CAPTURE_MODE.ordinal())));
        // A missing size string becomes 0x0 through parseSize rather than an exception.
        settings.setPictureSize(parseSize(preferences.getString(keys.pictureSizeKey(), null)));
        settings.setPreviewSize(parseSize(preferences.getString(keys.previewSizeKey(), null)));
        return 0;
    }

    /**
     * Returns 3 when there are no settings or the file cannot be opened, and 2 after queuing the
     * write. Only Size, Integer, Boolean, Float and String entries are copied; entries of any
     * other type are dropped without notice. Values written here are found by readFeatureSettings
     * only when the bundle keys equal the keys CameraPrefs.getKeys() produces.
     */
    @Override
    public int writeFeatureSettings(CameraPrefs settings) {
        if (settings == null) {
            return 3;
        }

        SharedPreferences preferences = context.getSharedPreferences("camera_setting", Context.MODE_PRIVATE);
        if (preferences == null) {
            return 3;
        }

        SharedPreferences.Editor editor = preferences.edit();
        Bundle bundle = settings.getBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Size is tested first and stored as its "WxH" string, which is what loadModeSettings
            // passes to Size.parseSize.
            if (value instanceof Size) {
                editor.putString(key, value.toString());
            } else if (value instanceof Integer) {
                editor.putInt(key, (int) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        // apply() returns before the disk write finishes, so the code 2 means "queued", not
        // "stored".
        editor.apply();

        return 2;
    }

    /**
     * Uses the same type-by-type copy as writeFeatureSettings, but into the quick-launch file. A
     * later readQuickLaunchSettings succeeds only if the bundle held a non-empty camera id under
     * the key it looks up.
     */
    @Override
    public int writeQuickLaunchSettings(QuickLaunchData settings) {
        if (settings == null) {
            return 3;
        }

        SharedPreferences preferences = context.getSharedPreferences("quick_launch_setting", Context.MODE_PRIVATE);
        if (preferences == null) {
            return 3;
        }

        SharedPreferences.Editor editor = preferences.edit();
        Bundle bundle = settings.getBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Sizes saved here come back through parseSize in readQuickLaunchSettings.
            if (value instanceof Size) {
                editor.putString(key, value.toString());
            } else if (value instanceof Integer) {
                editor.putInt(key, (int) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        editor.apply();

        return 2;
    }
}
