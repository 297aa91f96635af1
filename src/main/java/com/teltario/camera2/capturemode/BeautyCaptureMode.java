/*
 * Beauty photo mode built on the automatic capture mode, using BeautyPhotoMode as its feature
 * state. It caps preview sizes by width and turns the focus setting's ordinal into soft-skin and
 * white-skin levels for both preview and capture. It maps capture parameters onto beautify or
 * style-effect post-processing. Its own preview listener handles the YUV frames of a burst,
 * sending them to preview processing and queuing post-process tasks.
 */
package com.teltario.camera2.capturemode;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.view.SurfaceHolder;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.postprocess.PostProcessParams;
import com.teltario.camera2.postprocess.PostProcessScheduler;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature;
import com.teltario.camera2.settings.SettingsProvider;
import com.teltario.camera2.util2.BitmapProcessor;

import java.util.ArrayList;
import java.util.List;

public class BeautyCaptureMode extends AutoCaptureMode {

    /**
     * Hides the parent's listener field, which is why getPreviewCallback is overridden below.
     */
    private VideoRecorderBase.ExtSessionListener extSessionListener = new ValueListener() {
        // Sized to the burst total when the first frame arrives and reset to null after the last,
        // so each burst starts with a fresh array.
        private FrameInfo[] frameInfos = null;
        // Without the post-process feature, each frame is queued on its own. With it, only the
        // frame with index 1 is buffered and a single task is queued when current equals total,
        // using that buffered frame.
        private void handleFrame(int total, int current, FrameInfoRetainer info, PostProcessParams params) {
            boolean euRequired = modeInfo != null && hasFeature(FeatureSetting.FeatureType.DIT_POST_PROCESS_FEATURE);
            if (!euRequired) {
                FrameInfo nextFrame = info.acquire();
                PostProcessScheduler.getInstance().addPostProcessTask(activity.getApplicationContext(), params, nextFrame);
                return;
            }

            if (frameInfos == null) {
                frameInfos = new FrameInfo[total];
            }
            // Only index 1 is acquired and stored; other indices are not kept.
            if (current == 1 && current <= total) {
                // Frame 1 lands in slot 0, the slot the final task reads; for a one-frame burst it
                // is stored and queued in the same call.
                frameInfos[current-1] = info.acquire();
            }
            if (current == total) {
                PostProcessScheduler.getInstance().addPostProcessTask(
                        activity, params, frameInfos[0]);
                frameInfos = null;
            }
        }

        @Override
        public void onExtStarted() {
            super.onExtStarted();
        }

        @Override
        public void onExtProgress(int total, int current, FrameInfoRetainer info) {
            // Progress calls without frame info are ignored.
            if (info == null) {
                return;
            }
            // Any exception from a frame is printed and not rethrown, so it does not leave the
            // listener.
            try {
                CaptureParams captureParams = getCaptureParams(info);

                CaptureParams.BurstConfig burst = captureParams.getBurst();
                int currentIndex = current;
                int burstCount = captureParams.getBurstCount();

                PostProcessParams params = createPostProcessParams(captureParams);

                // Only YUV_420_888 frames are processed; frames in other formats are neither shown
                // nor queued.
                int type = getImageFormat(info);
                if (type == ImageFormat.YUV_420_888) {
                    // shouldProcessFrame decides whether this burst index also goes to async YUV
                    // bitmap processing, using the mirrored flag from the post-process params;
                    // handleFrame runs for every YUV frame.
                    if (shouldProcessFrame(burst, currentIndex)) {
                        BitmapProcessor.getInstance().processYuvAsync(uiMessenger,
                                info.acquire(), params.getMirrored());
                    }
                    handleFrame(burstCount, currentIndex, info, params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onExtStopped() {
            super.onExtStopped();
        }

        @Override
        public void onExtError() {
            super.onExtError();
        }
    };

    public BeautyCaptureMode(CapabilityProvider cameraCapability, CameraDefaults cameraOption) {
        super(cameraCapability, cameraOption);
    }

    @Override
    public CameraModes.CaptureMode getCaptureMode() {
        return CameraModes.CaptureMode.BEAUTY_CAPTURE_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CameraModes.CaptureMode modeId, CapabilityProvider capability,
                                           CameraDefaults option) {
        return new BeautyPhotoMode(modeId, capability, option);
    }

    /**
     * When every preview size is wider than the limit, a fresh unfiltered query is returned
     * instead; other classes get the list unchanged. Example: [1920x1080, 1280x720, 640x480] gives
     * [1280x720, 640x480], while [1920x1080] alone comes back as is.
     */
    @Override
    public <T> List<Size> getOutputSizes(Class<T> klass) {
        final List<Size> sizes = modeInfo.getSizesByType(klass);

        if (klass == SurfaceHolder.class) {
            // Preview sizes wider than 1280 are left out for beauty mode
            final List<Size> filteredSizes = new ArrayList<>();
            for (Size size : sizes) {
                if (size.getWidth() > 1280) {
                    continue;
                }
                filteredSizes.add(size);
            }
            final boolean isEmpty = filteredSizes.isEmpty();
            if (!isEmpty) {
                return filteredSizes;
            }
        }

        return modeInfo.getSizesByType(klass);
    }

    @Override
    protected void applyPostProcessParams(PostProcessParams.Builder builder, CaptureParams captureParams) {
        super.applyPostProcessParams(builder, captureParams);
        // A null captureParams gives all zeros, so beautify stays off; only vignette can still be
        // set.
        // configureParams keeps the soft-skin level in timerSeconds and the whitening level in
        // flashMode; warmth and saturation are the slots the scheduler passes on as skin-soft and
        // whitening (intensity as ruddy, brightness as eye-enlarge, contrast as slender).
        int intensity = (captureParams != null) ? captureParams.getColorEffect() : 0;
        int warmth = (captureParams != null) ? captureParams.getTimerSeconds() : 0;
        int saturation = (captureParams != null) ? captureParams.getFlashMode() : 0;
        int brightness = (captureParams != null) ? captureParams.getSceneMode() : 0;
        int contrast = (captureParams != null) ? captureParams.getExposureCompensation() : 0;
        boolean mirrored = (captureParams != null) ? captureParams.isMirrored() : false;

        // Any of the five values above 0 turns beautify on; with the post-process feature it takes
        // the beautify path, otherwise the style-effect path, and both copy the same five values
        // and the mirror flag to the builder.
        boolean beautifyEnabled = (intensity > 0) || (warmth > 0) || (saturation > 0) ||
                (brightness > 0) || (contrast > 0);
        if (beautifyEnabled) {
            boolean euRequired = (modeInfo != null) &&
                    modeInfo.hasFeatureValues(FeatureSetting.FeatureType.DIT_POST_PROCESS_FEATURE);
            if (euRequired) {
                builder.setBeautifyEnabled(true);
            } else {
                builder.setStyleEffectEnabled(true);
            }
            builder.setIntensity(intensity)
                    .setWarmth(warmth)
                    .setSaturation(saturation)
                    .setBrightness(brightness)
                    .setContrast(contrast)
                    .setMirrored(mirrored);
        }

        // Vignette depends only on a front lens facing, not on the beautify values, and is checked
        // even when captureParams is null.
        Integer lensFacing = getCameraInfo().getLensFacing();
        boolean enableVignette = lensFacing != null &&
                lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
        if (enableVignette) {
            builder.setVignetteEnabled(true);
        }
    }

    /**
     * Returns before calling super when the recorder or the provider is missing, so the parent's
     * settings are not applied either.
     */
    @Override
    public void applySettings(SettingsProvider settingsProvider) {
        if (recorder == null || settingsProvider == null) {
            return;
        }
        super.applySettings(settingsProvider);
        // Preview beauty is enabled before the ruddy, soft-skin, white-skin, eye and slender
        // levels are set.
        setPreviewBeautyEnabled(true);
        setRuddyLevel(settingsProvider.getIsoSetting().getPercent());
        setSoftSkinLevel(settingsProvider.getWhiteBalanceSetting().getAngle());
        setWhiteSkinLevel(settingsProvider.getMeteringSetting().getAngle());
        setEyeLevel(settingsProvider.getAntiBandingSetting().getLevelValue());
        setSlenderLevel(settingsProvider.getDenoiseSetting().getPercent());

        // The focus setting's ordinal indexes both level enums, the same way configureParams
        // derives the pair it writes into the capture builder.
        int smoothness = settingsProvider.getFocusSetting().ordinal();
        int softSkinLevel = SoftSkinBeautifyFeature.SoftSkinBeautifyLevel.fromOrdinal(smoothness).getAngle();
        int whiteSkinLevel = WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel.fromOrdinal(smoothness).getAngle();
        setBeautyLevels(softSkinLevel, whiteSkinLevel);
    }

    @Override
    protected void configureParams(CaptureParams.CaptureParamsBuilder builder) {
        super.configureParams(builder);

        // Without settings, the timer and flash values set by the parent stay in place.
        if (settings != null) {
            int ordinal = settings.getFocusSetting().ordinal();
            int softSkinLevel = SoftSkinBeautifyFeature.SoftSkinBeautifyLevel.fromOrdinal(ordinal).getAngle();
            int whiteSkinLevel = WhiteSkinBeautifyFeature.WhiteSkinBeautifyLevel.fromOrdinal(ordinal).getAngle();
            builder.setTimerSeconds(softSkinLevel);
            builder.setFlashMode(whiteSkinLevel);
        }
    }

    @Override
    public VideoRecorderBase.ExtSessionListener getPreviewCallback() {
        return extSessionListener;
    }
}
