/*
 * Describes one output surface for a camera session: the Surface itself, its sizes, its format,
 * mirroring and a Rotation. SurfaceConfigBuilder fills a private SurfaceConfig, and build() copies
 * its fields into a new one, so later setter calls do not change configs already built. The
 * Surface, Size and Rotation objects themselves are shared, not copied. Rotation reads the sensor
 * orientation and lens facing from a CapabilityProvider once, when it is constructed, and uses
 * them to swap width and height and to derive a display orientation.
 */
package com.teltario.camera2.capture4;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.view.Surface;

import com.teltario.camera2.capability.CapabilityProvider;

public class SurfaceConfig {

    private Surface surface;
    private Size inputSize;
    private Size outputSize;
    private Rotation rotation;
    private Size pictureSize;
    /**
     * Stays 0 when the builder never calls setFormat.
     */
    private int format = 0;
    private boolean mirrored;

    private SurfaceConfig() {
    }

    private SurfaceConfig(SurfaceConfig other) {
        this.surface = other.surface;
        this.inputSize = other.inputSize;
        this.outputSize = other.outputSize;
        this.rotation = other.rotation;
        this.pictureSize = other.pictureSize;
        this.format = other.format;
        this.mirrored = other.mirrored;
    }

    public Surface getSurface() {
        return this.surface;
    }

    public Size getInputSize() {
        return this.inputSize;
    }
    public Size getOutputSize() {
        return outputSize;
    }

    public Rotation getRotation() {
        return this.rotation;
    }

    public Size getPictureSize() {
        return this.pictureSize;
    }

    public int getFormat() {
        return this.format;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Both orientations are fixed at construction, so a Rotation does not follow later changes
     * reported by the provider.
     */
    public static final class Rotation {
        private int sensorOrientation;
        private int displayOrientation;

        private Rotation(CapabilityProvider cameraInfo) {
            this.sensorOrientation = readSensorOrientation(cameraInfo);
            this.displayOrientation = computeDisplayOrientation(cameraInfo);
        }

        /**
         * Reads the orientation now instead of using a stored Rotation, and returns null if either
         * argument is null. With a sensor orientation of 90 or 270, a 1920x1080 size becomes
         * 1080x1920.
         */
        public static Size rotatedSizeFor(CapabilityProvider cameraInfo, Size size) {
            if (cameraInfo != null && size != null) {
                int sensorOrientation = readSensorOrientation(cameraInfo);
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    return new Size(size.getHeight(), size.getWidth());
                } else {
                    return new Size(size.getWidth(), size.getHeight());
                }
            }
            return null;
        }

        public static Rotation fromCameraInfo(CapabilityProvider cameraInfo) {
            return new Rotation(cameraInfo);
        }

        private static int readSensorOrientation(CapabilityProvider cameraInfo) {
            Integer sensorOrientation = (cameraInfo != null)? cameraInfo.getSensorOrientation() : null;
            // Falls back to 90 when the provider or its reported orientation is null, so a missing
            // provider still makes sizes swap.
            return sensorOrientation != null ? sensorOrientation : 90;
        }

        /**
         * For a front-facing lens, the result is the distance from 90: 270 gives 180, 90 gives 0,
         * and 0 gives 90. Other facings return the sensor orientation unchanged.
         */
        private static int computeDisplayOrientation(CapabilityProvider cameraInfo) {
            int sensorOrientation = readSensorOrientation(cameraInfo);
            Integer lensFacing = (cameraInfo != null)? cameraInfo.getLensFacing() : null;
            // A null provider or a null lens facing skips the adjustment, just as a non-front lens
            // does.
            if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                sensorOrientation -= 90;
                sensorOrientation = Math.abs(sensorOrientation);
            }
            return sensorOrientation;
        }

        public int getDisplayOrientation() {
            return this.displayOrientation;
        }

        /**
         * Uses the orientation captured when this Rotation was made. For 0 or 180 it returns a new
         * Size with the same width and height rather than the argument itself.
         */
        public Size rotateSize(Size size) {
            if (size != null) {
                if (this.sensorOrientation == 90 || this.sensorOrientation == 270) {
                    return new Size(size.getHeight(), size.getWidth());
                } else {
                    return new Size(size.getWidth(), size.getHeight());
                }
            }
            return null;
        }
    }

    public static final class SurfaceConfigBuilder {
        private final SurfaceConfig config;

        public SurfaceConfigBuilder() {
            this.config = new SurfaceConfig();
        }

        public SurfaceConfigBuilder setFormat(int format) {
            this.config.format = format;
            return this;
        }

        public SurfaceConfigBuilder setInputSize(Size inputSize) {
            this.config.inputSize = inputSize;
            return this;
        }

        public SurfaceConfigBuilder setSurface(Surface surface) {
            this.config.surface = surface;
            return this;
        }

        public SurfaceConfigBuilder setRotation(Rotation rotation) {
            this.config.rotation = rotation;
            return this;
        }

        public SurfaceConfigBuilder setMirrored(boolean mirrored) {
            this.config.mirrored = mirrored;
            return this;
        }

        /**
         * Copies the builder's fields into a new SurfaceConfig, so the builder can be changed and
         * built again without altering earlier results.
         */
        public SurfaceConfig build() {
            return new SurfaceConfig(this.config);
        }

        public SurfaceConfigBuilder setOutputSize(Size outputSize) {
            this.config.outputSize = outputSize;
            return this;
        }

        public SurfaceConfigBuilder setPictureSize(Size pictureSize) {
            this.config.pictureSize = pictureSize;
            return this;
        }
    }
}
