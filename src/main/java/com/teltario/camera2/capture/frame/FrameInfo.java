/*
 * Describes one captured camera frame: its size and row layout, its pixel format, its timestamp,
 * its crop and mirror flags, a pooled pixel buffer, and a nested ExifData block of per-capture
 * metadata. Frames are reference-counted through Retainer, and onRelease recycles the pixel buffer
 * and drops every other held reference. copyFrame makes a new frame with a freshly allocated,
 * empty buffer and copies the metadata from the source. Orientation depends on the format: YUV
 * frames compute it through CameraUtils from EXIF fields and the camera id, while JPEG frames read
 * it once from the EXIF header in their own bytes and cache it.
 */
package com.teltario.camera2.capture.frame;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.media.ExifInterface;
import android.util.Rational;

import com.teltario.camera2.buffer.BufferPool;
import com.teltario.camera2.image.ImageSaver;
import com.teltario.camera2.imaging.ExifUtil;
import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.capture4.CaptureParams;

import java.io.ByteArrayInputStream;

public class FrameInfo extends Retainer.RetainedResource {
    private int width;
    private int height;
    /**
     * Starts at 0, which is neither YUV_420_888 nor JPEG. With format 0, computeOrientation
     * returns 0 and copyFrame allocates only when frameSize is positive.
     */
    private int format = 0;
    private int rowStride;
    private int rowCount;
    private boolean mirrored = false;
    private long timestamp;
    private Rect cropRect;
    /**
     * Owned by this frame: onRelease recycles it, so a buffer handed to setImageBuffer must not be
     * recycled elsewhere as well.
     */
    private BufferPool.PooledBuffer imageBuffer;
    private ImageSaver frameResult;
    private CaptureParams rotationSource;
    private ExifData exif = new ExifData();
    /**
     * A null value means the orientation has not been read yet. setFormat and setImageBuffer reset
     * it to null, because either change can alter which branch runs or which bytes are parsed.
     */
    private Integer cachedOrientation = null;

    /**
     * Plain holder for per-capture metadata. Apart from copyFrom, it has only field accessors.
     */
    public static class ExifData {
        private int sessionId;
        private long frameNumber;
        private Rect cropRect;
        private Integer exposureCompensation;
        private Integer flash;
        private Float aperture;
        private Integer iso;
        private Integer exposureBias;
        private Float focalLength;
        private Rational compensationStep;

        private ActiveRegion[] faces;
        private Long gpsTimestamp;
        private int sequenceId;
        private Integer aeMode;
        private Rect activeArea;
        private Integer flashState;
        private Integer flashMode;
        private Integer aeState;

        public int getSessionId() {
            return sessionId;
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }

        public void setFrameNumber(long frameNumber) {
            this.frameNumber = frameNumber;
        }

        public void setCropRect(Rect cropRect) {
            this.cropRect = cropRect;
        }

        public void setCompensationStep(Rational compensationStep) {
            this.compensationStep = compensationStep;
        }

        /**
         * A null source leaves this object unchanged. The Rect, Rational and faces array are
         * copied by reference, so both ExifData objects share them and a change to one shows in
         * the other.
         */
        public void copyFrom(ExifData src) {
            if (src == null) return;
            this.sessionId = src.sessionId;
            this.sequenceId = src.sequenceId;
            this.frameNumber = src.frameNumber;
            this.iso = src.iso;
            this.exposureCompensation = src.exposureCompensation;
            this.aeMode = src.aeMode;
            this.flash = src.flash;
            this.exposureBias = src.exposureBias;
            this.gpsTimestamp = src.gpsTimestamp;
            this.aperture = src.aperture;
            this.focalLength = src.focalLength;
            this.compensationStep = src.compensationStep;
            this.faces = src.faces;
            this.activeArea = src.activeArea;
            this.cropRect = src.cropRect;
            this.flashMode = src.flashMode;
            this.flashState = src.flashState;
            this.aeState = src.aeState;
        }

        public void setAperture(Float aperture) {
            this.aperture = aperture;
        }

        public void setIso(Integer iso) {
            this.iso = iso;
        }

        public void setGpsTimestamp(Long gpsTimestamp) {
            this.gpsTimestamp = gpsTimestamp;
        }

        public void setFaces(ActiveRegion[] faces) {
            this.faces = faces;
        }

        public int getSequenceId() {
            return sequenceId;
        }

        public void setSequenceId(int sequenceId) {
            this.sequenceId = sequenceId;
        }

        public void setFocalLength(Float focalLength) {
            this.focalLength = focalLength;
        }

        public void setAeMode(Integer aeMode) {
            this.aeMode = aeMode;
        }

        public Integer getIso() {
            return iso;
        }

        public void setFlashMode(Integer flashMode) {
            this.flashMode = flashMode;
        }

        public Integer getAeMode() {
            return aeMode;
        }

        public void setFlashState(Integer flashState) {
            this.flashState = flashState;
        }

        public Integer getFlashMode() {
            return flashMode;
        }

        public void setFlash(Integer flash) {
            this.flash = flash;
        }

        public Integer getFlashState() {
            return flashState;
        }

        public void setExposureBias(Integer exposureBias) {
            this.exposureBias = exposureBias;
        }

        public Integer getFlash() {
            return flash;
        }

        public void setExposureCompensation(Integer exposureCompensation) {
            this.exposureCompensation = exposureCompensation;
        }

        public Integer getExposureBias() {
            return exposureBias;
        }

        public void setAeState(Integer aeState) {
            this.aeState = aeState;
        }

        public Long getGpsTimestamp() {
            return gpsTimestamp;
        }

        public Float getAperture() {
            return aperture;
        }

        public Float getFocalLength() {
            return focalLength;
        }

        public Rational getCompensationStep() {
            return compensationStep;
        }

