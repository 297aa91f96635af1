/*
 * Turns capture requests into frames that the app's ImageReaders read back, and decodes NV21 to
 * JPEG for YuvImage. deliver stamps each request from a shared counter, builds a Frame from the
 * static picture for each ImageReader the request targets, queues it per reader in frames, then
 * posts the reader's surface. FramedImage later takes the oldest queued frame for that reader when
 * the image gets its timestamp, and wraps the frame's buffers as the image's planes. All state is
 * static and shared by every session: picture, iso and exposureTime are set from outside, and
 * picture must be set before any request targets an ImageReader. JpegEncoder reads the same NV21
 * layout that nv21 writes.
 */
package com.teltario.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plain device stand-in for the camera2 screens, shared by the start and the tests: Robolectric's
 * capture session answers requests with nothing, so this one answers each request with a capture
 * result and, for every ImageReader it targets, a frame made from the input picture in the reader's
 * size and format (JPEG, YUV_420_888 or RAW_SENSOR). The picture is set by the test or by the start
 * (AppStart); DeviceCamera (camera API 1) shows the same picture. Each capture result reports the
 * ISO and exposure time held here. JpegEncoder stands in for the device's YUV to JPEG encoder.
 */
@Implements(value = CameraCaptureSessionImpl.class, minSdk = Build.VERSION_CODES.P, isInAndroidSdk = false)
public class CameraDeviceStandIn extends ShadowCameraCaptureSessionImpl {
    /**
     * Scaled afresh for each frame, so a change shows up in the next capture.
     */
    public static Bitmap picture;
    public static int iso = 100;
    public static long exposureTime = 10_000_000L;

    /**
     * Starts at 1000 and is raised once per delivered request, so the first capture gets timestamp
     * 1001; the same number serves as frame number and sensor timestamp.
     */
    private static final AtomicLong clock = new AtomicLong(1000);
    /**
     * One first-in first-out queue per reader: deliver appends to it and FramedImage.setTimeStamp
     * takes from its head.
     */
    private static final Map<ImageReader, Deque<Frame>> frames = new ConcurrentHashMap<>();
    /** The preview's session, request, callback and handler; the tests' CameraScreen reads it. */
    private static volatile Object[] repeating;

    @RealObject private CameraCaptureSessionImpl session;

