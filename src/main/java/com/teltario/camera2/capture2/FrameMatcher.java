/*
 * Pairs each camera capture result with the image that has the same sensor timestamp, whichever of
 * the two arrives first, and hands the combined frame to a CaptureListener. Results come in
 * through onCaptureCompleted and images through onImageAvailable or onFrame. Both look up or
 * create a PendingFrame in a bounded list that is guarded by a lock on that list. A PendingFrame
 * becomes ready once it holds both halves, and it is then removed and passed to the listener
 * outside the lock. close stops all further matching.
 */
package com.teltario.camera2.capture2;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;

import com.teltario.camera2.buffer.BufferPool;
import com.teltario.camera2.capture.frame.ActiveRegion;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.image.DngImageSaver;
import com.teltario.camera2.image.ImageSaver;
import com.teltario.camera2.image.JpegImageSaver;
import com.teltario.camera2.image.YuvImageSaver;
import com.teltario.camera2.imaging.ImageUtil;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * Helper to associate incoming results and images with a timestamp
 */
public class FrameMatcher extends CameraCaptureSession.CaptureCallback implements
        ImageReaderHolder.ImageAvailableListener, PreviewFrameProcessor.FrameListener {
    private static final String TAG = "FrameMatcher";
    private final CaptureParams config;
    private final int maxFrames;
    private final BufferPool processor;
    private final CameraCharacteristics characteristics;
    /**
     * Newest-added frames sit at the front and the earliest-added at the back. Every use of this
     * list and its frames happens while holding a lock on this list object, which callers take
     * before calling the unsynchronized helpers below.
     */
    private final LinkedList<PendingFrame> pendingFrames = new LinkedList<PendingFrame>();
    /**
     * Cleared on the first onCaptureStarted and never set again, so onCaptureStarted2 is reported
     * at most once per instance.
     */
    private boolean firstCapture = true;
    private CaptureListener listener;
    /**
     * Read outside the lock for a fast exit, then checked again inside it in close and release.
     * Once true, incoming results and images are ignored.
     */
    private boolean closed;

    /**
     * Constructor
     *
     * @param maxFrames     maximum number of frames to track
     */
    public FrameMatcher(CameraCharacteristics characteristics, CaptureParams config, int maxFrames, BufferPool processor) {
        this.characteristics = characteristics;
        this.config = config;
        // Minimum one frame
        this.maxFrames = maxFrames < 1 ? 1 : maxFrames;
        this.processor = processor;
    }

    /**
     * Returns null when the matcher is closed or obtainFrame rejects the timestamp. The caller
     * must hold the pendingFrames lock.
     */
    private PendingFrame applyResult(long timestamp, TotalCaptureResult result) {
        PendingFrame frame = null;
        if (!closed) {
            frame = obtainFrame(timestamp);
            if (frame != null) {
                frame.addResult(result);
            }
        }
        return frame;
    }

    private PendingFrame applyImage(long timestamp, ImageReaderHolder.AcquiredImage image) {
        PendingFrame frame = null;
        if (!closed) {
            frame = obtainFrame(timestamp);
            if (frame != null) {
                frame.addImage(image);
            }
        }
        return frame;
    }

    /**
     * Returns the existing frame for this timestamp or creates one. A timestamp older than the
     * earliest-added frame is rejected with null. When the list is full, the earliest-added frame
     * is dropped and its holder closed. With maxFrames 2 and the list [300, 200]: 100 returns null
     * because 200 > 100; 400 evicts 200 and gives [400, 300]; a later 250 is then rejected because
     * 300 > 250.
     */
    private PendingFrame obtainFrame(long timestamp) {
        PendingFrame frame = findFrame(timestamp);
        if (frame != null) {
            return frame;
        }
        if (pendingFrames.size() > 0) {
            frame = pendingFrames.getLast();
            if (frame.getTimestamp() > timestamp) {
                return null;
            }
        }
        if (pendingFrames.size() >= maxFrames) {
            frame = pendingFrames.pollLast();
            if (frame != null) {
                frame.release(true);
            }
        }
        frame = new PendingFrame(timestamp);
        pendingFrames.addFirst(frame);
        return frame;
    }

    /**
     * When closeHolder is true each frame's FrameInfo is closed; when false, the references are
     * only dropped.
     */
    private void releaseAll(boolean closeHolder) {
        for (PendingFrame frame : pendingFrames) {
            if (frame != null) {
                frame.release(closeHolder);
            }
        }
        pendingFrames.clear();
    }

    /**
     * A linear scan on the exact timestamp. The list never grows past maxFrames, because
     * obtainFrame evicts a frame before adding one.
     */
    private PendingFrame findFrame(long timestamp) {
        for (PendingFrame frame : pendingFrames) {
            if (frame == null || frame.getTimestamp() != timestamp) {
                continue;
            }
            return frame;
        }
        return null;
    }

    /**
     * Java locks are reentrant, so onFrame and onCaptureCompleted can call this while already
     * holding the lock.
     */
    public PendingFrame removeFrame(long timestamp) {
        synchronized (pendingFrames) {
            PendingFrame frame = findFrame(timestamp);
            if (frame != null) {
                pendingFrames.remove(frame);
            }
            return frame;
        }
    }

    /**
     * The second check under the lock means two concurrent callers release the frames only once.
     * Afterwards obtainFrame is no longer reached, so the list stays empty.
     */
    public void close() {
        if (closed)
            return;
        synchronized (pendingFrames) {
            if (closed)
                return;
            closed = true;
            releaseAll(true);
        }
    }

    /**
     * A ready frame is taken out of the list and released with false. This clears the
     * PendingFrame's references but leaves the FrameInfo open for the listener, which now owns it.
     * The listener is called after the lock is let go, with index and count always 0.
     */
    @Override
    public void onFrame(ImageReaderHolder.AcquiredImage image) {
        if (closed) {
            AppLog.logDebug(TAG, "onImageAvailable: Already closed");
            AppLog.logDebug(TAG, "onImageAvailable: END");
            return;
        }
        FrameInfo result = null;
        // A null image skips matching, and nothing is reported.
        if (image != null) {
            final FrameInfo holder;
            synchronized (pendingFrames) {
                PendingFrame current = applyImage(image.getTimestamp(), image);
                if (current != null && current.isReady()) {
                    holder = current.getReadyHolder();
                    removeFrame(image.getTimestamp());
                    current.release(false);
                } else {
                    holder = null;
                }
            }
            if (holder != null) {
                result = holder;
            }
        }
        if (result != null) {
            final CaptureListener listener = getListener();
            if (listener != null) {
                listener.onImageReady(0, 0, result);
            }
        }
    }

    /**
     * The AcquiredImage is released in the finally block whether or not matching succeeded;
     * fillFromImage has already copied its frame data into a separate buffer. Any failure,
     * including the exception setHolderForFormat throws for an unsupported format, is logged and
     * reported as onImageReady with a null frame.
     */
    @Override
    public void onImageAvailable(ImageReaderHolder imageReader) {
        if (closed) {
            AppLog.logDebug(TAG, "onImageAvailable: Already closed");
            AppLog.logDebug(TAG, "onImageAvailable: END");
            return;
        }
        ImageReaderHolder.AcquiredImage image = null;
        try {
            image = imageReader.acquireNextImage();
            onFrame(image);
        } catch (Throwable e) {
            AppLog.logError(TAG, "Error occurred while processing image", e);
            final CaptureListener listener = getListener();
            if (listener != null) {
                listener.onImageReady(0, 0, null);
            }
        } finally {
            if (image != null) {
                image.release();
            }
        }
    }

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike close, this empties the list but leaves the matcher accepting new results and images.
     */
    public void release(boolean closeHolder) {
        if (closed)
            return;
        synchronized (pendingFrames) {
            if (closed)
                return;
            releaseAll(closeHolder);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public CaptureListener getListener() {
        return listener;
    }

    /**
     * Reports onResultReady whenever a frame was found or created, even before its image has
     * arrived. onImageReady follows only when this result completed the pair. A result whose
     * timestamp obtainFrame rejects produces no callback.
     */
    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if (closed) {
            AppLog.logDebug(TAG, "onCaptureCompleted: Already closed");
            AppLog.logDebug(TAG, "onCaptureCompleted: END");
            return;
        }
        FrameInfo imageData = null;
        FrameInfo.ExifData resultMetadata = null;
        synchronized (pendingFrames) {
            // This must equal image.getTimestamp() for the result and the image to meet in one
            // PendingFrame.
            long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            PendingFrame holder = applyResult(timestamp, result);
            if (holder != null) {
                resultMetadata = holder.getResultMetadata();
                if (holder.isReady()) {
                    imageData = holder.getReadyHolder();
                    removeFrame(timestamp);
                    holder.release(false);
                }
            }
        }
        final CaptureListener listener = getListener();
        if (listener != null) {
            if (resultMetadata != null) {
                listener.onResultReady(resultMetadata);
            }
            if (imageData != null) {
                listener.onImageReady(0, 0, imageData);
            }
        }
        super.onCaptureCompleted(session, request, result);
    }

    /**
     * Failures are forwarded without touching the pending frames. A frame whose result never
     * arrives stays in the list until newer timestamps evict it or the list is cleared.
     */
    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        final CaptureListener listener = getListener();
        if (listener != null) {
            listener.onCaptureFailed2();
        }
        super.onCaptureFailed(session, request, failure);
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        if (firstCapture) {
            firstCapture = false;
            final CaptureListener listener = getListener();
            if (listener != null) {
                listener.onCaptureStarted2();
            }
        }
        super.onCaptureStarted(session, request, timestamp, frameNumber);
    }

    /**
     * Gathers the result and the image for one timestamp into a single FrameInfo. The ImageSaver
     * is chosen by whichever of addResult or addImage runs second, because it needs both the
     * capture result and the image format. addImage does this once a result is stored; addResult
     * does it once getFormat is non-zero.
     */
    public class PendingFrame {
        private long timestamp;
        private FrameInfo holder;
        private TotalCaptureResult captureResult;

        public PendingFrame(long timestamp) {
            this.timestamp = timestamp;
        }

        private void fillMetadata(FrameInfo.ExifData info, TotalCaptureResult result) {
            info.setSessionId(getSessionId(result));
            info.setSequenceId(result.getSequenceId());
            info.setFrameNumber(result.getFrameNumber());
            info.setIso(result.get(CaptureResult.SENSOR_SENSITIVITY));
            info.setAeMode(result.get(CaptureResult.CONTROL_AE_MODE));
            info.setFlashMode(result.get(CaptureResult.FLASH_MODE));
            info.setFlashState(result.get(CaptureResult.FLASH_STATE));
            info.setGpsTimestamp(result.get(CaptureResult.SENSOR_EXPOSURE_TIME));
            info.setFlash(characteristics.get(CameraCharacteristics.LENS_FACING));
            info.setAperture(result.get(CaptureResult.LENS_APERTURE));
            info.setExposureBias(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            info.setFocalLength(result.get(CaptureResult.LENS_FOCAL_LENGTH));
            info.setExposureCompensation(result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
            info.setCompensationStep(characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP));
            info.setCropRect(result.get(CaptureResult.SCALER_CROP_REGION));
            // Each detected face's bounds become an ActiveRegion. When the result carries no face
            // list, setFaces is not called.
            Face[] faceDetected = result.get(CaptureResult.STATISTICS_FACES);
            if (faceDetected != null) {
                ActiveRegion[] faceRegion = new ActiveRegion[faceDetected.length];
                for (int i = 0; i < faceDetected.length; i++) {
                    faceRegion[i] = new ActiveRegion();
                    faceRegion[i].setRegion(faceDetected[i].getBounds());
                }
                info.setFaces(faceRegion);
            }
            info.setAeState(result.get(CaptureResult.CONTROL_AE_STATE));
        }

        /**
         * RAW_SENSOR gets a DNG saver built from the characteristics and result, while YUV_420_888
         * and JPEG each get their own saver. Any other format throws before setFrameResult, so the
         * frame never becomes ready.
         */
        private void setHolderForFormat(FrameInfo frame, int format, CameraCharacteristics characteristics,
                                        TotalCaptureResult result) {
            ImageSaver snapshotProcessor;
            if (format == android.graphics.ImageFormat.RAW_SENSOR) {
                snapshotProcessor = new DngImageSaver(characteristics, result);
            } else if (format == android.graphics.ImageFormat.YUV_420_888) {
                snapshotProcessor = new YuvImageSaver();
            } else if (format == android.graphics.ImageFormat.JPEG) {
                snapshotProcessor = new JpegImageSaver();
            } else {
                throw new RuntimeException("no support image format(" + format + ") for setImageHolder.");
            }
            frame.setFrameResult(snapshotProcessor);
        }

        private void fillFromImage(FrameInfo frame, ImageReaderHolder.AcquiredImage image) {
            frame.setFormat(image.getFormat());
            frame.setTimestamp(image.getTimestamp());
            frame.setCropRect(image.getCropRect());
            frame.setWidth(image.getWidth());
            frame.setHeight(image.getHeight());
            // For YUV_420_888 the stride comes from the first plane, which can be wider than the
            // image because of row padding. Other formats use the width.
            frame.setRowStride(image.getFormat() == android.graphics.ImageFormat.YUV_420_888 ? image.getPlanes()[0].getRowStride() : image.getWidth());
            frame.setRowCount(image.getHeight());
            int size = ImageUtil.frameSize(image);
            BufferPool.PooledBuffer metadata = null;
            // Without a BufferPool the buffer is allocated unpooled. If no buffer or byte array
            // comes back, no image data is stored, but the frame can still become ready since
            // isReady only checks the saver.
            if (processor != null) {
                metadata = processor.acquireBuffer(size);
            } else {
                metadata = BufferPool.acquireUnpooledByteBuffer(size);
            }
            if (metadata != null && metadata.getBytes() != null) {
                ImageUtil.copyFrame(image, metadata.getBytes());
                frame.setImageBuffer(metadata);
            }
        }

        /**
         * Returns -1 when the method is missing, the call fails or the value is not an Integer.
         */
        private int getSessionId(TotalCaptureResult result) {
            try {
                Method callback = TotalCaptureResult.class.getMethod("getSessionId");
                Object obj = callback.invoke(result);
                if (obj instanceof Integer) {
                    return ((Integer) obj).intValue();
                }
            } catch (Exception e) {
                AppLog.logDebug(TAG, "Failed to call TotalCaptureResult.getSessionId()");
            }
            return -1;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * A null result leaves the frame unchanged.
         */
        public PendingFrame addResult(TotalCaptureResult result) {
            if (result == null) {
                return this;
            }
            this.captureResult = result;
            if (holder == null) {
                this.holder = new FrameInfo();
                holder.setRotationSource(config);
            }
            if (holder.getFrameResult() == null && holder.getFormat() != 0) {
                setHolderForFormat(holder, holder.getFormat(), characteristics, captureResult);
            }
            fillMetadata(holder.getExif(), captureResult);
            return this;
        }

        public PendingFrame addImage(ImageReaderHolder.AcquiredImage image) {
            if (image == null) {
                return this;
            }
            if (holder == null) {
                this.holder = new FrameInfo();
                holder.setRotationSource(config);
            }
            if (holder.getFrameResult() == null && captureResult != null) {
                setHolderForFormat(holder, image.getFormat(), characteristics, captureResult);
            }
            fillFromImage(holder, image);
            return this;
        }

        /**
         * Also called with false after hand-off, when the FrameInfo has to stay open for the
         * listener.
         */
        public void release(boolean closeHolder) {
            if (holder != null) {
                if (closeHolder) {
                    holder.close();
                }
                holder = null;
            }
            captureResult = null;
        }

        /**
         * A saver is set only after both the result and the image have been applied, so this is
         * the pairing test.
         */
        public boolean isReady() {
            return holder != null && holder.getFrameResult() != null;
        }

        public FrameInfo getReadyHolder() {
            return isReady() ? holder : null;
        }

        public FrameInfo.ExifData getResultMetadata() {
            return holder != null ? holder.getExif() : null;
        }
    }
}
