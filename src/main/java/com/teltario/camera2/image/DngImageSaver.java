/*
 * Writes raw sensor bytes to a DNG file through DngCreator, and uses the camera characteristics
 * and capture result given to the constructor as the file's metadata. save returns without
 * creating the file when data or either metadata object is null.
 */
package com.teltario.camera2.image;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.util.Size;

import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.PerformanceCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DngImageSaver extends ImageSaver {

    public DngImageSaver(CameraCharacteristics characteristics, CaptureResult captureResult) {
        mCharacteristics = characteristics;
        mCaptureResult = captureResult;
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
        if (mCharacteristics == null || mCaptureResult == null) {
            AppLog.logError(TAG, "Failed to save file mCharacteristics=" + mCharacteristics + ", mCaptureResult=" + mCaptureResult);
            return;
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file.getPath());

            // The bytes are copied into a direct buffer of exactly data.length, so the put fills
            // it to its limit.
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
            buffer.put(data, 0, buffer.limit());

            // width and height give the raw image size passed to DngCreator; yuvWidth, yuvHeight,
            // orientation and quality are not read here.
            Size size = new Size(width, height);
            // try-with-resources closes the DngCreator even when writing throws.
            try (DngCreator creator = new DngCreator(mCharacteristics,mCaptureResult)) {
                creator.writeByteBuffer(output, size, buffer, 0L);
            }
            AppLog.logInfo(TAG, "save DNG File: get RawImage complete");
        } catch (IOException e) {
            AppLog.logError(TAG, "File saved fail" + file.getPath());
            e.printStackTrace();
        } finally {
            // Runs only when the stream was opened; the save-end mark is recorded whenever close
            // succeeds, even after a failed write.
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
    private CameraCharacteristics mCharacteristics;
    private CaptureResult mCaptureResult;
}