    /**
     * The arrays hold one entry per plane, matched by index: one plane for JPEG and RAW_SENSOR,
     * three for YUV_420_888.
     */
    static class Frame {
        long timestamp;
        int[] rowStrides;
        int[] pixelStrides;
        ByteBuffer[] buffers;
    }

    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // The returned 1 is the same sequence id for every call.
        deliver(session, request, callback, handler);
        return 1;
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Each request of the burst gets its own timestamp and frames, in list order.
        for (CaptureRequest request : requests) deliver(session, request, callback, handler);
        return 1;
    }

    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // The repeating request is delivered once, not again and again; it is kept so that tests
        // can deliver it again themselves.
        repeating = new Object[]{session, request, callback, handler};
        deliver(session, request, callback, handler);
        return 1;
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Only the burst's first request is kept and delivered.
        return setRepeatingRequest(requests.get(0), callback, handler);
    }

    @Implementation
    protected void stopRepeating() {
        repeating = null;
        // The session's state callback is read by reflection, and onReady runs at once on the
        // calling thread.
        CameraCaptureSession.StateCallback state = ReflectionHelpers.getField(session, "mStateCallback");
        state.onReady(session);
    }

    @Implementation
    protected void abortCaptures() {
    }

    private static void deliver(CameraCaptureSession session, CaptureRequest request,
                                CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // Taken when the request is submitted rather than when the runnable runs, so timestamps
        // follow submission order.
        long timestamp = clock.incrementAndGet();
        Runnable run = () -> {
            if (callback != null) callback.onCaptureStarted(session, request, timestamp, timestamp);
            for (Surface surface : request.getTargets()) {
                ImageReader reader = readerOf(surface);
                Frame frame = reader == null ? null : makeFrame(reader, timestamp);
                if (frame != null) {
                    // The frame is queued before the canvas is posted, so when the posted surface
                    // yields an image, FramedImage finds this frame waiting for it.
                    frames.computeIfAbsent(reader, k -> new ConcurrentLinkedDeque<>()).add(frame);
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                }
            }
            // Runs after every target surface has been handled, so the frames are queued before
            // the app sees the result.
            if (callback != null) callback.onCaptureCompleted(session, request, result(request, timestamp));
        };
        // With a handler the callbacks wait until its looper runs; with no handler they run
        // inline, inside capture.
        if (handler != null) handler.post(run); else run.run();
    }

    private static ImageReader readerOf(Surface surface) {
        // Only Robolectric's fake ImageReader surfaces lead back to a reader; any other target,
        // such as a preview surface, gets no frame.
        if (surface == null || !surface.getClass().getName().endsWith("FakeSurface")) return null;
        // this$0 is the enclosing ShadowImageReader of the fake surface.
        ShadowImageReader shadow = ReflectionHelpers.getField(surface, "this$0");
        return ReflectionHelpers.getField(shadow, "imageReader");
    }

    private static TotalCaptureResult result(CaptureRequest request, long timestamp) {
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Integer flashMode = request.get(CaptureRequest.FLASH_MODE);
        Integer ev = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureTime)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                        ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                .set(CaptureResult.CONTROL_AE_MODE, aeMode == null ? CaptureResult.CONTROL_AE_MODE_ON : aeMode)
                .set(CaptureResult.FLASH_MODE, flashMode == null ? CaptureResult.FLASH_MODE_OFF : flashMode)
                .set(CaptureResult.FLASH_STATE, CaptureResult.FLASH_STATE_READY)
                .set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, ev == null ? 0 : ev)
                .set(CaptureResult.LENS_APERTURE, 2.0f)
                .set(CaptureResult.LENS_FOCAL_LENGTH, 3.5f)
                // The crop used, the whole active array of the test cameras unless the request set one.
                .set(CaptureResult.SCALER_CROP_REGION, crop == null ? new Rect(0, 0, 640, 480) : crop)
                .build();
        // The builder sets neither of these, so they are written by reflection; getFrameNumber
        // then returns the timestamp, such as 1001.
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", timestamp);
        return result;
    }

    /** The input picture scaled to the reader's size and encoded in its format. */
    private static Frame makeFrame(ImageReader reader, long timestamp) {
        int w = reader.getWidth(), h = reader.getHeight();
        Bitmap scaled = Bitmap.createScaledBitmap(picture, w, h, true);
        Frame f = new Frame();
        f.timestamp = timestamp;
        switch (reader.getImageFormat()) {
            case ImageFormat.JPEG: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
                // A JPEG is one opaque plane, so both strides are 0.
                f.rowStrides = new int[]{0};
                f.pixelStrides = new int[]{0};
                f.buffers = new ByteBuffer[]{ByteBuffer.wrap(out.toByteArray())};
                return f;
            }
            case ImageFormat.YUV_420_888: {
                byte[] nv21 = nv21(scaled);
                f.rowStrides = new int[]{w, w, w};
                f.pixelStrides = new int[]{1, 2, 2};
                // NV21 puts V at w*h and U at w*h+1, so the U plane starts one byte later and the
                // V plane at w*h, each w*h/2-1 bytes long, read with a pixel stride of 2. For w=4
                // and h=2 the chroma bytes are 8..11: U reads 9,10,11 and V reads 8,9,10. Planes
                // follow the Y, U, V order of YUV_420_888.
                f.buffers = new ByteBuffer[]{ByteBuffer.wrap(nv21, 0, w * h).slice(),
                        ByteBuffer.wrap(nv21, w * h + 1, w * h / 2 - 1).slice(), ByteBuffer.wrap(nv21, w * h, w * h / 2 - 1).slice()};
                return f;
            }
            case ImageFormat.RAW_SENSOR: {
                ByteBuffer raw = ByteBuffer.allocate(w * h * 2).order(ByteOrder.nativeOrder());
                for (int row = 0; row < h; row++)
                    for (int col = 0; col < w; col++)
                        raw.putShort((short) ((scaled.getPixel(col, row) >> 8 & 0xff) << 2));
                // The puts moved the position to the end, so it is rewound for readers to start at
                // byte 0.
                raw.rewind();
                f.rowStrides = new int[]{w * 2};
                f.pixelStrides = new int[]{2};
                f.buffers = new ByteBuffer[]{raw};
                return f;
            }
            default:
                // No frame, so deliver neither queues nor posts anything for this reader.
                return null;
        }
    }

    /** The bitmap as NV21 (BT.601): its Y plane, then V and U interleaved at half resolution. */
    static byte[] nv21(Bitmap scaled) {
        int w = scaled.getWidth(), h = scaled.getHeight();
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = pixels[row * w + col];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[row * w + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One V,U pair per 2x2 block, taken from the block's top-left pixel without
                // averaging.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    // The chroma row for image rows 2k and 2k+1 starts at w*h+k*w, and the even
                    // column col points at its pair.
                    int i = w * h + (row / 2) * w + col;
                    // BT.601 with the usual rounding; white (255,255,255) gives Y 235 and V = U =
                    // 128.
                    nv21[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    /**
     * The device's JPEG encoder for YuvImage, which Robolectric lacks: the NV21 data in the
     * rectangle is converted to RGB (BT.601) and compressed as a bitmap.
     */
    @Implements(YuvImage.class)
    public static class JpegEncoder {
        @RealObject private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] data = image.getYuvData();
            int stride = image.getStrides()[0];
            // The interleaved VU data is taken to start after height rows of the first stride,
            // with rows of that same stride, as nv21 lays it out.
            int chroma = stride * image.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            for (int row = rect.top; row < rect.bottom; row++) {
                for (int col = rect.left; col < rect.right; col++) {
                    int y = (data[row * stride + col] & 0xff) - 16;
                    // col & ~1 rounds down to the even column, where the pair for this 2x2 block
                    // starts: V first, then U.
                    int i = chroma + (row / 2) * stride + (col & ~1);
                    int v = (data[i] & 0xff) - 128, u = (data[i + 1] & 0xff) - 128;
                    // Inverse of nv21's formulas; Y 235 with V = U = 128 gives (298*219+128)>>8 =
                    // 255 for each channel.
                    int r = (298 * y + 409 * v + 128) >> 8;
                    int g = (298 * y - 100 * u - 208 * v + 128) >> 8;
                    int b = (298 * y + 516 * u + 128) >> 8;
                    bitmap.setPixel(col - rect.left, row - rect.top, Color.rgb(clamp(r), clamp(g), clamp(b)));
                }
            }
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        /**
         * Rounding and out-of-range YUV can push a channel below 0 or above 255.
         */
        private static int clamp(int v) {
            return v < 0 ? 0 : (v > 255 ? 255 : v);
        }
    }

    /** Gives the reader's images the stand-in's frame: its timestamp and its planes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class FramedImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;
        /**
         * Set in setTimeStamp and read by nativeCreatePlanes, so it holds the frame of the image's
         * latest timestamp.
         */
        private Frame frame;

        @Override
        public void setTimeStamp(long count) {
            // this$0 is the ImageReader that owns this image, the key deliver queued the frame
            // under.
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Deque<Frame> queue = frames.get(reader);
            frame = queue == null ? null : queue.poll();
            // With no queued frame the image keeps the count it was given.
            super.setTimeStamp(frame != null ? frame.timestamp : count);
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // With no frame there are no planes to give.
            if (frame == null) return null;
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // SurfacePlane is an inner class, so its constructor takes the enclosing image first,
            // then the row stride, pixel stride and buffer.
            Constructor<?> ctor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            ctor.setAccessible(true);
            Object planes = Array.newInstance(planeClass, frame.buffers.length);
            for (int i = 0; i < frame.buffers.length; i++) {
                // duplicate gives each plane its own position and limit, so reading a plane does
                // not move the frame's buffer.
                Array.set(planes, i, ctor.newInstance(image, frame.rowStrides[i], frame.pixelStrides[i], frame.buffers[i].duplicate()));
            }
            return planes;
        }
    }
}
