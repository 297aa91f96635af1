/*
 * Answers the camera settings the app reads and changes by combining three sources: the feature
 * preferences loaded through a SettingStore, the quick launch data read at construction, and the
 * defaults held by the ModeList's settings. The constructor loads only quick launch data.
 * initSettings must run before feature preferences exist, and setModeConfig must supply the active
 * mode before most setters take effect. Most getters return the stored preference only when
 * preferences are loaded, a mode is set and that mode offers the feature. Otherwise they fall back
 * to a ModeList default or a fixed value. applySettings writes both kinds of data back through the
 * same store.
 */
package com.teltario.camera2.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.text.TextUtils;
import android.util.Size;
import android.view.SurfaceHolder;

import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.list.ModeList;
import com.teltario.camera2.feature.AntiBandingFeature.AntiBandingMode;
import com.teltario.camera2.feature.AutoBeautifyFeature.AutoBeautifyMode;
import com.teltario.camera2.feature.BokehFeature.BokehMode;
import com.teltario.camera2.feature.CameraSoundFeature.CameraSoundMode;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.CamcorderProfileFeature.QualityLevel;
import com.teltario.camera2.feature.ColorTemperatureFeature.ColorTemperatureMode;
import com.teltario.camera2.feature.CountdownFeature.CountdownMode;
import com.teltario.camera2.feature.ExposureCompensationFeature.ExposureCompensation;
import com.teltario.camera2.feature.ExposureTimeFeature.ExposureTime;
import com.teltario.camera2.feature.EyeBeautifyFeature.EyeBeautifyLevel;
import com.teltario.camera2.feature.FaceDetectionFeature.FaceDetectionMode;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FlashFeature.FlashMode;
import com.teltario.camera2.feature.FocusDistanceFeature.FocusDistance;
import com.teltario.camera2.feature.FocusModeFeature.FocusMode;
import com.teltario.camera2.feature.HdrFeature.HdrMode;
import com.teltario.camera2.feature.LocationFeature.LocationOption;
import com.teltario.camera2.feature.PortraitFeature.PortraitOption;
import com.teltario.camera2.feature.RatioFeature.AspectRatio;
import com.teltario.camera2.feature.RuddyBeautifyFeature.RuddyLevel;
import com.teltario.camera2.feature.SaveAsFlippedFeature.SaveAsFlippedOption;
import com.teltario.camera2.feature.SelfieBeautyFeature.SelfieLevel;
import com.teltario.camera2.feature.SensitivityFeature.IsoValue;
import com.teltario.camera2.feature.SetVolumeKeyAsFeature.VolumeKeyOption;
import com.teltario.camera2.feature.SlenderBeautifyFeature.SlenderLevel;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature.SoftSkinBeautifyLevel;
import com.teltario.camera2.feature.TimeLapseFeature.TimeLapseInterval;
import com.teltario.camera2.feature.TimestampFeature.TimestampState;
import com.teltario.camera2.feature.TouchShutterFeature.TouchShutterState;
import com.teltario.camera2.feature.WatermarkFeature.WatermarkState;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel;
import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.util2.AppLog;

import java.util.List;

public class SettingManager implements SettingsProvider {

    private Context mContext;

    /**
     * The backing store for every read and write; the constructor always builds it as a
     * PreferenceSettingsStore.
     */
    private SettingStore mSettingStore = null;
    /**
     * The last quick launch snapshot. It stays null until a read returns 0 or
     * saveQuickLaunchSettings creates one, and it answers camera id, mode and sizes while no mode
     * config is set.
     */
    private QuickLaunchData mQuickLaunchSettings = null;
    /**
     * Feature preferences. They stay null until loadFeatureSettings gets 0 from the store, and
     * while they are null every boolean setter returns false and getters use their fallbacks.
     */
    private CameraPrefs mFeatureSettings = null;
    /**
     * Read once by initSettings and stamped into the feature preferences on each applySettings.
     */
    private String mAppVersion;
    /**
     * Camera ids captured at construction; findFrontCameraId scans them in this order.
     */
    private String[] mCameraIds;

    /**
     * The active mode set through setModeConfig. It provides the camera id, the mode id and the
     * feature set that getters and setters check.
     */
    private AbstractModeInfo mModeConfig;

    /**
     * Gives per-mode info through getMode and, through getSettings, the defaults that getters fall
     * back to.
     */
    private ModeList mCapabilityProvider = null;
    /**
     * This zoom value lives only in this object, not in the feature preferences, so applySettings
     * does not persist it; it starts at 100.
     */
    private int mZoomLevel = 100;

