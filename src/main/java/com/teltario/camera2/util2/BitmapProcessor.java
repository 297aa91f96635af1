/*
 * Turns captured camera frames into small preview bitmaps on a cached thread pool and hands each
 * result to a callback. processBitmapAsync and processYuvAsync wrap a FrameInfo in BitmapTask or
 * YuvTask. The YUV path first encodes the NV21 buffer to JPEG, shrinking frames above 2097152
 * visible pixels by keeping every fourth sample. Both paths then call decodeAndRotate, which
 * decodes at a reduced sample size, cuts a centred square rotated by the frame's JPEG orientation,
 * and optionally mirrors it horizontally. Each task closes its frame before invoking the callback,
 * and intermediate bitmaps that get replaced are recycled.
 */
package com.teltario.camera2.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Size;

import com.teltario.camera2.capture.frame.FrameInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapProcessor {

    /**
     * Called on the pool thread that ran the task; the argument is null when encoding or decoding
     * produced nothing.
     */
    public interface BitmapCallback {
        public void onBitmapReady(Bitmap bitmap);
    }

    private static BitmapProcessor instance;

    /**
     * A cached pool, so tasks submitted close together may run at the same time and their
     * callbacks can arrive in any order.
     */
    private ExecutorService executor;

    /**
     * Handles frames whose buffer already holds JPEG bytes.
     */
    private class BitmapTask implements Runnable {

        BitmapCallback callback;

        FrameInfo request;

        boolean mirrored;

        public BitmapTask(BitmapCallback callback, FrameInfo request, boolean mirrored) {
            this.callback = callback;
            this.request = request;
            this.mirrored = mirrored;
        }

        @Override
        public void run() {
            // request is cleared after the first run, so running the same task again does nothing.
            if (request == null)
                return;

            Bitmap bitmap = null;
            try {
                byte[] jpegData = request.getImageBuffer().getBytes();

                bitmap = decodeAndRotate(jpegData, request.getJpegOrientation(), mirrored);
            } finally {
                request.close();
                request = null;
            }

            if (callback != null) {
                callback.onBitmapReady(bitmap);
            }
        }
    }

    /**
     * Handles frames whose buffer holds NV21 data; row stride and row count give the padded buffer
     * size, while width and height give the visible area.
     */
    private class YuvTask implements Runnable {

        BitmapCallback callback;

        FrameInfo request;

        boolean mirrored;

        public YuvTask(BitmapCallback callback, FrameInfo request, boolean mirrored) {
            this.callback = callback;
            this.request = request;
            this.mirrored = mirrored;
        }

        @Override
        public void run() {
            if (request == null)
                return;

            Bitmap bitmap = null;
            try {
                byte[] jpegData = scaleYuvToJpeg(request.getImageBuffer().getBytes(), request.getWidth(), request.getHeight(),
                        request.getRowStride(), request.getRowCount());

                // A failed encode yields null, which skips decoding so the callback receives null.
                if (jpegData != null)
                    bitmap = decodeAndRotate(jpegData, request.getJpegOrientation(), mirrored);
            } finally {
                request.close();
                request = null;
            }

            if (callback != null) {
                callback.onBitmapReady(bitmap);
            }
        }
    }

    public BitmapProcessor() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Decodes twice. A bounds-only pass fills outWidth and outHeight, BitmapUtils picks
     * inSampleSize from those bounds against a 320x240 minimum, and the real decode uses it. The
     * decoded bitmap is immutable, which lets cropRotateBitmap recycle it once the cropped copy
     * exists. A null decode, including an out-of-memory failure, comes back as null.
     */
    private Bitmap decodeAndRotate(byte[] jpegData, int orientation, boolean mirrored) {
        //Get bitmap dimensions
        BitmapFactory.Options o1 = new BitmapFactory.Options();
        o1.inJustDecodeBounds = true;
        decodeBitmapSafe(jpegData, 0, jpegData.length, o1);
        int orig_width = o1.outWidth;
        int orig_height = o1.outHeight;

        final int PREVIEW_QUALITY_MIN_WIDTH = 320;
        final int PREVIEW_QUALITY_MIN_HEIGHT = 240;
        o1.inSampleSize = BitmapUtils.calculateInSampleSize(
                o1, PREVIEW_QUALITY_MIN_WIDTH, PREVIEW_QUALITY_MIN_HEIGHT);
        o1.inMutable = false;
        o1.inJustDecodeBounds = false;
        Bitmap bm = decodeBitmapSafe(jpegData, 0, jpegData.length, o1);

        // Rotate and crop to a square
        Bitmap output = bm;
        if (bm != null) {
            output = rotateBitmap(bm, orientation);
        }

        // Mirror back
        if (mirrored) {
            // With rotation 0 and mirrored true, rotateAndMirror applies only the horizontal flip
            // and recycles the unflipped copy.
            output = rotateAndRecycle(output, 0, true);
        }

        return output;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BitmapProcessor getInstance() {
        if (instance == null) {
            instance = new BitmapProcessor();
        }

        return instance;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Rounds each dimension up to an even number to match NV21's 2x2 chroma layout; 751x563
     * becomes 752x564.
     */
    private Size evenSize(int width, int height) {
        int rWidth = width;
        int rHeight = height;

        if (rWidth % 2 == 1)
            rWidth++;

        if (rHeight % 2 == 1)
            rHeight++;

        return new Size(rWidth, rHeight);
    }

    /**
     * A truncating divide by four; 4002 becomes 1000.
     */
    private Size quarterSize(int width, int height) {
        return new Size(width >> 2, height >> 2);
    }

    /**
     * Downscales an NV21 buffer by four in each direction by picking every fourth luma sample and
     * every fourth VU pair, with no filtering. For a 4000x3000 buffer the output is 1000x750 luma
     * followed by 500x375 interleaved VU pairs, 1125000 bytes in all.
     */
    private byte[] subsampleYuv(byte[] yuvData, int width, int height) {
        final int halfWidth = width >> 1;
        final int halfHeight = height >> 1;
        final int ySize = width * height;

        Size rScaledSize = evenSize(
                width >> 2,
                height >> 2);

        final int scaledYLen = rScaledSize.getWidth() * rScaledSize.getHeight();
        final int halfScaledWidth = rScaledSize.getWidth() >> 1;
        byte[] scaledYuv = new byte[rScaledSize.getWidth() * rScaledSize.getHeight() * 3 >> 1];

        // Subsampling Y plane
        for (int y = 0, u = 0; y < height; y += 4, u++) {
            for (int x = 0, v = 0; x < width; x += 4, v++) {
                scaledYuv[(rScaledSize.getWidth() * u) + v] = yuvData[(y * width) + x];
            }
        }

        // Subsampling UV plane
        for (int y = 0, v = 0; y < halfHeight; y += 4, v++) {
            for (int x = 0, u = 0; x < halfWidth; x += 4, u++) {
                // Chroma offsets count VU pairs, are doubled to get bytes, and start after the
                // luma plane; destination pair (row v, column u) sits at scaledYLen +
                // 2*(halfScaledWidth*v + u).
                int dstUv = ((((halfScaledWidth * v) + u) << 1) + scaledYLen);
                int srcUv = ((((halfWidth * y) + x) << 1) + ySize);
                // Both bytes of the pair are copied so V and U stay together in NV21 order.
                scaledYuv[dstUv] = yuvData[srcUv];
                scaledYuv[dstUv + 1] = yuvData[srcUv + 1];
            }
        }

        return scaledYuv;
    }

    /**
     * Wraps the buffer as an NV21 image of encodeWidth x encodeHeight and compresses only the
     * top-left compressWidth x compressHeight rectangle at quality 50, which drops the stride and
     * scanline padding. Any throwable gives null. The stream's initial capacity is only a starting
     * size, and the stream grows as needed.
     */
    private byte[] encodeYuvToJpeg(byte[] yuvToEncode, int encodeWidth, int encodeHeight,
                                   int compressWidth, int compressHeight) {
        byte [] jpegResult = null;

        ByteArrayOutputStream encodeStream = null;
        try {
            encodeStream = new ByteArrayOutputStream(yuvToEncode.length / 8);

            new YuvImage(yuvToEncode, ImageFormat.NV21, encodeWidth, encodeHeight, null)
                    .compressToJpeg(new Rect(0, 0, compressWidth, compressHeight), 50, encodeStream);

            jpegResult = encodeStream.toByteArray();
        } catch (Throwable t) {
            jpegResult = null;
        } finally {
            closeQuietly(encodeStream);
        }

        return jpegResult;
    }

    /**
     * Frames above 2097152 visible pixels are subsampled first. The subsampled buffer is described
     * as evenSize(stride/4, scanline/4), the same size subsampleYuv allocates, and it is cropped
     * to a quarter of the visible size. For example, stride 4032, scanline 3024, width 4000 and
     * height 3000 encode a 1008x756 image cropped to 1000x750. Smaller frames are encoded directly
     * from the padded buffer.
     */
    private byte [] scaleYuvToJpeg(byte[] yuvData, int width, int height, int stride, int scanline) {

        if ((width * height) > 2097152) {

            byte [] subsampledYuv = subsampleYuv(yuvData, stride, scanline);
            Size subsampledSize = quarterSize(width, height);

            Size encodeSize = quarterSize(stride, scanline);
            encodeSize = evenSize(encodeSize.getWidth(), encodeSize.getHeight());

            return encodeYuvToJpeg(subsampledYuv,
                    encodeSize.getWidth(), encodeSize.getHeight(),
                    subsampledSize.getWidth(), subsampledSize.getHeight());
        } else {
            return encodeYuvToJpeg(yuvData,
                    stride, scanline,
                    width, height);
        }
    }

    /**
     * Requests a garbage collection and returns null, rather than throwing, when the copy runs out
     * of memory.
     */
    private Bitmap createBitmapSafe(Bitmap bitmap, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        try {
            return Bitmap.createBitmap(bitmap, x, y, width, height, matrix, filter);
        } catch (OutOfMemoryError error) {
            System.gc();

            return null;
        }
    }

    /**
     * With crop set, cuts the largest centred square; a 640x480 bitmap gives left 80, top 0 and
     * size 480. A non-negative rotation turns the region about its own centre. The source is
     * recycled only when a new bitmap was made and the source is immutable. If the copy fails, the
     * source itself is returned uncropped and unrotated.
     */
    private Bitmap cropRotateBitmap(Bitmap bitmap, int rotation, boolean crop) {
        int left, top;
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int dstWidth, dstHeight;

        if (crop) {
            if (srcWidth > srcHeight) {
                // crop
                dstWidth = dstHeight = srcHeight;
                left = (srcWidth - srcHeight) / 2;
                top = 0;
            } else {
                // crop
                dstHeight = dstWidth = srcWidth;
                top = (srcHeight - srcWidth) / 2;
                left = 0;
            }
        } else {
            dstWidth = srcWidth;
            dstHeight = srcHeight;
            left = 0;
            top = 0;
        }

        Matrix matrix = null;
        // A negative rotation leaves the matrix null, so the region is copied without any
        // transform.
        if (rotation >= 0) {
            matrix = new Matrix();
            matrix.setRotate(rotation,
                    dstWidth * 0.5f,
                    dstHeight * 0.5f);
        }
        Bitmap result = createBitmapSafe(bitmap, left, top, dstWidth, dstHeight, matrix, true);

        if (result != null && bitmap != result && !bitmap.isMutable()) {
            bitmap.recycle();
        }

        if (result == null) {
            result = bitmap;
        }

        return result;
    }

    /**
     * Rotates about the bitmap centre and adds a horizontal flip only when rotation is 0. The
     * source is returned untouched when it is null or there is nothing to do. Otherwise it is
     * recycled whenever canRecycle is set and the returned reference differs from it, which
     * includes the null returned on an out-of-memory failure.
     */
    private Bitmap rotateAndMirror(Bitmap source, int rotation, boolean mirrored, boolean canRecycle) {
        Bitmap rotatedBmp = source;

        if ((rotation != 0 || mirrored) && source != null) {
            Matrix m = new Matrix();
            m.setRotate(rotation, source.getWidth() / 2.0f, source.getHeight() / 2.0f);

            if (mirrored && rotation == 0) {
                // Scaling x by -1 moves the image into negative x, and translating by the width
                // brings it back, so a pixel at x lands at width - x.
                m.postScale(-1, 1);
                m.postTranslate(source.getWidth(), 0);
            }

            rotatedBmp = createBitmapSafe(source, 0, 0, source.getWidth(), source.getHeight(), m, true);

            if (source != rotatedBmp) {
                if (canRecycle && !source.isRecycled()) {
                    source.recycle();
                }
            }
        }

        return rotatedBmp;
    }

    private Bitmap rotateBitmap(Bitmap source, int rotation) {
        return cropRotateBitmap(source, rotation, true);
    }

    private Bitmap rotateAndRecycle(Bitmap source, int rotation, boolean mirrored) {
        return rotateAndMirror(source, rotation, mirrored, true);
    }

    /**
     * Returns null on out-of-memory as well as when BitmapFactory cannot decode the data; with
     * inJustDecodeBounds set, it only fills the options' out fields.
     */
    private Bitmap decodeBitmapSafe(byte[] data, int offset, int length, BitmapFactory.Options options) {
        Bitmap bitmap;

        try {
            bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
        } catch (OutOfMemoryError error) {
            bitmap = null;

            System.gc();
        }

        return bitmap;
    }

    /**
     * Queues the frame and returns at once. The task takes over the FrameInfo and closes it after
     * conversion, so the caller should not close or reuse it.
     */
    public void processYuvAsync(BitmapCallback callback, FrameInfo request, boolean mirrored) {
        Runnable task = new YuvTask(callback, request, mirrored);
        executor.execute(task);
    }

    public void processBitmapAsync(BitmapCallback callback, FrameInfo request, boolean mirrored) {
        Runnable task = new BitmapTask(callback, request, mirrored);
        executor.execute(task);
    }
}
