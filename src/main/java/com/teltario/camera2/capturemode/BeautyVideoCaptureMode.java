/*
 * Recording mode for beauty video. It builds its state as BeautyVideoModeState, caps preview
 * surface sizes by width, and after each settings update turns video beauty on and sets the beauty
 * levels. The level index is the focus setting's ordinal, mapped through the soft-skin and
 * white-skin level enums. That mapping runs in applySettings and again in configureParams when a
 * request is built. configureParams adds nothing to the parent's request until settings is
 * non-null.
 */
package com.teltario.camera2.capturemode;

import android.util.Size;
import android.view.SurfaceHolder;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature;
import com.teltario.camera2.settings.SettingsProvider;

import java.util.ArrayList;
import java.util.List;

public class BeautyVideoCaptureMode extends RecordingMode {

    public BeautyVideoCaptureMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
    }

    @Override
    public CameraModes.CaptureMode getCaptureMode() {
        return CameraModes.CaptureMode.BEAUTY_VIDEO_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CameraModes.CaptureMode mode, CapabilityProvider capabilities, CameraDefaults defaults) {
        return new BeautyVideoModeState(mode, capabilities, defaults);
    }

    @Override
    public <T> List<Size> getOutputSizes(Class<T> type) {
        List<Size> sizes = modeInfo.getSizesByType(type);

        // Preview surfaces are limited to sizes at most 1280 pixels wide
        if (type == SurfaceHolder.class) {
            List<Size> reduceSizes = new ArrayList<>();
            for (Size size : sizes) {
                // A width of exactly 1280 is kept; only wider sizes are skipped.
                if (size.getWidth() > 1280) {
                    continue;
                } else {
                    reduceSizes.add(size);
                }
            }

            // If every size is wider than 1280, for example widths 1920 and 3840, the filtered
            // list is empty and the full list below is returned instead. This means a preview size
            // is still offered.
            if (!reduceSizes.isEmpty()) {
                return reduceSizes;
            }
        }

        return modeInfo.getSizesByType(type);
    }

    @Override
    public void applySettings(SettingsProvider settings) {
        // The parent applies the settings first, and the beauty values are then set on top.
        super.applySettings(settings);

        // Video beauty is forced on whatever the settings say.
        setVideoBeautyEnabled(true);
        setSoftSkinLevel(settings.getWhiteBalanceSetting().getAngle());
        setWhiteSkinLevel(settings.getMeteringSetting().getAngle());

        // The same ordinal indexes both level enums, so the soft-skin and white-skin levels always
        // move together.
        int ordinal = settings.getFocusSetting().ordinal();
        int softSkinBeautifyFactor = SoftSkinBeautifyFeature.SoftSkinBeautifyLevel.fromOrdinal(ordinal).getAngle();
        int whiteSkinBeautifyFactor = WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel.fromOrdinal(ordinal).getAngle();
        setBeautyLevels(softSkinBeautifyFactor, whiteSkinBeautifyFactor);
    }

    @Override
    protected void configureParams(CaptureParams.CaptureParamsBuilder request) {
        super.configureParams(request);

        // Until settings are set, only the base request is applied.
        if (settings == null) return;

        // Same ordinal-to-level mapping as applySettings, read from the settings current at
        // request time.
        int captureRequestOption = settings.getFocusSetting().ordinal();
        int softSkinBeautifyFactor = SoftSkinBeautifyFeature.SoftSkinBeautifyLevel.fromOrdinal(captureRequestOption).getAngle();
        int whiteSkinBeautifyFactor = WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel.fromOrdinal(captureRequestOption).getAngle();

        request.setTimerSeconds(softSkinBeautifyFactor);
        request.setFlashMode(whiteSkinBeautifyFactor);
    }
}
