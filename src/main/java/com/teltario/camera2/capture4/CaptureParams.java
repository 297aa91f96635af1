/*
 * Holds the settings for one capture request as a value object put together through the nested
 * builder. CaptureParamsBuilder writes straight into a private, defaulted CaptureParams, and
 * build() passes it through the copy constructor, so each result is a separate snapshot that later
 * setter calls cannot change. BurstConfig describes how many frames a capture takes, and
 * getBurstCount reads its count or falls back to 0. The Location is copied on the way in and again
 * on build. The Uri, burst, scene settings and metadata are shared by reference between the
 * builder and every result.
 */
package com.teltario.camera2.capture4;

import android.location.Location;
import android.net.Uri;

import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.dit.request.SceneInfo;

public class CaptureParams {
    /**
     * Defaults to 100 and may be replaced by setBufferSize with any int.
     */
    private int bufferSize;
    /**
     * Not assigned in the no-argument constructor, so it keeps Java's default of 0 until
     * setCameraId is called.
     */
    private int cameraId;
    private double aspectRatio;
    private Location location;
    private int jpegQuality;
    private BurstConfig burst;
    private String description;
    private boolean continuousFocus;
    private boolean flashEnabled;
    private int orientation;
    private boolean nightMode;
    private int timerSeconds;
    private boolean faceDetection;
    private String title;
    private CaptureMode sceneSettings;
    private int flashMode;
    private int imageFormat;
    /**
     * Zero is the default; the builder refuses negative values.
     */
    private long sizeLimit;
    private int sceneMode;
    private int colorEffect;
    private boolean mirrored;
    private boolean hdrEnabled;
    private int exposureCompensation;
    private Uri outputUri;
    private SceneInfo metadata;

    /**
     * Supplies the values a builder leaves untouched: JPEG quality 90, buffer size 100, and zero,
     * false or null for everything else.
     */
    private CaptureParams() {
        this.location = null;
        this.jpegQuality = 90;
        this.orientation = 0;
        this.exposureCompensation = 0;
        this.timerSeconds = 0;
        this.flashMode = 0;
        this.sceneMode = 0;
        this.colorEffect = 0;
        this.mirrored = false;
        this.hdrEnabled = false;
        this.continuousFocus = false;
        this.flashEnabled = false;
        this.nightMode = false;
        this.faceDetection = false;
        this.imageFormat = 0;
        this.sizeLimit = 0;
        this.outputUri = null;
        this.aspectRatio = 0;

        this.title = null;
        this.sceneSettings = null;
        this.description = null;
        this.burst = null;
        this.bufferSize = 100;
        this.metadata = null;
    }

    /**
     * The defaults at the top are all overwritten by the assignments that follow, so the result
     * matches p field for field. Only the Location gets a new object; every other reference points
     * at the same instance as in p.
     */
    private CaptureParams(CaptureParams p) {
        this.location = null;
        this.jpegQuality = 90;
        this.orientation = 0;
        this.exposureCompensation = 0;
        this.timerSeconds = 0;
        this.flashMode = 0;
        this.sceneMode = 0;
        this.colorEffect = 0;
        this.mirrored = false;
        this.hdrEnabled = false;
        this.continuousFocus = false;
        this.flashEnabled = false;
        this.nightMode = false;
        this.faceDetection = false;
        this.imageFormat = 0;
        this.sizeLimit = 0;
        this.outputUri = null;
        this.aspectRatio = 0;

        this.title = null;
        this.sceneSettings = null;
        this.description = null;
        this.burst = null;
        this.bufferSize = 100;
        this.metadata = null;
        this.cameraId = p.cameraId;
        // Gives the built params their own Location object instead of the one held by the builder.
        this.location = (p.location != null)? new Location(p.location) : null;
        this.jpegQuality = p.jpegQuality;
        this.orientation = p.orientation;
        this.exposureCompensation = p.exposureCompensation;
        this.timerSeconds = p.timerSeconds;
        this.flashMode = p.flashMode;
        this.sceneMode = p.sceneMode;
        this.colorEffect = p.colorEffect;
        this.mirrored = p.mirrored;
        this.hdrEnabled = p.hdrEnabled;
        this.continuousFocus = p.continuousFocus;
        this.flashEnabled = p.flashEnabled;
        this.nightMode = p.nightMode;
        this.faceDetection = p.faceDetection;
        this.imageFormat = p.imageFormat;
        this.sizeLimit = p.sizeLimit;
        this.outputUri = p.outputUri;
        this.aspectRatio = p.aspectRatio;
        this.title = p.title;
        this.sceneSettings = p.sceneSettings;
        this.burst = p.burst;
        this.description = p.description;
        this.bufferSize = p.bufferSize;
        this.metadata = p.metadata;
    }

