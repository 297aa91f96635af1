/*
 * Compresses NV21 frame bytes to JPEG with YuvImage and writes the result to a file; orientation
 * is not used.
 */
package com.teltario.camera2.image;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.PerformanceCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class YuvImageSaver extends ImageSaver {

    public YuvImageSaver() {
        // Do nothing
    }

    @Override
    public void save(File file,
                     byte[] data,
                     int width,
                     int height,
                     int yuvWidth,
                     int yuvHeight,
                     int orientation,
                     int jpegCompressQuality) {

        if (data == null) {
            AppLog.logError(TAG, "data is null so that save the data is failed.");
            return;
        }
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file.getPath());
            // yuvWidth and yuvHeight describe the full frame held in data; with null strides,
            // YuvImage derives the row strides from yuvWidth.
            YuvImage mImage = new YuvImage(data, ImageFormat.NV21, yuvWidth, yuvHeight, null);
            // The crop rectangle is anchored at the top left: a 1920x1080 frame saved with width
            // 1280 and height 720 keeps only its top-left 1280x720 region.
            Rect rect = new Rect(0, 0, width, height);
            // jpegCompressQuality is the 0 to 100 JPEG quality, passed straight to compressToJpeg.
            mImage.compressToJpeg(rect, jpegCompressQuality, output);
            AppLog.logInfo(TAG, "save YUV File: get YUVImage complete");
        } catch (IOException e) {
            AppLog.logError(TAG, "File saved fail" + file.getPath(), e);
        } finally {
            // Close and the save-end mark happen only when the stream was opened.
            if (null != output) {
                try {
                    output.close();
                    AppLog.logVerbose(TAG, "File saved " + file.getPath());
                    AppLog.logVerbose(TAG, "save file end: " + System.currentTimeMillis());
                    PerformanceCollector.markSaveEnd();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    private static final String TAG = "ImageHolder";
}
