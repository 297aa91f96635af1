/*
 * Builds the feature set for the beauty photo mode on top of the auto photo state. setupFeatures
 * starts from the parent's features and drops watermark, continuous capture, HDR, reset-to-default
 * and AI scene detection. It then adds lens switching and, where the camera reports support, the
 * beauty, yellow-tinge and portrait features. addBeautyFeatures runs last, trims that set again
 * and adds the selfie beauty feature. isAvailable depends on the preview beauty feature having
 * values.
 */
package com.teltario.camera2.capturemode;

import android.hardware.camera2.CameraCharacteristics;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.AutoBeautifyFeature;
import com.teltario.camera2.feature.EyeBeautifyFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.PortraitFeature;
import com.teltario.camera2.feature.PreviewBeautyFeature;
import com.teltario.camera2.feature.RuddyBeautifyFeature;
import com.teltario.camera2.feature.SameFacingLensSwitchFeature;
import com.teltario.camera2.feature.SelfieBeautyFeature;
import com.teltario.camera2.feature.SlenderBeautifyFeature;
import com.teltario.camera2.feature.SoftSkinBeautifyFeature;
import com.teltario.camera2.feature.WhiteSkinBeautifyFeature;
import com.teltario.camera2.feature.YellowTingeReduceFeature;

public class BeautyPhotoMode extends AutoCaptureModeInfo {

    public BeautyPhotoMode(CameraModes.CaptureMode fallback, CapabilityProvider capabilities, CameraDefaults defaults) {
        super(fallback, capabilities, defaults);
    }

    /**
     * Runs after every add in setupFeatures, so these removals act on features that may have just
     * been added. Lens switching is removed only when the facing is known and is not front. For
     * example, a back camera loses SAME_FACING_LENS_SWITCH_FEATURE, while a null facing keeps it.
     */
    private void addBeautyFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        Integer facing = capabilities.getLensFacing();
        if (facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
            removeFeature(FeatureType.SAME_FACING_LENS_SWITCH_FEATURE);
        }

        removeFeature(FeatureType.AUTO_BEAUTIFY_FEATURE);
        removeFeature(FeatureType.RUDDY_BEAUTIFY_FEATURE);
        removeFeature(FeatureType.EYE_BEAUTIFY_FEATURE);
        removeFeature(FeatureType.SLENDER_BEAUTIFY_FEATURE);
        removeFeature(FeatureType.YELLOW_TINGE_REDUCE_FEATURE);
        removeFeature(FeatureType.PORTRAIT_FEATURE);
        addFeature(new SelfieBeautyFeature(capabilities, defaults, null));
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        // The parent fills the feature set first, and the removals below then edit that set.
        super.setupFeatures(capabilities, defaults);

        removeFeatureObject(getFeature(FeatureType.WATERMARK_FEATURE));
        removeFeatureObject(getFeature(FeatureType.CONTINUOUS_CAPTURE_FEATURE));
        removeFeatureObject(getFeature(FeatureType.HDR_FEATURE));
        removeFeatureObject(getFeature(FeatureType.RESET_TO_DEFAULT_FEATURE));
        removeFeatureObject(getFeature(FeatureType.AI_SCENE_DETECT_FEATURE));

        addFeature(new SameFacingLensSwitchFeature(capabilities, defaults, null));

        // These seven are added only when the capability reports preview beauty. Auto, ruddy, eye
        // and slender are then removed again by addBeautyFeatures.
        if (getCameraCapability().isPreviewBeautySupported()) {
            addFeature(new PreviewBeautyFeature(capabilities, defaults, null));
            addFeature(new AutoBeautifyFeature(capabilities, defaults, null));
            addFeature(new RuddyBeautifyFeature(capabilities, defaults, null));
            addFeature(new SoftSkinBeautifyFeature(capabilities, defaults, null));
            addFeature(new WhiteSkinBeautifyFeature(capabilities, defaults, null));
            addFeature(new EyeBeautifyFeature(capabilities, defaults, null));
            addFeature(new SlenderBeautifyFeature(capabilities, defaults, null));
        }

        if (getCameraCapability().isPreviewYellowTingeReduceSupported()) addFeature(new YellowTingeReduceFeature(capabilities, defaults, null));

        if (capabilities.isPreviewPortraitSupported()) addFeature(new PortraitFeature(capabilities, defaults, null));

        // Must stay the last step so its removals and the selfie beauty addition see the complete
        // set.
        addBeautyFeatures(capabilities, defaults);
    }

    @Override
    public boolean isAvailable() {
        // PreviewBeautyFeature is added here only with preview beauty support, so without that
        // support this mode depends on the parent for the value.
        return hasFeatureValues(FeatureType.PREVIEW_BEAUTY_FEATURE);
    }
}
