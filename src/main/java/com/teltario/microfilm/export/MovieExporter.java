/*
 * Exports the mini movie to an MP4 in the app's movies folder. start runs every step on one
 * thread: it decodes the theme's music to a cache PCM file, renders and encodes all video frames,
 * encodes the audio, then stops the muxer and registers the file. Video and audio share one
 * MediaMuxer, and drain starts it only when every expected track exists, so video samples wait in
 * memory while an audio track is still to come. pause and resume block and release the frame loop
 * through pauseLock, and an interrupt cancels the export.
 */
package com.teltario.microfilm.export;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.layout.MediaItem;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.project.FilmPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the movie: every frame of the order is drawn off screen by a fixed-time ProcessGL into the
 * input surface of an H.264 encoder, the theme's music is decoded to PCM by PcmDecoder and encoded
 * to AAC, and both are muxed into an MP4 file that is added to the media store. The Uri goes back
 * through the activity's SaveCallback. Progress is one dialog step per frame, plus the music.
 */
public class MovieExporter {
    private static final String TAG = "MovieExporter";
    /**
     * Frames per second of the export; with the 1-second key-frame interval, one sync frame comes
     * every 30 frames.
     */
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 6000000;
    /**
     * Each dequeue waits at most 10 ms (the value is in microseconds).
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Number of frames rendered; each frame advances the progress dialog by one.
     */
    public int frameCount;

    private final MicroMovieActivity activity;
    private final ArrayList<MediaItem> mediaItems;
    private final ArrayList<ElementLayout> order;
    private final FilmPlayer theme;
    /**
     * Movie length in milliseconds; it sets the frame count, the audio byte limit and the media
     * store duration.
     */
    private final int duration;
    /**
     * Guards paused; resume's notifyAll wakes a frame loop blocked in waitWhilePaused.
     */
    private final Object pauseLock = new Object();
    private boolean paused = false;

    private MediaMuxer muxer;
    /**
     * Muxer track indexes, -1 until the encoder reports its output format.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * True only when the music decoded to a PCM format with channels and sample rate above zero;
     * the muxer then waits for an audio track before starting.
     */
    private boolean hasAudio = false;
    private boolean muxerStarted = false;
    // Samples that come out before the muxer has started, kept until it starts.
    private final ArrayList<ByteBuffer> pendingData = new ArrayList<>();
    private final ArrayList<MediaCodec.BufferInfo> pendingInfo = new ArrayList<>();

    public MovieExporter(MicroMovieActivity activity, ArrayList<MediaItem> mediaItems,
                         ArrayList<ElementLayout> order, FilmPlayer theme) {
        this.activity = activity;
        this.mediaItems = mediaItems;
        this.order = order;
        this.theme = theme;
        // The movie runs 100 ms past the theme's getBorderWidth value.
        this.duration = theme.getBorderWidth() + 100;
        // Whole frames at 30 fps, at least one: a 10100 ms movie gives 10100 * 30 / 1000 = 303
        // frames.
        this.frameCount = Math.max(1, duration * FRAME_RATE / 1000);
    }

    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Runs the whole export on the calling thread. Thread.interrupt() ends it with onInterrupted.
     */
    public void start(MicroMovieActivity.SaveCallback callback, ProgressDialog dialog) {
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                "MiniMovie_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
        // Any exception below ends the export through onEncodeError, after the muxer is released
        // and the partial file deleted.
        try {
            file.getParentFile().mkdirs();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            String music = activity.musicStore.getPath(theme.getId());
            File pcm = null;
            int[] pcmConfig = null;
            if (music != null) {
                pcm = new File(activity.getCacheDir(), "export.pcm");
                try {
                    // PcmDecoder takes microseconds; the music store keeps milliseconds, and a
                    // loop end of -1 plays the track once.
                    int loopEnd = activity.musicStore.getLoopCount(theme.getId());
                    // Returns the PCM layout as {channels, sample rate}, the order encodeAudio
                    // takes; null or zeros mean no sound.
                    pcmConfig = new PcmDecoder().decodeToPcm(activity, music, pcm.getPath(),
                            activity.musicStore.getDuration(theme.getId()) * 1000,
                            loopEnd > 0 ? loopEnd * 1000 : loopEnd, duration * 1000, dialog);
                    hasAudio = pcmConfig != null && pcmConfig[0] > 0 && pcmConfig[1] > 0;
                } catch (Exception e) {
                    Log.w(TAG, "music not decoded: " + e);
                    hasAudio = false;
                }
            }
            // Video goes first: when hasAudio is true, its samples stay in pendingData until the
            // audio encoder adds its track.
            if (!encodeVideo(dialog)) {
                // An unfinished video is not kept: the muxer is released, the file deleted and the
                // caller told of the interruption.
                finish(false);
                file.delete();
                callback.onInterrupted();
                return;
            }
            if (hasAudio) {
                encodeAudio(pcm, pcmConfig[0], pcmConfig[1], dialog);
            }
            // music that gave no track leaves the movie without sound
            startMuxer();
            // The muxer is stopped before the file is registered, so the size in the media store
            // is that of the finished file.
            finish(true);
            if (pcm != null) {
                pcm.delete();
            }
            callback.onSaveDone(addToMediaStore(file));
        } catch (Exception e) {
            Log.e(TAG, "export failed", e);
            finish(false);
            file.delete();
            callback.onEncodeError();
        }
    }

