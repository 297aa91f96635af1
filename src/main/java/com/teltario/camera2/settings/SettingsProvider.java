/*
 * Declares read access to current feature values. Most getters return one value of a feature enum,
 * such as HDR mode, exposure time, color temperature, flash, anti-banding, face detection,
 * timestamp, watermark, focus mode, ISO or a beauty level. There is also an int zoom level and a
 * boxed Integer id. The return type, not the method name, tells which feature a getter yields; for
 * example, getPreviewSetting yields an HdrFeature.HdrMode and getHdrSetting a
 * ColorTemperatureMode. No method takes a camera id or mode, although PreferenceSettingsStore
 * keeps several of these values per camera.
 */
package com.teltario.camera2.settings;

import com.teltario.camera2.feature.AntiBandingFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.ExposureTimeFeature;
import com.teltario.camera2.feature.EyeBeautifyFeature;
import com.teltario.camera2.feature.FaceDetectionFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.HdrFeature;
import com.teltario.camera2.feature.RuddyBeautifyFeature;
import com.teltario.camera2.feature.SaveAsFlippedFeature;
import com.teltario.camera2.feature.SelfieBeautyFeature;
import com.teltario.camera2.feature.SensitivityFeature;
import com.teltario.camera2.feature.SlenderBeautifyFeature;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature;
import com.teltario.camera2.feature.TimestampFeature;
import com.teltario.camera2.feature.WatermarkFeature;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature;

public interface SettingsProvider {

    HdrFeature.HdrMode getPreviewSetting();

    ExposureTimeFeature.ExposureTime getAudioSetting();

    ColorTemperatureFeature.ColorTemperatureMode getHdrSetting();

    FocusDistanceFeature.FocusDistance getStabilizationSetting();

    ExposureCompensationFeature.ExposureCompensation getRecordingSetting();

    /**
     * Yields a FlashFeature.FlashMode, a value that PreferenceSettingsStore stores separately for
     * each camera id.
     */
    FlashFeature.FlashMode getCaptureSetting();

    AntiBandingFeature.AntiBandingMode getCameraSetting();

    FaceDetectionFeature.FaceDetectionMode getFlashSetting();

    /**
     * Boxed return, unlike the int of getZoomLevel(), so it can be null; check before unboxing.
     */
    Integer getSettingId();

    SaveAsFlippedFeature.SaveAsFlippedOption getExposureSetting();

    TimestampFeature.TimestampState getTimerSetting();

    WatermarkFeature.WatermarkState getSizeSetting();

    /**
     * Yields a FocusModeFeature.FocusMode, which PreferenceSettingsStore stores per camera and per
     * mode.
     */
    FocusModeFeature.FocusMode getSceneSetting();

    SensitivityFeature.IsoValue getVideoSetting();

    /**
     * A primitive int, so an implementation cannot return "no value" here.
     */
    int getZoomLevel();

    SelfieBeautyFeature.SelfieLevel getFocusSetting();

    RuddyBeautifyFeature.RuddyLevel getIsoSetting();

    SoftSkinBeautifyFeature.SoftSkinBeautifyLevel getWhiteBalanceSetting();

    WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel getMeteringSetting();

    EyeBeautifyFeature.EyeBeautifyLevel getAntiBandingSetting();

    SlenderBeautifyFeature.SlenderLevel getDenoiseSetting();
}
