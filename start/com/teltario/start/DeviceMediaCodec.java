package com.teltario.start;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Device stand-in: a phone's codecs take buffers of some size, and its video encoder takes its frames from an input
 * surface that GL draws on; Robolectric's MediaCodec passes 512-byte input buffers on as its output. Here each codec
 * takes buffers of 8 KB, createInputSurface gives a Surface, and each eglSwapBuffers on an EGL window surface made
 * on it reads the frame back (glReadPixels) and queues it, deflated, as one input buffer at the time
 * eglPresentationTimeANDROID gave; signalEndOfInputStream queues the end of the stream. Registered for all tests
 * and the start in src/test/resources/robolectric.properties.
 */
public final class DeviceMediaCodec {
    private static final int BUFFER_SIZE = 8192;
    /** Encoder input surfaces, and the EGL surfaces made on them, to their codec. */
    private static final Map<Object, MediaCodec> inputs = Collections.synchronizedMap(new IdentityHashMap<>());
    private static long presentationUs;

    private DeviceMediaCodec() {
    }

    private static int freeInput(MediaCodec codec) {
        int index = codec.dequeueInputBuffer(1_000_000);
        if (index < 0) throw new IllegalStateException("the encoder's input buffers are all taken");
        return index;
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            if (nameIsType) {
                CodecConfig config = new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in));
                if (encoder) {
                    addEncoder(name, config);
                } else {
                    addDecoder(name, config);
                }
            }
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            inputs.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            codec.queueInputBuffer(freeInput(codec), 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            MediaCodec codec = inputs.get(window);
            if (codec != null) inputs.put(surface, codec);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            MediaCodec codec = inputs.get(surface);
            if (codec == null) return true;
            MediaFormat format = codec.getInputFormat();
            ByteBuffer frame = ByteBuffer.allocateDirect(
                    format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 4);
            GLES20.glReadPixels(0, 0, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame);
            Deflater deflater = new Deflater();
            deflater.setInput(frame);
            deflater.finish();
            int index = freeInput(codec);
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int size = deflater.deflate(input);
            boolean whole = deflater.finished();
            deflater.end();
            if (!whole) throw new IllegalStateException("a deflated frame over the encoder's buffer");
            codec.queueInputBuffer(index, 0, size, presentationUs, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            presentationUs = timeNs / 1000;
            return true;
        }
    }
}