    public int getBufferSize() { return this.bufferSize; }

    public int getCameraId() { return this.cameraId; }

    public Location getLocation() {
        return this.location;
    }

    public int getJpegQuality() {
        return this.jpegQuality;
    }

    /**
     * Returns 0 when no BurstConfig was set. Otherwise it returns the count, which the BurstConfig
     * constructors keep at 1 or more.
     */
    public int getBurstCount() {
        return (this.burst != null)? this.burst.getCount() : 0;
    }

    public SceneInfo getMetadata() {
        return metadata;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public int getExposureCompensation() {
        return this.exposureCompensation;
    }

    public int getTimerSeconds() {
        return this.timerSeconds;
    }

    public int getFlashMode() {
        return this.flashMode;
    }

    public int getSceneMode() {
        return sceneMode;
    }

    public int getColorEffect() {
        return this.colorEffect;
    }

    public boolean isMirrored() {
        return this.mirrored;
    }

    public int getImageFormat() {
        return this.imageFormat;
    }

    public long getSizeLimit() {
        return this.sizeLimit;
    }

    public boolean hasOutputUri() { return (this.outputUri != null); }

    public Uri getOutputUri() {
        return this.outputUri;
    }

    public double getAspectRatio() {
        return this.aspectRatio;
    }

    public boolean isHdrEnabled() {
        return this.hdrEnabled;
    }

    public boolean isContinuousFocus() {
        return this.continuousFocus;
    }

    public boolean isFlashEnabled() {
        return this.flashEnabled;
    }

    public boolean isNightMode() {
        return this.nightMode;
    }

    public boolean isFaceDetection() {
        return this.faceDetection;
    }

    public String getTitle() {
        return this.title;
    }

    public CaptureMode getSceneSettings() {
        return this.sceneSettings;
    }

    public String getDescription() {
        return this.description;
    }

    public BurstConfig getBurst() {
        return this.burst;
    }

    /**
     * Pairs a burst type with a frame count. Instances come only from the static factories, and
     * both constructors insist on a count above zero.
     */
    public static final class BurstConfig {
        /* start - Burst type */
        public enum BurstType {
            SINGLE,
            MULTIPLE,
            CONTINUOUS,
            SUPER_RESOLUTION,
            HDR
        }
        /* end - Burst type */

        private BurstType type;
        private int count;
        private int[] bracketValues;

        /**
         * Zero or negative counts throw IllegalArgumentException; for example multiple(0) or
         * continuous(-1) both throw.
         */
        private BurstConfig(BurstType type, int count) {
            if (count > 0) {
                this.type = type;
                this.count = count;
            } else {
                throw new IllegalArgumentException("captureCount is illegal, " + count);
            }
        }

        /**
         * The number of bracket values becomes the count, so hdr(-2, 0, 2) gives count 3, while
         * hdr() with no values throws. The array is cloned, so later writes to the caller's array
         * do not reach this config.
         */
        private BurstConfig(BurstType type, int... bracket) {
            this(type, bracket.length);
            this.bracketValues = bracket.clone();
        }

        public static BurstConfig single() {
            return new BurstConfig(BurstType.SINGLE, 1);
        }

        public static BurstConfig multiple(int captureCount) {
            return new BurstConfig(BurstType.MULTIPLE, captureCount);
        }

        public static BurstConfig hdr(int... bracket) {
            return new BurstConfig(BurstType.HDR, bracket);
        }

        public static BurstConfig continuous(int maxCaptureCount) {
            return new BurstConfig(BurstType.CONTINUOUS, maxCaptureCount);
        }

        public static BurstConfig superResolution(int captureCount) {
            return new BurstConfig(BurstType.SUPER_RESOLUTION, captureCount);
        }

        public BurstType getType() {
            return type;
        }

        public int getCount() {
            return count;
        }

        public int[] getBracketValues() {
            return bracketValues;
        }
    }

    public static final class CaptureParamsBuilder {
        private final CaptureParams config;

        /**
         * Each builder owns one mutable CaptureParams. The setters return this for chaining, and
         * build() copies the object, so one builder can be reused to produce variants.
         */
        public CaptureParamsBuilder() {
            this.config = new CaptureParams();
        }

        public CaptureParamsBuilder setAspectRatio(double aspectRatio) {
            config.aspectRatio = aspectRatio;
            return this;
        }

        public CaptureParamsBuilder setCameraId(int cameraId) {
            config.cameraId = cameraId;
            return this;
        }

        /**
         * Zero is accepted and matches the default; only a negative limit throws
         * IllegalArgumentException.
         */
        public CaptureParamsBuilder setSizeLimit(long limit) {
            if (limit >= 0) {
                config.sizeLimit = limit;
            } else {
                throw new IllegalArgumentException("size limit should be positive");
            }
            return this;
        }

        public CaptureParamsBuilder setLocation(Location location) {
            // Copies the given Location so later changes made by the caller do not alter these
            // params; passing null clears it.
            config.location = (location != null)? new Location(location) : null;
            return this;
        }

        public CaptureParamsBuilder setOutputUri(Uri outputUri) {
            config.outputUri = outputUri;
            return this;
        }

        public CaptureParamsBuilder setBurst(BurstConfig burst) {
            config.burst = burst;
            return this;
        }

        public CaptureParamsBuilder setSceneSettings(CaptureMode sceneSettings) {
            config.sceneSettings = sceneSettings;
            return this;
        }

        public CaptureParamsBuilder setMetadata(SceneInfo metadata) {
            config.metadata = metadata;
            return this;
        }

        public CaptureParamsBuilder setTitle(String title) {
            config.title = title;
            return this;
        }

        public CaptureParamsBuilder setHdrEnabled(boolean enabled) {
            config.hdrEnabled = enabled;
            return this;
        }

        /**
         * Returns a new copy on each call, so two build() calls give distinct objects with equal
         * fields.
         */
        public CaptureParams build() {
            return new CaptureParams(config);
        }

        public CaptureParamsBuilder setJpegQuality(int jpegQuality) {
            // Clamp to the valid JPEG quality range 1..100
            if (jpegQuality < 1) {
                // For example, 0 or -5 becomes 1 and 150 becomes 100, while values already in
                // range pass through unchanged.
                jpegQuality = 1;
            } else if (jpegQuality > 100) {
                jpegQuality = 100;
            }
            config.jpegQuality = jpegQuality;
            return this;
        }

        public CaptureParamsBuilder setDescription(String description) {
            config.description = description;
            return this;
        }

        public CaptureParamsBuilder setContinuousFocus(boolean isContinuousFocus) {
            config.continuousFocus = isContinuousFocus;
            return this;
        }

        public CaptureParamsBuilder setFlashEnabled(boolean isFlashEneabled) {
            config.flashEnabled = isFlashEneabled;
            return this;
        }

        public CaptureParamsBuilder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public CaptureParamsBuilder setNightMode(boolean nightMode) {
            config.nightMode = nightMode;
            return this;
        }

        public CaptureParamsBuilder setTimerSeconds(int timerSeconds) {
            config.timerSeconds = timerSeconds;
            return this;
        }

        public CaptureParamsBuilder setFaceDetection(boolean faceDetection) {
            config.faceDetection = faceDetection;
            return this;
        }

        public CaptureParamsBuilder setFlashMode(int flashMode) {
            config.flashMode = flashMode;
            return this;
        }

        public CaptureParamsBuilder setImageFormat(int imageFormat) {
            config.imageFormat = imageFormat;
            return this;
        }

        public CaptureParamsBuilder setBufferSize(int size) {
            // No range check is applied, so any int, including 0 or a negative value, replaces the
            // default of 100.
            config.bufferSize = size;
            return this;
        }
    }
}
