/*
 * Writes already encoded JPEG bytes to a file unchanged, and ignores every size, orientation and
 * quality argument.
 */
package com.teltario.camera2.image;

import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.PerformanceCollector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JpegImageSaver extends ImageSaver {

    public JpegImageSaver() {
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
            // FileOutputStream creates or truncates the file, so an existing file at this path is
            // overwritten.
            output = new FileOutputStream(file.getPath());
            output.write(data);
            AppLog.logInfo(TAG, "save JPEG File: get JPEGImage complete");
        } catch (IOException e) {
            AppLog.logError(TAG, "File saved fail" + file.getPath());
            e.printStackTrace();
        } finally {
            // The stream stays null if opening failed, and then neither close nor the save-end
            // mark happens; otherwise the mark follows a successful close even after a failed
            // write.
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