    /**
     * Quick launch data is read here so that camera id, mode and sizes can be answered before
     * initSettings loads the heavier feature preferences.
     */
    SettingManager(Context context, ModeList capabilityProvider) {
        long startTime = System.currentTimeMillis();
        mContext = context;
        mCapabilityProvider = capabilityProvider;
        mSettingStore = new PreferenceSettingsStore(mContext);
        mCameraIds = CameraUtils.getCameraIdList(mContext);
        loadQuickLaunchSettings();
        long time = System.currentTimeMillis();
        AppLog.logDebug("SettingManager","init SettingManager: " + (time-startTime) + "ms");
    }

    /**
     * Reads into a fresh CameraPrefs and adopts it only when the store returns 0. A failed read
     * therefore keeps any earlier preferences, or null on a first load. The store's code is
     * returned unchanged.
     */
    private int loadFeatureSettings() {
        CameraPrefs temp = new CameraPrefs();

        int result = mSettingStore.readFeatureSettings(mCapabilityProvider, temp);
        if (result == 0) {
            mFeatureSettings = temp;
        }
        return result;
    }

    /**
     * Uses the same adopt-on-zero rule as loadFeatureSettings and also logs how long the read
     * took.
     */
    private int loadQuickLaunchSettings() {
        long startTime = System.currentTimeMillis();
        QuickLaunchData tmp = new QuickLaunchData();
        int result = mSettingStore.readQuickLaunchSettings(tmp);
        long time = System.currentTimeMillis();
        AppLog.logDebug("SettingManager","load quick launch setting: " + (time-startTime) + "ms");
        if (result == 0) {
            mQuickLaunchSettings = tmp;
        }
        return result;
    }

    /**
     * Records the active camera together with AUTO_CAPTURE_MODE and that mode's stored preview and
     * picture sizes, then writes them out. The sizes are read for AUTO_CAPTURE_MODE even when
     * another mode is active. It returns 3 without writing when the mode or preferences are
     * missing or the lens type is not "standard"; otherwise it returns the store's code.
     */
    private int saveQuickLaunchSettings() {
        if (mModeConfig == null || mFeatureSettings == null) {
            return 3;
        }

        // only settings of the "standard" capability type are saved for quick launch
        if (!TextUtils.equals("standard", mModeConfig.getCameraCapability().getLensType())) {
            return 3;
        }
        // Creates the holder on the first save when no quick launch read has succeeded.
        if (mQuickLaunchSettings == null) {
            mQuickLaunchSettings = new QuickLaunchData();
        }
        String cameraId = mModeConfig.getCameraId();
        mQuickLaunchSettings.setCameraId(cameraId);
        CaptureMode modeId = CaptureMode.AUTO_CAPTURE_MODE;
        mQuickLaunchSettings.setMode(modeId);
        mQuickLaunchSettings.setPreviewSize(
                mFeatureSettings.getPreviewSize(cameraId, modeId));
        mQuickLaunchSettings.setPictureSize(
                mFeatureSettings.getPictureSize(cameraId, modeId));

        return mSettingStore.writeQuickLaunchSettings(mQuickLaunchSettings);
    }

