/*
 * Writes JPEG or other byte arrays to files on a private worker thread. saveImage wraps the bytes
 * and path in a message, and the worker handles requests one at a time in the order they were
 * sent. After each successful write the optional callback is told on the worker thread; a failure
 * is only logged and the callback is not called.
 */
package com.teltario.selfiemaster.component;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {
    private Activity activity;
    private SaveCallback saveCallback;
    private Handler saveHandler;

    public ImageSaver(Activity activity) {
        this.activity = activity;
        startWorkerThread();
    }

    private void startWorkerThread() {
        HandlerThread thread = new HandlerThread("ImageSaveHandlerThread");
        thread.start();
        // The handler is bound to the worker's looper, so handleMessage and writeImage run off the
        // caller's thread.
        saveHandler = new SaveHandler(thread.getLooper());
    }

    private void writeImage(SaveRequest request) {
        String path = request.path;
        byte[] data = request.data;

        FileOutputStream output = null;
        try {
            File image = new File(path);
            // FileOutputStream replaces any file already at the path.
            output = new FileOutputStream(image);
            Log.v("SelfieMaster", "saveImage create-output-stream completed");
            output.write(data);
            output.close();

            // The callback field is read on the worker thread at write time, so a callback set
            // later applies to requests still waiting in the queue.
            if (saveCallback != null) {
                saveCallback.onImageSaved(data, path);
            }
        } catch (Exception e) {
            Log.w("SelfieMaster", "saveImage failed");
            e.printStackTrace();
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void setSaveCallback(SaveCallback callback) {
        this.saveCallback = callback;
    }

    public void saveImage(byte[] data, String path) {
        SaveRequest request = new SaveRequest();
        request.data = data;
        request.path = path;

        // Once the worker's looper has quit, the message is not delivered and nothing is written.
        saveHandler.obtainMessage(0, request)
                  .sendToTarget();
    }

    /**
     * Ends the worker thread once the saves already queued are written.
     */
    public void release() {
        saveHandler.getLooper().quitSafely();
    }

    private class SaveHandler extends Handler {
        public SaveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    SaveRequest request = (SaveRequest) msg.obj;
                    writeImage(request);
                    break;
                }
            }
        }
    }

    private static class SaveRequest {
        byte[] data;
        String path;
    }

    public interface SaveCallback {
        void onImageSaved(byte[] data, String path);
    }
}