        public Integer getExposureCompensation() {
            return exposureCompensation;
        }

        public ActiveRegion[] getFaces() {
            return faces;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public Integer getAeState() {
            return aeState;
        }
    }

    /**
     * Returns 0 for a null buffer or for any parse failure, since the catch only logs the error.
     * Otherwise it returns what ExifUtil.exifOrientationToDegrees gives for the orientation tag,
     * passing ORIENTATION_UNDEFINED when the tag is absent.
     */
    private static int readExifOrientation(byte[] buffer) {
        int orientation = 0;
        ByteArrayInputStream stream;
        if (buffer != null) stream = new ByteArrayInputStream(buffer);
        else stream = null;
        if (stream != null) {
            try {
                ExifInterface exif = new ExifInterface(stream);
                int val = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                orientation = ExifUtil.exifOrientationToDegrees(val);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (Exception e)  {
                    // ignore
                }
            }
        }
        return orientation;
    }

    /**
     * Allocates the buffer for the copy but does not copy any pixels; the caller must fill it. A
     * positive frameSize takes priority. Failing that, a YUV_420_888 source gets stride times rows
     * times 12 bits per pixel, divided by 8; for example 1920 by 1080 rows gives 3110400 bytes.
     * Any other format with frameSize of 0 or less gets no buffer, and the method returns null.
     */
    public static FrameInfo copyFrame(FrameInfo src, int dstWidth, int dstHeight, int dstRowStride, int dstRowCount,
                                      int frameSize) {
        if (src == null) return null;
        BufferPool.PooledBuffer dstBuf = null;
        try {
            if (frameSize > 0)
                dstBuf = BufferPool.acquireUnpooledByteBuffer(frameSize);
            else if (src.format == ImageFormat.YUV_420_888)
                dstBuf = BufferPool.acquireUnpooledByteBuffer( dstRowStride * dstRowCount *
                        ImageFormat.getBitsPerPixel(src.format) / 8 );
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        FrameInfo dst = null;
        if (dstBuf != null) {
            dst = new FrameInfo();
            dst.width = dstWidth;
            dst.height = dstHeight;
            dst.rowStride = dstRowStride;
            dst.rowCount = dstRowCount;
            dst.format = src.format;
            dst.timestamp = src.timestamp;
            // The crop Rect, frameResult and rotationSource are shared with the source, not
            // cloned. If the source was already released, copyFrom receives null and the copy
            // keeps an empty ExifData.
            dst.cropRect = src.cropRect;
            dst.mirrored = src.mirrored;
            dst.exif.copyFrom(src.exif);
            dst.imageBuffer = dstBuf;
            dst.frameResult = src.frameResult;
            dst.rotationSource = src.rotationSource;
        }
        return dst;
    }

    public FrameInfo() {

    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRowStride() {
        return rowStride;
    }

    public void setRowStride(int rowStride) {
        this.rowStride = rowStride;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
        this.cachedOrientation = null;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public void setFrameResult(ImageSaver result) {
        this.frameResult = result;
    }

    public void setImageBuffer(BufferPool.PooledBuffer imageBuf) {
        this.imageBuffer = imageBuf;
        this.cachedOrientation = null;
    }

    public void setRotationSource(CaptureParams rotationSource) {
        this.rotationSource = rotationSource;
    }

    /**
     * Uses camera id 0 when no CaptureParams is attached.
     */
    public int getJpegOrientation() {
        int cameraId = 0;
        if (rotationSource != null)
            cameraId = rotationSource.getCameraId();
        return computeOrientation(cameraId);
    }

    /**
     * Formats other than YUV_420_888 and JPEG return 0. In the YUV branch the result is recomputed
     * on every call; only the JPEG branch caches its result.
     */
    public int computeOrientation(int cameraId) {
        int orientation = 0;
        if (getFormat() == ImageFormat.YUV_420_888) {
            orientation = CameraUtils.computeRotation(exif.getExposureBias(), cameraId, exif.getFlash() == CameraCharacteristics.LENS_FACING_FRONT);
        } else if (getFormat() == ImageFormat.JPEG) {
            // JPEG frames carry their orientation in the EXIF header; read it once and cache it
            if (cachedOrientation == null) {
                // With no buffer the cache stays null, so the next call tries again. A parse
                // failure caches 0, so it is not retried until setFormat or setImageBuffer clears
                // the cache.
                if ((imageBuffer != null) && (imageBuffer.getBuffer() != null))
                    cachedOrientation = readExifOrientation(imageBuffer.getBuffer().array());
            }
            if (cachedOrientation != null)
                orientation = cachedOrientation;
        }
        return orientation;
    }

    /**
     * Returns 90 when no CaptureParams is attached; otherwise it returns the value delegated to
     * the attached CaptureParams.
     */
    public int getSensorOrientation() {
        if (rotationSource != null)
            return rotationSource.getJpegQuality();
        else return 90;
    }

    public Location getLocation() {
        if (rotationSource != null)
            return rotationSource.getLocation();
        return null;
    }

    public ExifData getExif() {
        return exif;
    }

    public BufferPool.PooledBuffer getImageBuffer() {
        return imageBuffer;
    }

    public ImageSaver getFrameResult() {
        return frameResult;
    }

    public CaptureParams getRotationSource() {
        return rotationSource;
    }

    /**
     * Called once, when the reference count reaches zero or when close runs on an unattached
     * frame. Afterwards getExif and getImageBuffer return null, while the size, format and
     * timestamp fields keep their values.
     */
    @Override
    public void onRelease() {
        if (exif != null) exif = null;
        if (imageBuffer != null) {
            imageBuffer.recycle();
            imageBuffer = null;
        }
        frameResult = null;
        rotationSource = null;
        cachedOrientation = null;
    }
}
