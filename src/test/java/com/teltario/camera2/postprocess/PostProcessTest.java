/*
 * Feeds a synthetic YUV frame through PostProcessScheduler and reads back the saved JPEG to check
 * pixel effects. frame() builds a W×H buffer with luma then interleaved chroma and fills in EXIF
 * fields; process() sets a temp file path as the style name, waits on a latch counted down by the
 * ImageSaver listener, and decodes the file written there. One test samples rows for beautify with
 * mirroring, the other for the style effect and the watermark logo. Native graphics mode makes
 * bitmap decoding and pixel reads return real values.
 */
package com.teltario.camera2.postprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.camera2.buffer.BufferPool;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.image.YuvImageSaver;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.util2.WaterMarkRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDeviceStandIn.JpegEncoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostProcessTest {
    /**
     * For 240×160 the luma plane is 38,400 bytes and the 4:2:0 chroma adds half that, 19,200.
     */
    private static final int W = 240, H = 160;

    /** An NV21 front-camera frame: dark top half, bright bottom half, grey chroma. */
    private static FrameInfo frame() {
        // W*H*3/2 = 57,600 bytes, one full 4:2:0 frame, taken unpooled.
        BufferPool.PooledBuffer buffer = BufferPool.acquireUnpooledByteBuffer(W * H * 3 / 2);
        byte[] data = buffer.getBytes();
        // The first W*H/2 = 19,200 luma bytes are rows 0 to 79, set to 40: the dark half.
        Arrays.fill(data, 0, W * H / 2, (byte) 40);
        // Rows 80 to 159 are set to 180: the bright half.
        Arrays.fill(data, W * H / 2, W * H, (byte) 180);
        // Every chroma byte at 128 is neutral, so the decoded colour is grey and the green channel
        // follows luma.
        Arrays.fill(data, W * H, data.length, (byte) 128);
        FrameInfo frame = new FrameInfo();
        frame.setWidth(W);
        frame.setHeight(H);
        // Row stride equals the width, so no padding bytes lie between rows.
        frame.setRowStride(W);
        frame.setRowCount(H);
        frame.setFormat(ImageFormat.YUV_420_888);
        frame.setImageBuffer(buffer);
        frame.setFrameResult(new YuvImageSaver());
        frame.setRotationSource(new CaptureParams.CaptureParamsBuilder().setJpegQuality(95).setBufferSize(100).build());
        frame.getExif().setFlash(CameraCharacteristics.LENS_FACING_FRONT);
        frame.getExif().setExposureBias(270);
        frame.getExif().setIso(100);
        frame.getExif().setGpsTimestamp(10_000_000L);
        return frame;
    }

    /**
     * Runs one post-process task and returns the decoded output; the save must be reported within
     * 10 seconds or the assertion fails instead of blocking.
     */
    private static Bitmap process(PostProcessParams.Builder builder) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File out = File.createTempFile("post", ".jpg", context.getCacheDir());
        CountDownLatch saved = new CountDownLatch(1);
        // The listener is set before the task is queued, so a fast save cannot finish before the
        // latch is listening.
        ImageSaver.getInstance().setListener((image, path) -> saved.countDown());
        PostProcessScheduler.getInstance().addPostProcessTask(context, builder.setStyleName(out.getPath()).build(), frame());
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        // decodeFile returns null if the file holds no image, which would then fail at the first
        // pixel read.
        return BitmapFactory.decodeFile(out.getPath());
    }

    @Test
    public void beautifyAndMirrorThenSave() throws Exception {
        Bitmap result = process(new PostProcessParams.Builder()
                .setBeautifyEnabled(true).setWarmth(3).setSaturation(10)
                .setVignetteEnabled(true));
        // The width stays W (240), so the output is not turned to portrait size.
        assertEquals(W, result.getWidth());
        // Mirrored for the portrait front camera: the bright half is now on top; both halves are
        // lifted by the beauty brightening (luma +20).
        int top = Color.green(result.getPixel(W / 2, 4));
        // Before mirroring, row H-4 = 156 lay in the bright half; the dark half, 40 lifted by 20
        // to about 60, must fall between 50 and 100, while the bright half, about 200, must exceed
        // 200.
        int bottom = Color.green(result.getPixel(W / 2, H - 4));
        assertTrue("top " + top, top > 200);
        assertTrue("bottom " + bottom, bottom > 50 && bottom < 100);
    }

    @Test
    public void styleEffectAndLogoThenSave() throws Exception {
        // The watermark renderer is created with the application context before the task runs, so
        // the logo can be drawn into the saved image.
        WaterMarkRenderer.getInstance(RuntimeEnvironment.getApplication());
        Bitmap result = process(new PostProcessParams.Builder()
                .setStyleEffectEnabled(true).setWarmth(6).setSaturation(15)
                .setSmoothEnabled(true));
        // The native beauty lifts luma by 20 and keeps the halves apart; the logo is drawn white
        // into the top-left corner for a portrait front-camera frame.
        int top = Color.green(result.getPixel(W / 2, H / 4));
        // Not mirrored here: the dark half stays at the quarter-height row (40) and the bright
        // half at row 120.
        int bottom = Color.green(result.getPixel(W / 2, 3 * H / 4));
        assertTrue("top " + top, top > 50 && top < 100);
        assertTrue("bottom " + bottom, bottom > 200);
        int logo = 0;
        // Takes the brightest green in the 30×60 top-left block; white logo pixels push it past
        // 150, while the dark background lifted by 20 stays near 60.
        for (int y = 0; y < 60; y++) for (int x = 0; x < 30; x++) logo = Math.max(logo, Color.green(result.getPixel(x, y)));
        assertTrue("logo " + logo, logo > 150);
    }
}