    /**
     * Returns the first id, in mCameraIds order, whose characteristics report a front-facing lens.
     * Ids with no characteristics are skipped, and null is returned when none matches.
     * getCurrentCameraId uses it as its last fallback.
     */
    private String findFrontCameraId() {
        for (String id:mCameraIds) {
            CameraCharacteristics characteristics = CameraUtils.getCameraCharacteristics(mContext, id);
            if (characteristics != null && characteristics.get(CameraCharacteristics.
                    LENS_FACING).intValue() == CameraCharacteristics.LENS_FACING_FRONT &&
                TextUtils.isEmpty(null)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Any exception from the package manager lookup is logged and replaced by a fixed marker
     * string, so a failed lookup still gives initSettings a value to cache.
     */
    private String readVersionName() {
        try {
            PackageManager pm = this.mContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(this.mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            return packageInfo.versionName;
        } catch (Exception e) {
            AppLog.logError("SettingManager", "get version name failed", e);
        }
        return  "<GET_VERSION_NAME_FAILED>";
    }

    /**
     * A favorite mode is consulted only while AUTO_CAPTURE_MODE is active. The stored favorite for
     * the camera wins, and if there is none the camera option's mode for that camera is used. Any
     * other active mode, or no mode at all, yields AUTO_CAPTURE_MODE; for example, with
     * PRO_VIDEO_MODE active the result is AUTO_CAPTURE_MODE whatever is stored.
     */
    public CaptureMode getCaptureMode(){
        if(mModeConfig != null && mModeConfig.getModeId() == CaptureMode.AUTO_CAPTURE_MODE) {
            CaptureMode ret = mFeatureSettings != null ? mFeatureSettings.getFavoriteMode(mModeConfig.getCameraId()) : null;
            if(ret != null) {
                return ret;
            }
            return mModeConfig.getCameraOption().getCaptureMode(mModeConfig.getCameraId());
        }
        return CaptureMode.AUTO_CAPTURE_MODE;
    }

    /* Falls back to the quick launch settings, then to a default size. */
    public Size getPreviewSize() {
        // Stored preview sizes are keyed by camera id and mode id. With a mode set but neither
        // preferences nor quick launch data, the method returns 1920x1080 only if the mode lists
        // SurfaceHolder sizes. Every other miss yields 0x0, which signals that no source answered.
        if (mModeConfig != null && mFeatureSettings != null) {
            return mFeatureSettings.getPreviewSize(
                    mModeConfig.getCameraId(), mModeConfig.getModeId());
        } else if (mQuickLaunchSettings != null) {
            return mQuickLaunchSettings.getPreviewSize();
        } else if (mModeConfig != null) {
            if(mModeConfig.getSizesByType(SurfaceHolder.class) != null
                    && mModeConfig.getSizesByType(SurfaceHolder.class).size() >0) {
                return new Size(1920,1080);
            }
        }
        return new Size(0,0);
    }



    /* Falls back to the quick launch settings, then to the mode's default picture size. */
    public Size getPictureSize() {
        // Stored picture sizes are keyed by camera id and mode id, matching setPictureSize.
        if (mModeConfig != null && mFeatureSettings != null) {
            return mFeatureSettings.getPictureSize(
                    mModeConfig.getCameraId(), mModeConfig.getModeId());
        } else if (mQuickLaunchSettings != null) {
            return mQuickLaunchSettings.getPictureSize();
        } else if (mModeConfig != null) {
            // Without preferences or quick launch data, the camera option chooses from the mode's
            // size map by lens type.
            return mModeConfig.getCameraOption().getPreviewSize(mModeConfig.getCameraCapability().getLensType(), mModeConfig.getSizeMap());
        } else {
            // With no mode set, the mode is looked up for the current camera id and capture mode,
            // which themselves come from quick launch data or the defaults. The size is then
            // chosen by chooseVideoSize from the sizes listed under getCameraId().
            CameraModes cameraModes = mCapabilityProvider.getMode(getCurrentCameraId(), getCurrentCaptureMode());
            List<Size> sizeList = cameraModes.getModeInfo().getSizes(getCameraId());
            return cameraModes.getModeInfo().getCameraOption().chooseVideoSize(getCurrentCaptureMode(), sizeList);
        }
    }

    /**
     * Both branches map a size to a ratio through AspectRatio.findMatchingRatio; only the source
     * of the size differs.
     */
    public AspectRatio getPhotoSizeInfo() {
        if (mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.CAMCORDER_PROFILE_FEATURE)) {
            //If current mode has CamcorderProfileFeature, need get video size;
            return AspectRatio.findMatchingRatio(getVideoSize());
        }
        return AspectRatio.findMatchingRatio(getPictureSize());
    }

    /**
     * Combines the active capability with the profile resolved by getVideoProfile, so the answer
     * follows any paired video mode. It returns 0x0 when no mode is set.
     */
    public Size getVideoSize() {
        if (mModeConfig != null) {
            return CamcorderProfileFeature.getVideoSize(mModeConfig.getCameraCapability(), this.getVideoProfile());
        }
        return new Size(0,0);
    }

    /**
     * The stored volume key action takes no camera id, so a single value is shared by every camera
     * whose mode offers the feature.
     */
    public VolumeKeyOption getVolumeKeyAction() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.SET_VOLUME_KEY_AS_FEATURE)) {
            return mFeatureSettings.getVolumeKeyAction();
        } else {
            return mCapabilityProvider.getSettings().getVolumeKeyAction();
        }
    }

