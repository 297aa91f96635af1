/*
 * Produces two blurred drawables from the latest camera frame, for example to show behind a
 * transition. A private HandlerThread takes requests in order: initFrame sets the preview size,
 * mirroring and two converters with different downscale levels, and the frame callback keeps
 * replacing the frame bytes. A blur request polls until a frame exists, then runs both blur tasks
 * on a two-thread pool and blocks the handler thread on a latch until both finish. The callback
 * then gets the shared drawables array on that handler thread, not on the main thread. A release
 * message stops the thread and the pool.
 */
package com.teltario.selfiemaster.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teltario.selfiemaster.beautylive.BitmapUtils2;
import com.teltario.selfiemaster.camera2.CameraManager2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlurFrameProcessor {
    private Activity activity;
    private HandlerThread handlerThread;
    private Handler handler = null;

    private int previewWidth;
    private int previewHeight;
    private RenderScriptConverter startConverter;
    private RenderScriptConverter endConverter;
    private boolean mirrored;
    /**
     * Two threads, so the start and end blur tasks can run at the same time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Written by the frame callback on the caller's thread and read by the handler thread and the
     * pool tasks.
     */
    private byte[] yuvData = null;

    /**
     * Reused by every request: slot 0 gets the start frame and slot 1 the end frame, and the same
     * array object is passed to each callback.
     */
    private Drawable[] drawables = new Drawable[2];
    /**
     * Created per request with a count of two, one for each blur task.
     */
    private CountDownLatch frameLatch;

    public BlurFrameProcessor(Activity activity) {
        this.activity = activity;
        handlerThread = new HandlerThread("BlurFrame HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);
    }

    private CameraManager2.JpegCallback frameCallback = new CameraManager2.JpegCallback() {
        @Override
        public void onJpegCaptured(byte[] data) {
            // Only the reference is kept, so later blurs read whatever array was delivered last.
            yuvData = data;
        }
    };

    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // No frame yet: retry the request a little later
                    if (yuvData == null) {
                        Message message = Message.obtain(handler);
                        // copyFrom keeps the what code and the callback object, so the retry
                        // carries the same request.
                        message.copyFrom(msg);
                        handler.sendMessageDelayed(message, 30);
                        return false;
                    }
                    frameLatch = new CountDownLatch(2);
                    executor.execute(new BlurStartFrameTask());
                    executor.execute(new BlurEndFrameTask());

                    BlurCallback callback = (BlurCallback) msg.obj;
                    // Blocks the handler thread until both tasks count down, so later messages,
                    // including release, wait behind this request.
                    callback.onDrawablesReady(awaitDrawables());
                    return true;
                case 2:
                    // Release is handled on the handler thread, after any messages queued before
                    // it.
                    releaseResources();
            }

            return false;
        }
    };

    private void postBlurRequest(BlurCallback callback) {
        Message.obtain(handler, 1 /* process request */, callback).sendToTarget();
    }

    private void releaseResources() {
        // When a handler exists, quitSafely lets messages that are already due finish; otherwise
        // the looper quits at once.
        if (handlerThread != null && handlerThread.getLooper() != null) {
            if (handler != null) {
                handlerThread.getLooper().quitSafely();
                handler = null;
            } else {
                handlerThread.getLooper().quit();
            }
            handlerThread = null;
        } else {
            if (handler != null) {
                handler = null;
            }
        }
        // shutdown lets running blur tasks finish but accepts no new ones.
        executor.shutdown();
        endConverter = null;
        startConverter = null;
    }

    private Drawable[] awaitDrawables() {
        try {
            long time = System.currentTimeMillis();
            Log.d("SelfieMaster","BlurFrameHandler, getDrawableLayers lock");
            frameLatch.await();
            long time2 = System.currentTimeMillis();
            Log.d("SelfieMaster","BlurFrameHandler, getDrawableLayers unlock spent time:" + (time2 - time));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If the wait is interrupted, the array is returned with whatever the tasks have filled in
        // so far.
        return drawables;
    }

    public CameraManager2.JpegCallback getFrameCallback() {
        return frameCallback;
    }

    public void initFrame(final int width, final int height, final boolean mirror, final byte[] data) {
        // Runs on the handler thread, so the size and converters are in place before any request
        // queued after this call is handled; after release the handler is null and this call
        // cannot be posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("SelfieMaster","BlurFrameHandler, initRsYuvToBitmap, preview size, w:" + width + ", h:" + height);
                previewWidth = width;
                previewHeight = height;
                mirrored = mirror;
                // The last argument sets the downscale level: 6 gives a 64 times smaller image for
                // the end frame and 3 gives an 8 times smaller one for the start frame.
                endConverter = new RenderScriptConverter(activity, previewWidth, previewHeight, 6);
                startConverter = new RenderScriptConverter(activity, previewWidth, previewHeight, 3);
                yuvData = data;
                frameLatch = new CountDownLatch(2);
            }
        });
    }

    public void requestBlurredDrawables(BlurCallback callback) {
        postBlurRequest(callback);
    }

    public void release() {
        Message.obtain(handler, 2 /* release */).sendToTarget();
    }

    public int getFrameDelay() {
        return 500;
    }

    private class BlurStartFrameTask implements Runnable {
        @Override
        public void run() {
            // The frame must be exactly width × height × 3 / 2 bytes; for example, 1280×720 needs
            // 1382400. Otherwise slot 0 keeps its earlier value.
            if (yuvData.length == previewWidth * previewHeight * 3 / 2) {
                long time = System.currentTimeMillis();
                final Bitmap bitmap = startConverter.convertYuvToBitmap(yuvData);
                final Bitmap blurredBitmap = startConverter.blurBitmap(bitmap, 5, 90, mirrored);
                long time2 = System.currentTimeMillis();
                Log.d("SelfieMaster","BlurFrameHandler, BlurRunnableStartFrame convertToBitmap spent time:" + (time2 - time));
                drawables[0] = BitmapUtils2.toDrawable(activity, blurredBitmap);
            }
            // Counts down even when the frame was skipped, so awaitDrawables never waits on a
            // failed size check.
            frameLatch.countDown();
            Log.d("SelfieMaster","BlurFrameHandler, BlurRunnableStartFrame countDown");
        }
    }

    private class BlurEndFrameTask implements Runnable {
        @Override
        public void run() {
            if (yuvData.length == previewWidth * previewHeight * 3 / 2) {
                long time = System.currentTimeMillis();
                final Bitmap bitmap = endConverter.convertYuvToBitmap(yuvData);
                final Bitmap blurredBitmap = endConverter.blurBitmap(bitmap, 5, 90, mirrored);
                long time2 = System.currentTimeMillis();
                Log.d("SelfieMaster","BlurFrameHandler, BlurRunnableEndFrame convertToBitmap spent time:" + (time2 - time));
                // Uses the more heavily downscaled converter; the blur radius, the 90-degree
                // rotation and the mirroring match the start task.
                drawables[1] = BitmapUtils2.toDrawable(activity, blurredBitmap);
            }
            frameLatch.countDown();
            Log.d("SelfieMaster","BlurFrameHandler, BlurRunnableEndFrame countDown");
        }
    }

    public interface BlurCallback {
        void onDrawablesReady(Drawable[] drawables);
    }
}
