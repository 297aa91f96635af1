package com.teltario.camera2.capture2;

import com.teltario.camera2.capture.frame.FrameInfo;

/**
 * Common interface for camera capture requests
 */
public interface CaptureListener {
    /**
     * Capture has started
     */
    void onCaptureStarted2();

    /**
     * Capture data completed
     */
    void onResultReady(FrameInfo.ExifData exifData);

    /**
     * A frame holder is ready, or null when processing the image failed.
     */
    void onImageReady(int index, int requestedCount, FrameInfo metadata);

    /**
     * Sequence of given frames completed
     */
    void onSequenceFinished();

    /**
     * FrameMatcher never calls this. It reports failures through onImageReady with null or through
     * onCaptureFailed2.
     */
    void onAborted();

    /**
     * Capture failed
     */
    void onCaptureFailed2();
}