    /**
     * The touch shutter state is stored without a camera id, so one choice applies to every camera
     * and mode that offers the feature.
     */
    public TouchShutterState getTouchShutterAction() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.TOUCH_SHUTTER_FEATURE)) {
            return mFeatureSettings.getTouchShutterMode();
        } else {
            return mCapabilityProvider.getSettings().getTouchShutter();
        }
    }

    /**
     * The shutter sound choice is likewise stored without a camera id.
     */
    public CameraSoundMode getCameraSoundAction() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.CAMERA_SOUND_FEATURE)) {
            return mFeatureSettings.getCameraSound();
        } else {
            return mCapabilityProvider.getSettings().getCameraSound();
         }
    }


    /**
     * The profile is read from the video mode paired with a capture mode: AUTO_CAPTURE_MODE uses
     * AUTO_VIDEO_MODE and PRO_CAPTURE_MODE uses PRO_VIDEO_MODE. Any other mode uses its own info.
     * For example, in AUTO_CAPTURE_MODE on a camera that has AUTO_VIDEO_MODE, the stored profile
     * for that camera and AUTO_VIDEO_MODE is returned.
     */
    public QualityLevel getVideoProfile() {
        if (mFeatureSettings != null) {
            AbstractModeInfo modeInfo = mModeConfig;
            if (modeInfo != null) {
                CameraModes cameraModes;
                if (mModeConfig.getModeId() == CaptureMode.AUTO_CAPTURE_MODE) {
                    // If the ModeList lacks the paired video mode, modeInfo stays the capture
                    // mode, and that mode's own feature set decides.
                    cameraModes = mCapabilityProvider.getMode(mModeConfig.getCameraId(), CaptureMode.AUTO_VIDEO_MODE);
                    if (cameraModes != null) {
                        modeInfo = cameraModes.getModeInfo();
                    }
                } else if (mModeConfig.getModeId() == CaptureMode.PRO_CAPTURE_MODE) {
                    cameraModes = mCapabilityProvider.getMode(mModeConfig.getCameraId(), CaptureMode.PRO_VIDEO_MODE);
                    if (cameraModes != null) {
                        modeInfo = cameraModes.getModeInfo();
                    }
                }

                if (modeInfo.hasFeatureValues(FeatureType.CAMCORDER_PROFILE_FEATURE)) {
                    return mFeatureSettings.getCamcorderProfile(
                            modeInfo.getCameraId(), modeInfo.getModeId());
                }
            }
        }
        // Reached when preferences or the mode are missing, or when the chosen mode info lacks the
        // camcorder feature. The ModeList then picks a quality for the current capture mode,
        // passing null as its second argument.
        return mCapabilityProvider.getSettings().chooseVideoQuality(getCurrentCaptureMode(), null);
    }

    /**
     * The location option is stored without a camera id.
     */
    public LocationOption getLocationAction() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.LOCATION_FEATURE)) {
            return mFeatureSettings.getLocation();
        } else {
            return mCapabilityProvider.getSettings().getLocation();
        }
    }

    /**
     * The time-lapse interval is stored without a camera id.
     */
    public TimeLapseInterval getTimeLapseAction() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.TIME_LAPSE_FEATURE)) {
            return mFeatureSettings.getTimeLapseInterval();
        } else {
            return mCapabilityProvider.getSettings().getInterval();
        }
    }

    /**
     * Unlike most getters, this one falls back to the fixed PORTRAIT_OFF rather than a ModeList
     * default. getCaptureSetting, getPreviewSetting and getZoomLevel all branch on its result.
     */
    public PortraitOption getPortraitAction() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.PORTRAIT_FEATURE)) {
            return mFeatureSettings.getPortraitMode();
        } else {
            return PortraitOption.PORTRAIT_OFF;
        }
    }
    /**
     * Bokeh ignores the mode's feature set: any loaded preference is returned, even when no mode
     * is set.
     */
    public BokehMode getBokehAction() {
        if (mFeatureSettings != null) {
            return mFeatureSettings.getBokeh();
        } else {
            return BokehMode.BOKEH_OFF;
        }
    }

    /**
     * While portrait is on, FLASH_DISABLED is chosen before any stored value is consulted.
     * Otherwise the stored flash mode for the camera goes through the mode's pickFeatureValue. A
     * null result, like a missing feature, falls through to the ModeList's flash default for the
     * current camera.
     */
    @Override
    public FlashMode getCaptureSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.FLASH_FEATURE)) {
            FlashMode mode = null;
            if(getPortraitAction() == PortraitOption.PORTRAIT_ON) {
                mode = FlashMode.FLASH_DISABLED;
            } else {
                mode = mModeConfig.pickFeatureValue(FeatureType.FLASH_FEATURE, mFeatureSettings.getFlashMode(mModeConfig.getCameraId()));
            }
            if(mode != null) {
                return mode;
            }
        }
        return mCapabilityProvider.getSettings().getFlashMode(getCurrentCameraId());
    }

    /**
     * When preferences, mode or size are missing, nothing is stored and the caller is not told. A
     * size that is stored is keyed by camera id and mode id.
     */
    public void setPreviewSize(Size previewSize) {
        if (mFeatureSettings != null && mModeConfig != null && previewSize != null) {
            mFeatureSettings.setPreviewSize(
                    mModeConfig.getCameraId(), mModeConfig.getModeId(), previewSize);
        }
    }

    /**
     * Does nothing when getCameraId() returns 0. Otherwise it picks the picture size matching the
     * ratio from the mode's sizes for that id and stores it through setPictureSize, so
     * setPictureSize's preconditions also apply.
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        if(mModeConfig != null && this.getCameraId() != 0) {
            setPictureSize(CameraUtils.findPictureSize(mModeConfig.getSizes(this.getCameraId()), aspectRatio.getRatio()));
        }
    }

    /**
     * A plain assignment with no reload. It changes which camera id, mode id and feature set every
     * later call uses, and setting null sends getters back to their quick launch and ModeList
     * fallbacks.
     */
    public void setModeConfig(AbstractModeInfo modeConfig) {
        mModeConfig = modeConfig;
    }

    /**
     * The feature setters share one contract: they store the value and return true only when
     * preferences are loaded, a mode is set and that mode offers the feature. Otherwise they
     * return false and change nothing. Portrait is stored without a camera id.
     */
    public boolean setPortraitMode(PortraitOption value) {
        if (mFeatureSettings != null && mModeConfig != null && value != null && mModeConfig.hasFeatureValues(FeatureType.PORTRAIT_FEATURE)) {
            mFeatureSettings.setPortrait(value);
            return true;
        }
        return false;
    }

    /**
     * The beauty levels set here and in the setters below are stored without a camera id, so they
     * carry across cameras.
     */
    public boolean setRuddyBeautify(RuddyLevel ruddyLevel) {
        if ((mFeatureSettings != null && mModeConfig != null) && (ruddyLevel != null) && (mModeConfig.hasFeatureValues(FeatureType.RUDDY_BEAUTIFY_FEATURE))) {
            this.mFeatureSettings.setRuddyBeautify(ruddyLevel);
            return true;
        }
        return false;
    }

    public boolean setSelfieBeauty(SelfieLevel selfieLevel) {
        if ((mFeatureSettings != null && mModeConfig != null) && (selfieLevel != null) && (mModeConfig.hasFeatureValues(FeatureType.SELFIE_BEAUTY_FEATURE))) {
            this.mFeatureSettings.setSelfieBeauty(selfieLevel);
            return true;
        }
        return false;
    }

    /**
     * This setter does not reject null; the value is stored for the mode's camera id.
     */
    public boolean setSensitivity(IsoValue isoValue) {
        if ((mFeatureSettings != null && mModeConfig != null)  && (mModeConfig.hasFeatureValues(FeatureType.SENSITIVITY_FEATURE))) {
            this.mFeatureSettings.setSensitivity(mModeConfig.getCameraId(), isoValue);
            return true;
        }
        return false;
    }

    public boolean setSlenderBeautify(SlenderLevel slenderLevel) {
        if ((mFeatureSettings != null && mModeConfig != null) && (slenderLevel != null) && (mModeConfig.hasFeatureValues(FeatureType.SLENDER_BEAUTIFY_FEATURE))) {
            this.mFeatureSettings.setSlenderBeauty(slenderLevel);
            return true;
        }
        return false;
    }

    public boolean setSoftSkinBeautify(SoftSkinBeautifyLevel softSkinBeautifyLevel) {
        if ((mFeatureSettings != null && mModeConfig != null) && (softSkinBeautifyLevel != null) && (mModeConfig.hasFeatureValues(FeatureType.SOFT_SKIN_BEAUTIFY_FEATURE))) {
            this.mFeatureSettings.setSoftSkinBeauty(softSkinBeautifyLevel);
            return true;
        }
        return false;
    }

    public boolean setTimeLapse(TimeLapseInterval timeLapseInterval) {
        if ((mFeatureSettings != null && mModeConfig != null) && (timeLapseInterval != null) && (mModeConfig.hasFeatureValues(FeatureType.TIME_LAPSE_FEATURE))) {
            this.mFeatureSettings.setTimeLapseInterval(timeLapseInterval);
            return true;
        }
        return false;
    }

    public boolean setWhiteSkinBeautify(WhiteSkinBeautifyLevel whiteSkinBeautifyLevel) {
        if ((mFeatureSettings != null && mModeConfig != null) && (whiteSkinBeautifyLevel != null) && (mModeConfig.hasFeatureValues(FeatureType.WHITE_SKIN_BEAUTIFY_FEATURE))) {
            this.mFeatureSettings.setWhiteSkinBeauty(whiteSkinBeautifyLevel);
            return true;
        }
        return false;
    }

    public boolean setAutoBeautify(AutoBeautifyMode autoBeautifyMode) {
        if ((mFeatureSettings != null && mModeConfig != null) && (autoBeautifyMode != null) && (mModeConfig.hasFeatureValues(FeatureType.AUTO_BEAUTIFY_FEATURE))) {
            this.mFeatureSettings.setAutoBeautify(autoBeautifyMode);
            return true;
        }
        return false;
    }
    /**
     * This setter checks neither the mode nor feature support; loaded preferences are enough.
     */
    public boolean setBokeh(BokehMode bokehMode) {
        if (mFeatureSettings != null && bokehMode != null) {
            mFeatureSettings.setBokeh(bokehMode);
            return true;
        }
        return false;
    }

    /**
     * Accepts null and stores it for the mode's camera id.
     */
    public boolean setColorTemperature(ColorTemperatureMode value) {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.COLOR_TEMPERATURE_FEATURE)) {
            mFeatureSettings.setColorTemperature(mModeConfig.getCameraId(), value);
            return true;
        }
        return false;
    }

    public boolean setCountdown(CountdownMode value) {
        if (mFeatureSettings != null && mModeConfig != null && value != null && mModeConfig.hasFeatureValues(FeatureType.COUNTDOWN_FEATURE)) {
            mFeatureSettings.setCountdown(value);
            return true;
        }
        return false;
    }

    /**
     * Stores under getCurrentCameraId(). Because the mode is non-null here, that is the mode's
     * camera id, which is also the key getRecordingSetting reads.
     */
    public boolean setExposureCompensation(ExposureCompensation exposureCompensation) {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.EXPOSURE_COMPENSATION_FEATURE)) {
            mFeatureSettings.setExposureCompensation(
                    this.getCurrentCameraId(), exposureCompensation);
            return true;
        }
        return false;
    }

    /**
     * Accepts null and stores it for the mode's camera id.
     */
    public boolean setExposureTime(ExposureTime exposureTime) {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.EXPOSURE_TIME_FEATURE)) {
            mFeatureSettings.setExposureTime(mModeConfig.getCameraId(), exposureTime);
            return true;
        }
        return false;
    }

    public boolean setEyeBeautify(EyeBeautifyLevel value) {
        if ((mFeatureSettings != null && mModeConfig != null) && (value != null) && (mModeConfig.hasFeatureValues(FeatureType.EYE_BEAUTIFY_FEATURE))) {
            mFeatureSettings.setEyeBeauty(value);
            return true;
        }
        return false;
    }

    public boolean setFlash(FlashMode value) {
        if (mFeatureSettings != null && mModeConfig != null && value != null && mModeConfig.hasFeatureValues(FeatureType.FLASH_FEATURE)) {
            mFeatureSettings.setFlashMode(mModeConfig.getCameraId(), value);
            return true;
        }
        return false;
    }

    /**
     * Accepts null and stores it for the mode's camera id.
     */
    public boolean setFocusDistance(FocusDistance value) {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.FOCUS_DISTANCE_FEATURE)) {
            mFeatureSettings.setFocusDistance(mModeConfig.getCameraId(), value);
            return true;
        }
        return false;
    }

    public boolean setHdr(HdrMode value) {
        if (mFeatureSettings != null && mModeConfig != null && value != null && mModeConfig.hasFeatureValues(FeatureType.HDR_FEATURE)) {
            mFeatureSettings.setHdrMode(mModeConfig.getCameraId(), value);
            return true;
        }
        return false;
    }

    /**
     * Storing a favorite needs no feature support, but getCaptureMode reads it back only while
     * AUTO_CAPTURE_MODE is active.
     */
    public boolean setCaptureMode(CaptureMode value) {
        if (mFeatureSettings != null && mModeConfig != null && value != null) {
            mFeatureSettings.setFavoriteMode(mModeConfig.getCameraId(), value);
            return true;
        }
        return false;
    }

    /**
     * Only updates mZoomLevel, which getSettingId returns while the mode offers zoom.
     */
    public boolean setZoomLevel(Integer value) {
        if (mFeatureSettings != null && mModeConfig != null && value != null && mModeConfig.hasFeatureValues(FeatureType.ZOOM_FEATURE)) {
            mZoomLevel = value;
            return true;
        }
        return false;
    }

    /**
     * Follows the same rule as flash: portrait forces HDR_DISABLED, otherwise the stored
     * per-camera mode goes through pickFeatureValue, and a null result falls back to the ModeList
     * default.
     */
    @Override
    public HdrMode getPreviewSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.HDR_FEATURE)) {
            HdrMode mode = null;
            if(getPortraitAction() == PortraitOption.PORTRAIT_ON) {
                mode = HdrMode.HDR_DISABLED;
            } else {
                mode = mModeConfig.pickFeatureValue(FeatureType.HDR_FEATURE, mFeatureSettings.getHdrMode(mModeConfig.getCameraId()));
            }
            if(mode != null) {
                return mode;
            }
        }
        return mCapabilityProvider.getSettings().getHdrMode(getCurrentCameraId());
    }

    /**
     * Stored per camera id and mode id, with the same silent skip as setPreviewSize.
     */
    public void setPictureSize(Size pictureSize) {
        if (mFeatureSettings != null && mModeConfig != null && pictureSize != null) {
            mFeatureSettings.setPictureSize(
                    mModeConfig.getCameraId(), mModeConfig.getModeId(), pictureSize);
        }
    }

    /**
     * Anti-banding is stored without a camera id.
     */
    @Override
    public AntiBandingMode getCameraSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.ANTI_BANDING_FEATURE)) {
            return mFeatureSettings.getAntiBanding();
        } else {
            return mCapabilityProvider.getSettings().getAntiBanding();
        }
    }

    /**
     * Face detection is stored without a camera id.
     */
    @Override
    public FaceDetectionMode getFlashSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.FACE_DETECTION_FEATURE)) {
            return mFeatureSettings.getFaceDetection();
        } else {
            return mCapabilityProvider.getSettings().getFaceDetection();
        }
    }

    /**
     * Returns the in-memory zoom level, which is 100 until setZoomLevel succeeds, when the mode
     * offers zoom; otherwise it returns the ModeList's value.
     */
    @Override
    public Integer getSettingId() {
        if(mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.ZOOM_FEATURE)) {
            return mZoomLevel;
        }
        return mCapabilityProvider.getSettings().getSettingId();
    }

    /**
     * Stored focus modes are keyed by camera id and mode id, while the fallback is keyed only by
     * the current capture mode.
     */
    @Override
    public FocusMode getSceneSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.FOCUS_MODE_FEATURE)) {
            return mFeatureSettings.getFocusMode(mModeConfig.getCameraId(), mModeConfig.getModeId());
        } else {
            return mCapabilityProvider.getSettings().getAutoFocus(getCurrentCaptureMode());
        }
    }

    /**
     * Timestamp, watermark and save-as-flipped below are all stored without a camera id.
     */
    @Override
    public TimestampState getTimerSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.TIMESTAMP_FEATURE)) {
            return mFeatureSettings.getTimestamp();
        } else {
            return mCapabilityProvider.getSettings().getTimestamp();
        }
    }

    @Override
    public WatermarkState getSizeSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.WATERMARK_FEATURE)) {
            return mFeatureSettings.getWatermark();
        } else {
            return mCapabilityProvider.getSettings().getWatermark();
        }
    }

    @Override
    public SaveAsFlippedOption getExposureSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.SAVE_AS_FLIPPED_FEATURE)) {
            return mFeatureSettings.getSaveAsFlipped();
        } else {
            return mCapabilityProvider.getSettings().getSaveFlipped();
        }
    }

    /**
     * Returns the ModeList's portrait value only while getPortraitAction reports PORTRAIT_ON,
     * otherwise 0. Neither mZoomLevel nor the feature preferences play any part.
     */
    @Override
    public int getZoomLevel() {
        if(getPortraitAction() == PortraitOption.PORTRAIT_ON) {
            return mCapabilityProvider.getSettings().getPortraitValue();
        }
        return 0;
    }

    /**
     * The selfie level falls back to the ModeList's beauty level, whereas the ruddy, soft skin,
     * white skin, eye and slender getters below fall back to LEVEL_0.
     */
    @Override
    public SelfieLevel getFocusSetting() {
        if ((mFeatureSettings != null && mModeConfig != null) && (mModeConfig.hasFeatureValues(FeatureType.SELFIE_BEAUTY_FEATURE))) {
            return this.mFeatureSettings.getSelfieBeauty();
        }
        return this.mCapabilityProvider.getSettings().getBeautyLevel();
    }

    @Override
    public RuddyLevel getIsoSetting() {
        if ((mFeatureSettings != null && mModeConfig != null) && (mModeConfig.hasFeatureValues(FeatureType.RUDDY_BEAUTIFY_FEATURE))) {
            return this.mFeatureSettings.getRuddyBeautify();
        }
        return RuddyLevel.LEVEL_0;
    }

    @Override
    public SoftSkinBeautifyLevel getWhiteBalanceSetting() {
        if ((mFeatureSettings != null && mModeConfig != null) && (mModeConfig.hasFeatureValues(FeatureType.SOFT_SKIN_BEAUTIFY_FEATURE))) {
            return this.mFeatureSettings.getSoftSkinBeauty();
        }
        return SoftSkinBeautifyLevel.LEVEL_0;
    }

    @Override
    public WhiteSkinBeautifyLevel getMeteringSetting() {
        if ((mFeatureSettings != null && mModeConfig != null) && (mModeConfig.hasFeatureValues(FeatureType.WHITE_SKIN_BEAUTIFY_FEATURE))) {
            return this.mFeatureSettings.getWhiteSkinBeauty();
        }
        return WhiteSkinBeautifyLevel.LEVEL_0;
    }

    @Override
    public EyeBeautifyLevel getAntiBandingSetting() {
        if ((mFeatureSettings != null && mModeConfig != null) && (mModeConfig.hasFeatureValues(FeatureType.EYE_BEAUTIFY_FEATURE))) {
            return this.mFeatureSettings.getEyeBeauty();
        }
        return EyeBeautifyLevel.LEVEL_0;
    }

    @Override
    public SlenderLevel getDenoiseSetting() {
        if ((mFeatureSettings != null && mModeConfig != null) && (mModeConfig.hasFeatureValues(FeatureType.SLENDER_BEAUTIFY_FEATURE))) {
            return this.mFeatureSettings.getSlenderBeauty();
        }
        return SlenderLevel.LEVEL_0;
    }

    /**
     * Color temperature is read per camera id, matching setColorTemperature.
     */
    @Override
    public ColorTemperatureMode getHdrSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.COLOR_TEMPERATURE_FEATURE)) {
            return mFeatureSettings.getColorTemperature(mModeConfig.getCameraId());
        } else {
            return mCapabilityProvider.getSettings().getColorTemperature();
        }
    }

    /**
     * Sensitivity is read per camera id, matching setSensitivity.
     */
    @Override
    public IsoValue getVideoSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.SENSITIVITY_FEATURE)) {
            return mFeatureSettings.getSensitivity(mModeConfig.getCameraId());
        } else {
            return mCapabilityProvider.getSettings().getIsoSetting();
        }
    }

    /**
     * Exposure time is read per camera id; its fallback comes from the ModeList's getFocusMode.
     */
    @Override
    public ExposureTime getAudioSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.EXPOSURE_TIME_FEATURE)) {
            return mFeatureSettings.getExposureTime(mModeConfig.getCameraId());
        } else {
            return mCapabilityProvider.getSettings().getFocusMode();
        }
    }

    /**
     * Focus distance is read per camera id; its fallback comes from the ModeList's getAwbMode.
     */
    @Override
    public FocusDistance getStabilizationSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.FOCUS_DISTANCE_FEATURE)) {
            return mFeatureSettings.getFocusDistance(mModeConfig.getCameraId());
        } else {
            return mCapabilityProvider.getSettings().getAwbMode();
        }
    }

    /**
     * Read under getCurrentCameraId(), the same key setExposureCompensation writes.
     */
    @Override
    public ExposureCompensation getRecordingSetting() {
        if (mFeatureSettings != null && mModeConfig != null && mModeConfig.hasFeatureValues(FeatureType.EXPOSURE_COMPENSATION_FEATURE)) {
            return mFeatureSettings.getExposureCompensation(getCurrentCameraId());
        } else {
            return mCapabilityProvider.getSettings().getExposureCompensation();
        }
    }

    /*
    *   Saves the quick launch settings and the feature settings.
     */
    public int applySettings() {
        // Quick launch data is saved first. When feature settings are written, their write's code
        // is returned.
        int result = saveQuickLaunchSettings() ;
        // The version name is stamped before the write so that the stored record carries
        // mAppVersion, which is still null if initSettings has not run.
        if (mFeatureSettings != null) {
            mFeatureSettings.setAppVersionName(mAppVersion);
            result = mSettingStore.writeFeatureSettings(mFeatureSettings);
        }
        return result;
    }
    /*
    *   Loads the feature settings and reads the app version name once.
    */
    public void initSettings() {
        // The load's return code is dropped. A failed first load leaves mFeatureSettings null, so
        // every boolean setter returns false until a later initSettings succeeds.
        loadFeatureSettings();
        // The package lookup happens only on the first call; later calls reuse the cached name.
        if(mAppVersion == null) {
            mAppVersion = readVersionName();
        }
    }

    /**
     * Returns the mode's default index when it is nonzero; a 0 there, or no mode, triggers a
     * lookup. The lookup asks the camera option of the current camera and capture mode to choose
     * from the capability's output formats list.
     */
    public int getCameraId() {
        if(mModeConfig != null) {
            int cameraId = mModeConfig.resolveDefaultIndex();
            if(cameraId != 0) {
                return cameraId;
            }
        }
        CameraModes cameraModes =  mCapabilityProvider.getMode(getCurrentCameraId(), getCurrentCaptureMode());
        List<Integer> list = cameraModes.getModeInfo().getCameraCapability().getOutputFormats2();
        return cameraModes.getModeInfo().getCameraOption().chooseImageFormat(cameraModes.getCaptureMode(), list);
    }

    /**
     * The fallback chain runs from the active mode to the quick launch camera id to the first
     * front-facing camera. The final step can return null.
     */
    public String getCurrentCameraId() {
        if(mModeConfig != null) {
            return mModeConfig.getCameraId();
        } else if (mQuickLaunchSettings != null) {
            return mQuickLaunchSettings.getCameraId();
        }
        return findFrontCameraId();
    }

    /**
     * Follows the same chain as getCurrentCameraId but ends at AUTO_CAPTURE_MODE instead of null.
     */
    public CaptureMode getCurrentCaptureMode(){
        if(mModeConfig != null) {
            return mModeConfig.getModeId();
        } else if (mQuickLaunchSettings != null) {
            return mQuickLaunchSettings.getMode();
        }
        return CaptureMode.AUTO_CAPTURE_MODE;
    }
}
