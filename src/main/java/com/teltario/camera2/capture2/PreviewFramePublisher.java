/*
 * Receives camera frames, matches them with capture results through a FrameMatcher, and passes
 * complete pictures and per-frame metadata to one PublisherListener. Depending on the constructor,
 * frames come from an owned ImageReader, from a PreviewFrameProcessor's frame listener, or from no
 * frame source at all. In each case the session must use getCaptureCallback, so the matcher also
 * receives results. Empty frames, and frames with no listener to take them, are closed here.
 */
package com.teltario.camera2.capture2;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.teltario.camera2.buffer.BufferPool;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

public class PreviewFramePublisher {

    private static final String TAG = "PreviewFramePublisher";

    private PublisherListener listener;
    private final FrameMatcher captureCallback;

    public interface PublisherListener {
        void onPicture(FrameInfo frame);
        void onFrame(FrameInfo.ExifData exifData);
    }

    private final ImageReaderHolder imageReader;
    private final BufferPool frameBuffer;
    /**
     * Bridges matcher events to the publisher's listener; an empty picture, an abort and a failure
     * each call release(true) on the matcher.
     */
    CaptureListener callback = new CaptureListener() {
        @Override
        public void onCaptureStarted2() {
            AppLog.logDebug(TAG, "onCaptureSequenceStarted");
        }

        @Override
        public void onImageReady(int timePeriod, int waitTime, FrameInfo frame) {
            // Locks the anonymous listener instance, so picture hand-offs happen one at a time.
            synchronized (this) {
                if (frame == null || frame.getImageBuffer() == null) {
                    AppLog.logDebug(TAG, "onPictureTaken: drop empty picture and wait next one");
                    if(frame != null) {
                        // Closed before the matcher is released, so the empty frame's resources
                        // are not kept.
                        frame.close();
                    }
                    captureCallback.release(true);
                } else {
                    PublisherListener listener = getListener();
                    if (listener != null) {
                        // A delivered frame is not closed here; closing it is left to the
                        // listener.
                        listener.onPicture(frame);
                    } else {
                        frame.close();
                    }
                }
            }
        }

        @Override
        public void onResultReady(FrameInfo.ExifData exifData) {
            PublisherListener listener = getListener();
            if (listener != null) {
                listener.onFrame(exifData);
            }
        }

        @Override
        public void onSequenceFinished() {
            AppLog.logDebug(TAG, "onCaptureSequenceCompleted");
        }

        @Override
        public void onAborted() {
            AppLog.logDebug(TAG, "onCaptureSequenceCancelled");
            captureCallback.release(true);
        }

        @Override
        public void onCaptureFailed2() {
            AppLog.logDebug(TAG, "onCaptureSequenceFailed");
            captureCallback.release(true);
        }
    };

    /**
     * With no reader and no buffer pool, the matcher only sees what comes through the capture
     * callback.
     */
    public PreviewFramePublisher(String tag, CameraCharacteristics characteristics) {
        imageReader = null;
        frameBuffer = null;

        captureCallback = new FrameMatcher(characteristics, new CaptureParams.CaptureParamsBuilder()
                .setTitle(tag)
                .build(), 3, frameBuffer);
        captureCallback.setListener(callback);
    }

    public PreviewFramePublisher(Handler handler, String tag, CameraCharacteristics characteristics,
                                 Size frameSize, int format, int maxImages) {

        imageReader = new ImageReaderHolder(ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(), format, maxImages));
        // Pool handed to the matcher and cleared in close.
        frameBuffer = new BufferPool(1, -1);

        captureCallback = new FrameMatcher(characteristics, new CaptureParams.CaptureParamsBuilder()
                .setTitle(tag)
                .build(), 3, frameBuffer);
        captureCallback.setListener(callback);

        // Images are delivered on the given handler's thread.
        imageReader.setImageListener(captureCallback, handler);
    }

    public PreviewFramePublisher(String tag, CameraCharacteristics characteristics,
                                 PreviewFrameProcessor processor) {

        imageReader = null;
        frameBuffer = new BufferPool(1, -1);

        captureCallback = new FrameMatcher(characteristics, new CaptureParams.CaptureParamsBuilder()
                .setTitle(tag)
                .build(), 3, frameBuffer);
        captureCallback.setListener(callback);

        // Frames from the processor's input thread go straight to the matcher, which still needs
        // the session's results through getCaptureCallback.
        processor.setListener(captureCallback);
    }

    public Surface getSurface() {
        return (imageReader != null) ? imageReader.getSurface() : null;
    }

    public void setListener(PublisherListener listener) {
        this.listener = listener;
    }

    public ImageReaderHolder getImageReader() {
        return (imageReader != null) ? imageReader : null;
    }

    public CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return captureCallback;
    }

    public PublisherListener getListener() {
        return listener;
    }

    /**
     * Closes the image source first so no new images reach the matcher, then the matcher, then the
     * pool it was given.
     */
    public void close() {
        AppLog.logDebug(TAG, "close: BEGIN");

        if (imageReader != null) {
            imageReader.close();
        }

        captureCallback.close();

        if(frameBuffer != null) {
            frameBuffer.clear();
        }

        AppLog.logDebug(TAG, "close: END");
    }

}
