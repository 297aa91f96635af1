/*
 * Turns YUV camera preview frames into rotated RGBA frames and pushes them to an output surface
 * using RenderScript. The camera writes into an ImageReader surface. On a dedicated input thread
 * each frame first goes to the optional FrameListener, then its luma and VU planes are copied into
 * one NV21 byte array and a job is posted to a second processing thread. That thread rotates the
 * NV21 data, converts it to RGBA in an allocation bound to the surface given to setSurface, and
 * sends it. A pending-frame flag keeps one frame in flight and drops frames that arrive meanwhile,
 * and pause stops both copying and sending.
 */
package com.teltario.camera2.capture2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.teltario.camera2.imaging.ImageUtil;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.render.RenderScriptController;
import com.teltario.selfie.render.Nv21RotatorScript;
import com.teltario.selfie.render.Nv21ToRgbScript;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewFrameProcessor {

    private FrameListener listener;
    private ImageReaderHolder imageReader;
    private final Size frameSize;
    private final Size processedSize;

    private RenderScript renderScript;
    private FrameProcessor frameProcessor;
    private Allocation outputAllocation;

    private Handler inputHandler;
    private HandlerThread inputThread;

    private Handler processingHandler;
    private HandlerThread processingThread;
    private Context context;

    public PreviewFrameProcessor(Context context, Size frameSize, SurfaceConfig.Rotation rotation, int maxImages) {
        this.context = context;
        renderScript = RenderScriptController.getInstance().acquire(context);
        this.frameSize = frameSize;
        // Output size follows the rotation, so the RGBA allocation below matches the rotated frame
        // rather than the sensor frame.
        processedSize = rotation.rotateSize(frameSize);

        imageReader = new ImageReaderHolder(ImageReader.newInstance(this.frameSize.getWidth(),
                this.frameSize.getHeight(), ImageFormat.YUV_420_888, maxImages));

        Type.Builder typeUcharRGBA = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                .setX(processedSize.getWidth())
                .setY(processedSize.getHeight());
        // USAGE_IO_OUTPUT lets this allocation be bound to a Surface and pushed with ioSend;
        // USAGE_SCRIPT lets the converter write into it.
        outputAllocation = Allocation.createTyped(renderScript, typeUcharRGBA.create(),
                Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);

        inputThread = new HandlerThread("FrameInput-Thread");
        inputThread.start();
        inputHandler = new Handler(inputThread.getLooper());

        processingThread = new HandlerThread("FrameProcessing-Thread");
        processingThread.start();
        processingHandler = new Handler(processingThread.getLooper());

        frameProcessor = new FrameProcessor(rotation.getDisplayOrientation());
        // Image callbacks run on the input thread, so the copy work stays off the caller's thread
        // and apart from the RenderScript work on the processing thread.
        imageReader.setImageListener(frameProcessor, inputHandler);
    }

    public Surface getSurface() {
        if(imageReader == null) {
            return null;
        }
        return imageReader.getSurface();
    }

    public void setSurface(Surface outputSurface) {
        // Does nothing once release has destroyed the allocation, or when the surface is no longer
        // valid.
        if (outputAllocation == null || !outputSurface.isValid()) {
            return;
        }
        outputAllocation.setSurface(outputSurface);
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public PreviewFrameProcessor.ProcessingControl getControl() {
        return frameProcessor;
    }

    /**
     * Teardown order matters. The image listener is detached first so no new frames arrive. Each
     * thread is then quit safely and joined before the reader and allocations it uses are
     * destroyed, and the shared RenderScript is released last. If a join is interrupted, the
     * interrupt flag is restored, the processing thread is asked to quit, and the method returns
     * early, leaving the reader, allocations and RenderScript reference in place.
     */
    public void release() {

        Log.i("PreviewFrameProcessor", "release: BEGIN");

        if(imageReader != null) {
            imageReader.setImageListener(null, null);
        }

        if (inputThread != null) {
            inputThread.quitSafely();
            try {
                inputThread.join();
                inputThread = null;
                inputHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                if (processingThread != null) processingThread.quitSafely();
                return;
            }
        }

        if(processingThread != null) {
            processingThread.quitSafely();
            try {
                processingThread.join();
                processingThread = null;
                processingHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (outputAllocation != null) {
            outputAllocation.destroy();
            outputAllocation = null;
        }

        if (frameProcessor != null) {
            frameProcessor.destroy();
            frameProcessor = null;
        }

        if(renderScript != null) {
            RenderScriptController.getInstance().release(context);
            renderScript = null;
        }

        Log.i("PreviewFrameProcessor", "release: END");
    }

    /**
     * Receives images on the input thread and, as a Runnable, renders on the processing thread.
     * The two sides share nv21Buffer through hasPendingFrame: the input side writes the buffer
     * only while the flag is clear, and run clears it only after copying the buffer into the input
     * allocation.
     */
    class FrameProcessor implements ImageReaderHolder.ImageAvailableListener, ProcessingControl, Runnable {

        private Nv21ToRgbScript yuvConverter;
        private Nv21RotatorScript rsConverter;
        private byte[] nv21Buffer;
        private int width;
        private int height;
        private int rowStride;
        private int planeHeight;
        private Allocation inputAllocation;
        /**
         * Holds the rotated NV21 data. It is distinct from the outer class's RGBA allocation of
         * the same name, which this class always reaches through PreviewFrameProcessor.this.
         */
        private Allocation outputAllocation;
        private final AtomicBoolean hasPendingFrame = new AtomicBoolean(false);
        private final AtomicBoolean paused = new AtomicBoolean(false);
        private long lastFrameTime;
        /**
         * Holds the display orientation passed to the constructor; initAllocations hands it to the
         * rotator as its out stride.
         */
        private int sensorOrientation;

        public FrameProcessor(int displayOrientation) {
            this.sensorOrientation = displayOrientation;
        }

        /**
         * Built lazily on the processing thread from the geometry recorded with the first accepted
         * frame, so it must run after nv21Buffer is set. The input allocation is rowStride wide
         * and planeHeight tall, and the rotated allocation swaps the two. For a 640x480 frame with
         * a 640-byte stride, that gives 640x480 in and 480x640 out, the size also given to the
         * RGBA converter.
         */
        private void initAllocations() {

            yuvConverter = new Nv21ToRgbScript(renderScript);
            rsConverter = new Nv21RotatorScript(renderScript);

            Type.Builder typeUcharY = new Type.Builder(renderScript, Element.YUV(renderScript))
                    .setX(rowStride)
                    .setY(planeHeight)
                    .setYuvFormat(ImageFormat.NV21);
            inputAllocation = Allocation.createTyped(renderScript, typeUcharY.create(),
                    Allocation.USAGE_SCRIPT);

            Type.Builder typeUcharYIO = new Type.Builder(renderScript, Element.YUV(renderScript))
                    .setX(planeHeight)
                    .setY(rowStride)
                    .setYuvFormat(ImageFormat.NV21);
            outputAllocation = Allocation.createTyped(renderScript, typeUcharYIO.create(),
                    Allocation.USAGE_SCRIPT);
            rsConverter.setInput(inputAllocation);
            rsConverter.setOutput(outputAllocation);
            rsConverter.setWidth(rowStride);
            rsConverter.setHeight(planeHeight);
            // Passes the row padding, rowStride minus width; a stride equal to the width gives 0.
            rsConverter.setYStride(rowStride - width);
            rsConverter.setOutStride(sensorOrientation);

            yuvConverter.setInput(outputAllocation);
            yuvConverter.setWidth(planeHeight);
            yuvConverter.setHeight(rowStride);
        }

        @Override
        public void pause() {
            paused.set(true);
        }

        @Override
        public void onImageAvailable(ImageReaderHolder reader) {
            ImageReaderHolder.AcquiredImage image = null;
            try {
                image = reader.acquireLatestImage();
                if (image == null) {
                    Log.i("PreviewFrameProcessor", "Skip due to no available image");
                    return;
                }

                FrameListener listener = PreviewFrameProcessor.this.listener;
                if (listener != null) {
                    // The listener sees every acquired image, including ones later dropped because
                    // a frame is pending or processing is paused. The image is released in the
                    // finally block once the listener returns.
                    listener.onFrame(image);
                }

                if (this.hasPendingFrame.get() || paused.get()) {
                    return;
                }

                // Geometry and buffer size are fixed from the first frame. If sizing throws, the
                // buffer stays null, this frame is skipped and the next frame tries again.
                if (this.nv21Buffer == null) {
                    try {
                        this.width = image.getWidth();
                        this.height = image.getHeight();
                        this.rowStride = image.getPlanes()[0].getRowStride();
                        this.planeHeight = image.getHeight();
                        this.nv21Buffer = new byte[ImageUtil.frameSize(image)];
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }

                if (this.nv21Buffer == null) {
                    Log.i("PreviewFrameProcessor", "Skip due to no available mNV21Buffer");
                    return;
                } if (width != image.getWidth() || height != image.getHeight()) {
                    Log.i("PreviewFrameProcessor", "Skip due to inconsistent image size " +
                            "mWidth" + width + " mHeight" + height + " imageWidth" + image.getWidth() +
                            " imageHeight" + image.getHeight());
                    return;
                }

                this.lastFrameTime = System.currentTimeMillis();

                long completeDuration = System.currentTimeMillis();

                // Populate byte buffer with the frame data
                ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();
                yBuffer.rewind();
                vuBuffer.rewind();
                yBuffer.get(nv21Buffer, 0, yBuffer.remaining());
                // NV21 keeps the full luma plane followed by the interleaved chroma bytes. Plane 2
                // is the chroma source and is written right after rowStride*planeHeight luma
                // bytes, for example at offset 307200 for a 640-byte stride and 480 rows.
                vuBuffer.get(nv21Buffer, rowStride * planeHeight, vuBuffer.remaining());

                // Set before posting, so the next incoming frame is dropped until run has consumed
                // this buffer.
                this.hasPendingFrame.set(true);
                processingHandler.post(this);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } finally {
                if (image != null) {
                    image.release();
                }
            }
        }

        @Override
        public void resume() {
            paused.set(false);
        }

        /**
         * Frees only this class's buffer and allocations; release destroys the outer RGBA
         * allocation.
         */
        public void destroy() {
            nv21Buffer = null;
            if (inputAllocation != null) {
                inputAllocation.destroy();
                inputAllocation = null;
            }
            if (outputAllocation != null) {
                outputAllocation.destroy();
                outputAllocation = null;
            }
        }


        @Override
        public void run() {

            if(!hasPendingFrame.get()) {
                Log.i("PreviewFrameProcessor", "Skip due to no queued frame");
                return;
            }

            if(inputAllocation == null) {
                // Happens on the first run, once onImageAvailable has recorded the frame geometry.
                initAllocations();
            }

            long startTime = System.currentTimeMillis();

            // byte[] -> inputYUV
            inputAllocation.copyFrom(nv21Buffer);

            long singleFrameTime = System.currentTimeMillis();

            // inputYUV -> outputYUV
            rsConverter.rotate(inputAllocation);

            long rotationTime = System.currentTimeMillis();

            // outputYUV -> RGB allocation bound to the output surface
            yuvConverter.convert(PreviewFrameProcessor.this.outputAllocation);

            if(!paused.get()) {
                // While paused, the converted frame is not sent to the surface. The flag is
                // cleared either way, so the next frame can be accepted.
                PreviewFrameProcessor.this.outputAllocation.ioSend();
            }

            hasPendingFrame.set(false);
        }
    }

    /**
     * Returned by getControl, so callers can stop and restart processing without holding the
     * processor itself.
     */
    public interface ProcessingControl {

        void pause();

        void resume();

    }

    /**
     * Called on the input thread with each acquired image, before that image is released.
     */
    public interface FrameListener {
        void onFrame(ImageReaderHolder.AcquiredImage frame);
    }
}
