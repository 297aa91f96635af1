/*
 * Keeps static millisecond timestamps from System.currentTimeMillis for camera launch, capture,
 * post-processing, saving, camera opening and preview start, and prints the intervals between
 * them. The two mark methods record when an image save starts and ends; logReport subtracts pairs
 * of stored timestamps and writes each difference through AppLog.logVerbose under the
 * PerformanceCollector tag. All state is static, so a report reflects the latest values stored in
 * the process.
 */
package com.teltario.camera2.util2;

import android.os.Build;

public class PerformanceCollector {
    private static boolean debugBuild = "userdebug".equals(Build.TYPE);

    /**
     * Only relaunchStart has an explicit initialiser; Java gives the other static longs 0 as well.
     */
    private static long launchStart, launchEnd, relaunchStart = 0;
    private static long previewShown, takePicStart, shutterCallbackTime, yuvCallbackTime, jpegCallbackTime, thumbnailShown;
    private static long captureStart, sendToLibStart, finishLibEnd, saveStart, saveEnd;
    private static long openCameraStart, openCameraEnd;
    private static long launchMarker = -1;
    private static long launchMarkerEnd = -1;
    private static long captureMarker = -1;
    private static long shutterMarker = 0;
    private static long saveMarker = 0;

    private static long previewWarmupStart = 0;
    private static long previewWarmupEnd = 0;

    private static long startPreviewStart = 0;
    private static long startPreviewEnd = 0;

    private static long previewMarker = 0, thumbnailMarker = 0, galleryMarker = 0, postMarker = 0;

    private static int sampleCount = 5;
    private static int sampleWindow = 30;
    private static int sampleIndex = 0;
    private static int sampleTotal = 0;

    /**
     * Together with markSaveEnd, brackets the save; logReport prints saveEnd - saveStart as the
     * save image time.
     */
    public static void markSaveStart() {
        saveStart = System.currentTimeMillis();
    }

    public static void markSaveEnd() {
        saveEnd = System.currentTimeMillis();
    }

    public static void logReport() {
        // A relaunchStart of 0 means no relaunch was recorded, so launch times count from
        // launchStart; otherwise they count from relaunchStart. For example, launchStart 1000 and
        // launchEnd 1450 print "launch time: 450ms."
        if (relaunchStart == 0) {
            AppLog.logVerbose("PerformanceCollector", "[performance] launch time: "
                    + (launchEnd - launchStart) + "ms.");
            AppLog.logVerbose("PerformanceCollector", "[performance] launch time(preview): "
                    + (previewShown - launchStart) + "ms.");
        } else {
            AppLog.logVerbose("PerformanceCollector", "[performance] Relaunch time: "
                    + (launchEnd - relaunchStart) + "ms.");
            AppLog.logVerbose("PerformanceCollector", "[performance] Relaunch time(preview): "
                    + (previewShown - relaunchStart) + "ms.");
        }

        AppLog.logVerbose("PerformanceCollector", "[performance] capture time 1: "
                + (takePicStart - captureStart) + "ms." + " onCaptureClick() -> takePic()");
        AppLog.logVerbose("PerformanceCollector", "[performance] capture time 2: "
                + (shutterCallbackTime - takePicStart) + "ms." + " takePic() -> shutterCb()");

        // A nonzero jpegCallbackTime makes the JPEG callback the end of capture; at 0 the YUV
        // callback time takes its place for capture time 3, take picture time and the thumbnail
        // delay.
        if (jpegCallbackTime != 0) {
            AppLog.logVerbose("PerformanceCollector", "[performance] capture time 3: "
                    + (jpegCallbackTime - takePicStart) + "ms." + " takePic() -> jpegCb()");
            AppLog.logVerbose("PerformanceCollector", "[performance] take picture time: "
                    + (jpegCallbackTime - captureStart) + "ms." + " onCaptureClick() -> jpegCb()");
            AppLog.logVerbose("PerformanceCollector", "[performance] show thumbnail time: "
                    + (thumbnailShown - jpegCallbackTime)
                    + "ms." + " jpegCb() -> setGalleryIcon().  (in another thread)");

        } else {
            AppLog.logVerbose("PerformanceCollector", "[performance] capture time 3: "
                    + (yuvCallbackTime - takePicStart) + "ms." + " takePic() -> yuvCb()");
            AppLog.logVerbose("PerformanceCollector", "[performance] take picture time: "
                    + (yuvCallbackTime - captureStart) + "ms." + " onCaptureClick() -> yuvCb()");
            AppLog.logVerbose("PerformanceCollector", "[performance] show thumbnail time: "
                    + (thumbnailShown - yuvCallbackTime)
                    + "ms." + " yuvCb() -> setGalleryIcon().  (in another thread)");
        }

        // The remaining intervals print whichever branch ran; a pair that was never set gives 0,
        // and if only the end was set the value equals that raw timestamp.
        AppLog.logVerbose("PerformanceCollector", "[performance] post process time: "
                + (finishLibEnd - sendToLibStart)
                + "ms." + " sendToLib() -> finishLib().  (in another thread)");
        AppLog.logVerbose("PerformanceCollector", "[performance] save image time: "
                + (saveEnd - saveStart) + "ms." + " (only writeToFile)");
        AppLog.logVerbose("PerformanceCollector", "[performance] openCamera(): "
                + (openCameraEnd - openCameraStart) + "ms.");
        AppLog.logVerbose("PerformanceCollector", "[performance] startPreview(): "
                + (startPreviewEnd - startPreviewStart) + "ms.");
    }
}
