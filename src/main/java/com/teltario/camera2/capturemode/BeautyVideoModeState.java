/*
 * Builds the feature set for beauty video on top of the base video state. setupFeatures adds
 * capture, camcorder profile and lens switching features, then a profile limited to 480P and 720P.
 * Beauty features are added only when both preview and video beauty are supported, and
 * yellow-tinge reduction only when video support for it is reported. Capabilities are then
 * initialised and the ratio feature is dropped. addBeautyFeatures runs last: it removes auto
 * beautify and yellow tinge reduction again and adds selfie beauty.
 */
package com.teltario.camera2.capturemode;

import android.hardware.camera2.CameraCharacteristics;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.AutoBeautifyFeature;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.PreviewBeautyFeature;
import com.teltario.camera2.feature.SameFacingLensSwitchFeature;
import com.teltario.camera2.feature.SelfieBeautyFeature;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature;
import com.teltario.camera2.feature.VideoBeautyFeature;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature;
import com.teltario.camera2.feature.YellowTingeReduceFeature;

public class BeautyVideoModeState extends BaseVideoMode {

    public BeautyVideoModeState(CameraModes.CaptureMode fallback, CapabilityProvider capabilities, CameraDefaults defaults) {
        super(fallback, capabilities, defaults);
    }

    /**
     * Called last so its removals act on the full set. Lens switching is removed only when the
     * facing is known and is not front; a null facing keeps it.
     */
    private void addBeautyFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        Integer facing = capabilities.getLensFacing();
        if (facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
            removeFeature(FeatureType.SAME_FACING_LENS_SWITCH_FEATURE);
        }

        removeFeature(FeatureType.AUTO_BEAUTIFY_FEATURE);
        removeFeature(FeatureType.YELLOW_TINGE_REDUCE_FEATURE);
        addFeature(new SelfieBeautyFeature(capabilities, defaults, null));
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        super.setupFeatures(capabilities, defaults);

        addFeature(new CaptureFeature(capabilities, defaults, null));
        addFeature(new CamcorderProfileFeature(capabilities, defaults, null));
        addFeature(new SameFacingLensSwitchFeature(capabilities, defaults, null));

        // Offers only the 480P and 720P quality levels. This restricted profile feature is added
        // after the unrestricted one above.
        CamcorderProfileFeature.QualityLevel[] types = new CamcorderProfileFeature.QualityLevel[] { CamcorderProfileFeature.QualityLevel.QUALITY_480P, CamcorderProfileFeature.QualityLevel.QUALITY_720P };
        addFeature(new CamcorderProfileFeature(capabilities, defaults, types));

        // Both checks must pass: a device with preview beauty but no video beauty gets none of
        // these five features.
        if (getCameraCapability().isPreviewBeautySupported() && getCameraCapability().isVideoBeautySupported()) {
            addFeature(new PreviewBeautyFeature(capabilities, defaults, null));
            addFeature(new VideoBeautyFeature(capabilities, defaults, null));
            addFeature(new AutoBeautifyFeature(capabilities, defaults, null));
            addFeature(new SoftSkinBeautifyFeature(capabilities, defaults, null));
            addFeature(new WhiteSkinBeautifyFeature(capabilities, defaults, null));
        }

        if (getCameraCapability().isVideoYellowTingeReduceSupported()) addFeature(new YellowTingeReduceFeature(capabilities, defaults, null));

        // Runs after every addition above, and before the ratio feature is taken out and the
        // beauty set is trimmed.
        initCapabilities(capabilities, defaults);
        removeFeatureObject(getFeature(FeatureType.RATIO_FEATURE));
        addBeautyFeatures(capabilities, defaults);
    }
}