    private boolean waitWhilePaused() {
        synchronized (pauseLock) {
            // Blocks for as long as pause() is in effect; an interrupt during the wait cancels the
            // export.
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        // An interrupt that arrives while running also cancels the export at the next frame.
        return !Thread.currentThread().isInterrupted();
    }

    private boolean encodeVideo(ProgressDialog dialog) throws IOException {
        int width = MicroMovieActivity.maxDimension;
        int height = MicroMovieActivity.smallSide;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface color format: frames come from GL drawing into the encoder's input surface, not
        // from filled buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = encoder.createInputSurface();
        encoder.start();

        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        // EGL_RECORDABLE_ANDROID asks for a config whose window surface can feed a video encoder.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        // The context must be current before the renderer is set up, since its setup and drawing
        // issue GL calls on this thread.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);

        // The order is drawn by a renderer of its own whose clock is the frame time.
        ProcessGL renderer = new ProcessGL(activity);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        // Fixed time from here on, so the elements' transitions read the frame time set each frame
        // instead of the wall clock.
        renderer.setFixedTime(true, 0);
        theme.sortFrames(order, renderer);
        long[] starts = new long[order.size()];
        // Each element starts when the earlier ones end, summing their frameIndex: values 3000 and
        // 4000 give starts 0, 3000 and 7000.
        for (int i = 1; i < order.size(); i++) {
            starts[i] = starts[i - 1] + order.get(i - 1).frameIndex;
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean completed = true;
        for (int frame = 0; frame < frameCount; frame++) {
            if (!waitWhilePaused()) {
                completed = false;
                break;
            }
            // Milliseconds at this frame: frame 45 is at 45 * 1000 / 30 = 1500 ms.
            long time = (long) frame * 1000 / FRAME_RATE;
            renderer.setFixedTime(true, time);
            // The shown set is rebuilt every frame, so only elements active at this time are
            // drawn.
            renderer.prepare(null, -1);
            for (int i = 0; i < order.size(); i++) {
                ElementLayout element = order.get(i);
                long local = time - starts[i];
                // An element is drawn from its start through its projection's total duration; with
                // starts 0 and 3000, time 3500 shows element 1 at local 500 ms.
                if (local >= 0 && local <= element.projection.getTotalDuration()) {
                    element.transform.setOffset(local);
                    renderer.show(element);
                }
            }
            renderer.onDrawFrame(null);
            // The encoder takes the frame's timestamp from the surface, in nanoseconds (1500 ms
            // becomes 1,500,000,000).
            EGLExt.eglPresentationTimeANDROID(display, eglSurface, time * 1000000L);
            EGL14.eglSwapBuffers(display, eglSurface);
            // Output is pulled after each frame so the encoder does not run out of buffers.
            drain(encoder, info, false, true);
            if (dialog != null) {
                dialog.setProgress(frame + 1);
            }
        }
        // End of stream is signalled only for a full run; a cancelled run just stops the encoder.
        if (completed) {
            encoder.signalEndOfInputStream();
            drain(encoder, info, true, true);
        }
        encoder.stop();
        encoder.release();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        if (surface != null) {
            surface.release();
        }
        // Leaves the renderer back on the wall clock.
        renderer.setFixedTime(false, 0);
        return completed;
    }

    private void encodeAudio(File pcm, int channels, int sampleRate, ProgressDialog dialog) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Byte cap for the PCM at two bytes per sample per channel: 10000 ms at 44100 Hz stereo
        // gives 1,764,000 bytes, so longer music is cut at the movie's end.
        long maxBytes = (long) duration * sampleRate * channels * 2 / 1000;
        long written = 0;
        byte[] chunk = new byte[4096];
        try (FileInputStream in = new FileInputStream(pcm)) {
            boolean inputDone = false;
            while (!inputDone) {
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(index);
                    buffer.clear();
                    // Each read is capped by the chunk, the codec buffer's room and the bytes
                    // left, so the cap is never passed; reaching the cap reads as -1 and ends the
                    // input.
                    int read = written < maxBytes ? in.read(chunk, 0, (int) Math.min(Math.min(chunk.length, buffer.remaining()), maxBytes - written)) : -1;
                    // Timestamp from the bytes already queued: 176400 bytes at 44100 Hz stereo is
                    // 1,000,000 µs.
                    long timeUs = written * 1000000L / (sampleRate * channels * 2L);
                    if (read <= 0) {
                        encoder.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        buffer.put(chunk, 0, read);
                        encoder.queueInputBuffer(index, 0, read, timeUs, 0);
                        written += read;
                    }
                }
                // Output is drained after every input attempt so input buffers come back free.
                drain(encoder, info, false, false);
            }
        }
        drain(encoder, info, true, false);
        encoder.stop();
        encoder.release();
    }

