/*
 * Holds the AI scene types a camera reports, replacing an absent or empty list with all 14
 * SceneType constants in declared order. The typed configure rebuilds items, the Object[] override
 * casts and forwards to it, and getSupportedScenes and getValues copy items back out as an array
 * in stored order.
 */
package com.teltario.camera2.feature;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

import java.util.Collections;

public class AiSceneDetectFeature extends FeatureSetting {
    public AiSceneDetectFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, SceneType[] sceneTypes) {
        super(capabilityProvider, cameraDefaults, sceneTypes);
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, SceneType[] sceneTypes) {
        // Clearing first makes each call replace the earlier list rather than append to it.
        items.clear();

        if (sceneTypes == null || sceneTypes.length == 0)
            sceneTypes = AiSceneDetectFeature.SceneType.allScenes;

        Collections.addAll(items, sceneTypes);
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] values) {
        // values must be a SceneType[] or null; any other runtime array type throws
        // ClassCastException here.
        configure(capabilityProvider, cameraDefaults, (SceneType[]) values);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.AI_SCENE_DETECT_FEATURE;
    }

    public SceneType[] getSupportedScenes() {
        SceneType[] supportedScenes = new SceneType[items.size()];
        items.toArray(supportedScenes);
        return supportedScenes;
    }

    @Override
    public Object[] getValues() {
        return getSupportedScenes();
    }

    public enum SceneType {
        OTHERS,
        SKY,
        OCEAN,
        GREEN_LAND,
        SUNSET,
        FOOD,
        SNOW,
        TEXT,
        STAGE,
        DOG,
        CAT,
        PLANT,
        FLOWER,
        GENDER(1000);

        /**
         * OTHERS through FLOWER take their ordinal, 0 to 12, and GENDER alone is set explicitly to
         * 1000.
         */
        private final int sceneCode;
        private static final SceneType[] allScenes = values();

        SceneType() {
            this.sceneCode = ordinal();
        }
        SceneType(int sceneCode) { this.sceneCode = sceneCode; }
    }
}
