/*
 * Builds the list of video quality levels this setting offers, keeping only those for which the
 * capability provider returns a CamcorderProfile, and orders them tallest frame first.
 * QualityLevel ties each level to a platform CamcorderProfile quality constant, with several
 * levels sharing one, while getFps gives the rate implied by the level. getProfile is the single
 * gate to the provider, reused by configure and getVideoSize, and compareHeight drives the sort.
 */
package com.teltario.camera2.feature;

import android.media.CamcorderProfile;
import android.util.Size;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class CamcorderProfileFeature extends FeatureSetting {
    /**
     * Fallback returned by QualityLevel.fromIndex for an out-of-range index.
     */
    public static final QualityLevel DEFAULT_QUALITY = QualityLevel.QUALITY_480P;

    public CamcorderProfileFeature(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, QualityLevel[] defaultValues) {
        super(capabilityProvider, cameraDefaults, defaultValues);
    }

    public enum QualityLevel {
        QUALITY_480P(CamcorderProfile.QUALITY_480P),
        QUALITY_720P(CamcorderProfile.QUALITY_720P),
        QUALITY_1080P(CamcorderProfile.QUALITY_1080P),
        QUALITY_2160P(CamcorderProfile.QUALITY_2160P),
        QUALITY_1080P_60FPS(CamcorderProfile.QUALITY_1080P),
        QUALITY_TIME_LAPSE_480P(CamcorderProfile.QUALITY_480P),
        QUALITY_TIME_LAPSE_720P(CamcorderProfile.QUALITY_720P),
        QUALITY_TIME_LAPSE_1080P(CamcorderProfile.QUALITY_1080P),
        QUALITY_TIME_LAPSE_2160P(CamcorderProfile.QUALITY_2160P),
        QUALITY_TIME_LAPSE_1080P_60FPS(CamcorderProfile.QUALITY_1080P),
        QUALITY_SLOW_MOTION_720P_120FPS(CamcorderProfile.QUALITY_720P),
        QUALITY_SLOW_MOTION_720P_240FPS(CamcorderProfile.QUALITY_720P),
        QUALITY_SLOW_MOTION_1080P_120FPS(CamcorderProfile.QUALITY_1080P),
        QUALITY_SLOW_MOTION_1080P_240FPS(CamcorderProfile.QUALITY_1080P),
        ;

        private static final QualityLevel[] VALUES = values();
        /**
         * Platform CamcorderProfile quality constant; levels that differ only in frame rate or
         * capture style share one, such as QUALITY_1080P and QUALITY_1080P_60FPS.
         */
        private final int profileQuality;

        QualityLevel(int profileQuality) {
            this.profileQuality = profileQuality;
        }

        /**
         * Ordinal lookup: 0 gives QUALITY_480P, 4 gives QUALITY_1080P_60FPS, and any index outside
         * 0 to 13 gives DEFAULT_QUALITY.
         */
        public static QualityLevel fromIndex(int modeIndex) {
            for (QualityLevel qualityLevel : VALUES) {
                if (qualityLevel.ordinal() == modeIndex) {
                    return qualityLevel;
                }
            }
            return DEFAULT_QUALITY;
        }

        public int getProfileQuality() {
            return profileQuality;
        }
    }

    /**
     * Returns 60, 120 or 240 for levels whose name carries a rate, and -1 for every other level,
     * including plain and time-lapse levels without an fps suffix.
     */
    public static int getFps(QualityLevel qualityLevel) {
        switch (qualityLevel) {
            case QUALITY_1080P_60FPS:
            case QUALITY_TIME_LAPSE_1080P_60FPS:
                return 60;
            case QUALITY_SLOW_MOTION_720P_120FPS:
            case QUALITY_SLOW_MOTION_1080P_120FPS:
                return 120;
            case QUALITY_SLOW_MOTION_720P_240FPS:
            case QUALITY_SLOW_MOTION_1080P_240FPS:
                return 240;
            default:
                break;
        }
        return -1;
    }

    /**
     * Subtracts the first level's frame height from the second's, so taller levels sort first:
     * 1080 against 720 gives 720 - 1080 = -360, placing the 1080 level ahead. Heights come from
     * CamcorderProfile.get on the shared profile quality, so levels sharing one compare as equal.
     */
    static int compareHeight(QualityLevel qualityLevel1, QualityLevel qualityLevel2) {
        return CamcorderProfile.get(qualityLevel2.getProfileQuality()).videoFrameHeight - CamcorderProfile.get(qualityLevel1.getProfileQuality()).videoFrameHeight;
    }

    /**
     * Returns null when there is no provider. Otherwise it returns what the provider gives, and
     * configure treats null as meaning the level is unsupported.
     */
    public static CamcorderProfile getProfile(CapabilityProvider capabilityProvider, QualityLevel qualityLevel) {
        if (capabilityProvider == null) {
            return null;
        }
        return capabilityProvider.getCamcorderProfile(qualityLevel);
    }

    /**
     * Paired with getFps, 120 and 240 count as high speed while 60 and the -1 returned for levels
     * without a rate do not.
     */
    public static boolean isHighSpeed(int fps) {
        return fps >= 120;
    }

    /**
     * Returns a 0 by 0 Size instead of null when no profile is found, so callers get a value
     * either way.
     */
    public static Size getVideoSize(CapabilityProvider capabilityProvider, QualityLevel qualityLevel) {
        CamcorderProfile camcorderProfile = getProfile(capabilityProvider, qualityLevel);
        if (camcorderProfile != null) {
            return new Size(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        }
        return new Size(0, 0);
    }

    @Override
    public FeatureType getFeature() {
        return FeatureType.CAMCORDER_PROFILE_FEATURE;
    }

    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, QualityLevel[] defaultValues) {
        items.clear();
        // With no caller defaults only the four base resolutions are probed; frame-rate,
        // time-lapse and slow-motion levels are offered only when passed in as defaults.
        if (defaultValues == null || defaultValues.length == 0) {
            if (getProfile(capabilityProvider, QualityLevel.QUALITY_480P) != null) {
                items.add(QualityLevel.QUALITY_480P);
            }
            if (getProfile(capabilityProvider, QualityLevel.QUALITY_720P) != null) {
                items.add(QualityLevel.QUALITY_720P);
            }
            if (getProfile(capabilityProvider, QualityLevel.QUALITY_1080P) != null) {
                items.add(QualityLevel.QUALITY_1080P);
            }
            if (getProfile(capabilityProvider, QualityLevel.QUALITY_2160P) != null) {
                items.add(QualityLevel.QUALITY_2160P);
            }
        } else {
            // Each requested level survives only if the provider returns a profile for it, so an
            // absent provider leaves the list empty in either branch.
            for (QualityLevel qualityLevel : defaultValues) {
                if (getProfile(capabilityProvider, qualityLevel) != null) {
                    items.add(qualityLevel);
                }
            }
        }
        // Sorting after filtering puts the result tallest first whatever order the defaults were
        // given in.
        items.sort((o1, o2) -> compareHeight((QualityLevel) o1, (QualityLevel) o2));
    }

    @Override
    protected void configure(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults, Object[] defaultValues) {
        configure(capabilityProvider, cameraDefaults, (QualityLevel[]) defaultValues);
    }

    public QualityLevel[] getQualityLevels() {
        QualityLevel[] videoQualities = new QualityLevel[items.size()];
        items.toArray(videoQualities);
        return videoQualities;
    }

    @Override
    public Object[] getValues() {
        return  getQualityLevels();
    }
}
