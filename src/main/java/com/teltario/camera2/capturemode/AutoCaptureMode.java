/*
 * Still-capture mode whose feature state is an AutoCaptureModeInfo. It records whether any active
 * regions are set and chooses each capture's burst from the post-process feature, the last
 * detected scene, beauty mode, zoom level and the HDR preview setting. When none of these calls
 * for a burst, it falls back to the parent's capture configuration.
 */
package com.teltario.camera2.capturemode;

import android.app.Activity;

import com.teltario.camera2.CameraUiMessenger;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.ActiveRegion;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.dit.request.FilterChainService;
import com.teltario.camera2.dit.request.SceneInfo;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.HdrFeature;
import com.teltario.camera2.settings.SettingsProvider;
import com.teltario.camera2.util2.AppLog;

import dit.PostProcessAlgorithm;

public class AutoCaptureMode extends FileSavingCaptureMode {
	/**
	 * True when the last setRegions call passed a non-empty array.
	 */
	protected boolean hasActiveRegions;

    /**
     * Each listener is created once per mode instance and handed out by the getters below.
     */
    private VideoRecorderBase.ExtSessionListener extSessionListener = new ValueListener();
	private VideoRecorderBase.SessionListener sessionListener = new SaveCallback();
    private ImageSaver.Listener saverListener = new ImageSaverAdapter();

	public AutoCaptureMode(CapabilityProvider cameraCapability, CameraDefaults cameraOption) {
		super(cameraCapability, cameraOption);
	}

	@Override
	public CameraModes.CaptureMode getCaptureMode() {
		return CameraModes.CaptureMode.AUTO_CAPTURE_MODE;
	}

	@Override
	protected AbstractModeInfo createState(CameraModes.CaptureMode modeId, CapabilityProvider capability,
			CameraDefaults option) {
		return new AutoCaptureModeInfo(modeId, capability, option);
	}

	@Override
    public void setFrameInfo(FrameInfoRetainer info) {
		super.setFrameInfo(info);
	}

	@Override
    public void initialize(VideoRecorderBase recorder, CameraUiMessenger messenger, Activity activity,
            SettingsProvider settings) {
		super.initialize(recorder, messenger, activity, settings);
	}

	@Override
    public void applySettings(SettingsProvider settings) {
		super.applySettings(settings);
	}

	@Override
	public void setRegions(ActiveRegion[] regions) {
		super.setRegions(regions);
		hasActiveRegions = (regions != null && regions.length > 0);
	}

	@Override
	protected void configureParams(CaptureParams.CaptureParamsBuilder builder) {
		super.configureParams(builder);

        if (modeInfo != null && modeInfo.hasFeatureValues(FeatureSetting.FeatureType.DIT_POST_PROCESS_FEATURE)) {
            // Set scene info when post-processing is enabled
            builder.setMetadata(FilterChainService.getInstance().getLastScene());
        }
	}

	@Override
	protected void configureCapture(CaptureParams.CaptureParamsBuilder builder) {
		// With the post-process feature, the last scene is attached to the builder even when it is
		// null. getPostProcessAlg is compared with PostProcessAlgorithm ordinals, so that int must
		// follow the enum's declaration order.
		if (modeInfo != null && modeInfo.hasFeatureValues(FeatureSetting.FeatureType.DIT_POST_PROCESS_FEATURE)) {
			SceneInfo sceneInfo = FilterChainService.getInstance().getLastScene();
			builder.setMetadata(sceneInfo);
			if (sceneInfo == null) {
				AppLog.logWarning("AbstractMode", "Have not do scene detect. Use Default Capture Purpose");
				super.configureCapture(builder);
			} else if (sceneInfo.getPostProcessAlg() == PostProcessAlgorithm.DIT_3DNR.ordinal() ||
							sceneInfo.getPostProcessAlg() == PostProcessAlgorithm.Arcsoft_3DNR.ordinal() ||
                            sceneInfo.getPostProcessAlg() == PostProcessAlgorithm.DIT_LLHDR.ordinal()) {
			    // For the DIT_3DNR, Arcsoft_3DNR and DIT_LLHDR algorithms, beauty mode or any zoom
			    // above 0 uses the default capture; otherwise the burst length is the scene's
			    // frame count. Example: with no zoom and a frame count of 4, the burst is
			    // BurstConfig.multiple(4).
			    if (modeInfo.getModeId() == CameraModes.CaptureMode.BEAUTY_CAPTURE_MODE || (settings != null && settings.getZoomLevel() > 0)) {
                    super.configureCapture(builder);
                } else {
                    CaptureParams.BurstConfig burCfg = CaptureParams.BurstConfig.multiple(sceneInfo.getPostProcessFrameCount());
                    builder.setBurst(burCfg);
                }
			} else if (sceneInfo.getPostProcessAlg() == PostProcessAlgorithm.HDR.ordinal()) {
				// Uses the same hdr(0, -6, 6) burst as the HDR_ON preview branch below.
				CaptureParams.BurstConfig burCfg = CaptureParams.BurstConfig.hdr(0 ,-6, 6);
				builder.setBurst(burCfg);
			} else {
                super.configureCapture(builder);
			}
		} else if (settings != null && settings.getPreviewSetting() == HdrFeature.HdrMode.HDR_ON) {
			CaptureParams.BurstConfig burCfg = CaptureParams.BurstConfig.hdr(0, -6, 6);
			builder.setBurst(burCfg);
		} else {
			super.configureCapture(builder);
		}
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
    public VideoRecorderBase.SessionListener getSaveListener() {
		return sessionListener;
	}

	@Override
    public VideoRecorderBase.ExtSessionListener getPreviewCallback() {
		return extSessionListener;
	}

}
