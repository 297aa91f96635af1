/*
 * Saves captured frames to disk on one background thread: saveImage queues a SaveTask on a
 * single-thread executor, so saves run one at a time in the order they were submitted. Each task
 * passes the frame's pixel bytes and geometry to the frame result's save, records the absolute
 * path, writes EXIF detail, and notifies the listener if one is set. The frame is closed in a
 * finally block even when saving throws. The shared instance keeps the listener and the last saved
 * path, which other threads read and change.
 */
package com.teltario.camera2.image.storage;

import com.teltario.camera2.imaging.ExifUtil;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.PerformanceCollector;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSaver {
    /**
     * Written on the executor thread after each successful save and read by getLastSavedPath from
     * other threads; it stays null until the first save completes.
     */
    private static String lastSavedPath = null;
    private static ImageSaver instance = null;

    /**
     * One worker thread, so two saves never overlap and each finishes before the next queued one
     * starts.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Listener listener;

    public interface Listener {
        void onImageSaved(FrameInfo image, String path);
    }

    private ImageSaver() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static ImageSaver getInstance() {
        if (instance == null) {
            instance = new ImageSaver();
        }
        return instance;
    }

    /**
     * Returns at once and the save happens later; the task takes over the frame and closes it when
     * done.
     */
    public void saveImage(FrameInfo image, File file) {
        executor.execute(new SaveTask(image, file));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    public String getLastSavedPath() {
        return lastSavedPath;
    }

    private class SaveTask implements Runnable {
        FrameInfo image;
        File file;

        SaveTask(FrameInfo image, File file) {
            this.image = image;
            this.file = file;
        }

        @Override
        public void run() {
            long startMs = System.currentTimeMillis();
            PerformanceCollector.markSaveStart();
            try {
            image.getFrameResult().save(file,
                                        image.getImageBuffer().getBytes(),
                                        image.getWidth(),
                                        image.getHeight(),
                                        image.getRowStride(),
                                        image.getRowCount(),
                                        image.getJpegOrientation(),
                                        image.getSensorOrientation());
            lastSavedPath = file.getAbsolutePath();
            ExifUtil.writeDetailExif(file.getPath(), image);
            // Reads the field once into a local, so a clearListener on another thread between the
            // null check and the call cannot turn the call into a NullPointerException.
            Listener currentListener = listener;
            if (currentListener != null) {
                currentListener.onImageSaved(image, file.getPath());
            }
            } finally {
            // Runs whether or not save or EXIF writing throws; on an exception the timing log
            // below is skipped.
            image.close();
            }
            AppLog.logInfo("PostProcess", "[ImageSaver] save image " + (System.currentTimeMillis() - startMs) + " ms");
        }
    }
}