    /**
     * Starts the muxer once the video track exists and writes the samples kept until then.
     */
    private void startMuxer() {
        if (muxerStarted || videoTrack < 0) {
            return;
        }
        muxer.start();
        muxerStarted = true;
        for (int i = 0; i < pendingData.size(); i++) {
            // Kept samples all belong to the video track, since only video output is kept.
            muxer.writeSampleData(videoTrack, pendingData.get(i), pendingInfo.get(i));
        }
        pendingData.clear();
        pendingInfo.clear();
    }

    /**
     * Moves encoded output into the muxer. The muxer starts once every track it waits for has its
     * format; until then, video output is kept.
     */
    private void drain(MediaCodec encoder, MediaCodec.BufferInfo info, boolean endOfStream, boolean video) {
        // At most 100 dequeues per call. Without endOfStream it returns at the first empty poll;
        // with it, empty polls repeat until the end-of-stream buffer or the limit.
        for (int tries = 0; tries < 100; tries++) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (video) {
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                } else {
                    audioTrack = muxer.addTrack(encoder.getOutputFormat());
                }
                // The muxer starts once video has its track and, when sound is expected, audio
                // too.
                if (!hasAudio || audioTrack >= 0) {
                    startMuxer();
                }
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec-config data is carried in the track format, so its buffer is not
                    // written as a sample.
                    info.size = 0;
                }
                if (info.size > 0 && data != null) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    if (muxerStarted) {
                        muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
                    } else if (video) {
                        // The sample is copied because the codec's buffer is released just below;
                        // audio output before the muxer starts is not kept.
                        ByteBuffer copy = ByteBuffer.allocate(info.size);
                        copy.put(data).flip();
                        MediaCodec.BufferInfo kept = new MediaCodec.BufferInfo();
                        kept.set(0, info.size, info.presentationTimeUs, info.flags);
                        pendingData.add(copy);
                        pendingInfo.add(kept);
                    }
                }
                encoder.releaseOutputBuffer(index, false);
                // The end-of-stream buffer ends the drain, after being released to the codec.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void finish(boolean done) {
        if (muxer != null) {
            try {
                // stop is called only on a started muxer; stop or release errors are logged, and
                // muxer is set to null so a later call does nothing.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            } catch (Exception e) {
                Log.w(TAG, "muxer: " + e);
            }
            muxer = null;
        }
    }

    private Uri addToMediaStore(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.SIZE, file.length());
        // Duration is stored in milliseconds; DATE_ADDED below is in seconds.
        values.put(MediaStore.Video.Media.DURATION, duration);
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
