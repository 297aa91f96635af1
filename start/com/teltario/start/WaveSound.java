package com.teltario.start;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Device stand-in: a phone's media player and media extractor read the sound they are handed; Robolectric's know
 * nothing of it. For a file descriptor holding a RIFF/WAVE file (the app's theme music), the media player gets its
 * length and the media extractor its PCM track, both read from the file; the extractor's sample times follow the
 * PCM read so far. The Extractor shadow is registered for all tests and the start in robolectric.properties.
 */
public final class WaveSound {
    private static final AtomicLong opened = new AtomicLong();

    private WaveSound() {
    }

    public static void setUp() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // one key per opening, so each player or extractor finds the file as it was then
            String key = fd + ":" + offset + "#" + opened.incrementAndGet();
            try {
                read(fd, offset, DataSource.toDataSource(key));
            } catch (IOException e) {
                // not readable: Robolectric's answer stands
            }
            return key;
        });
    }

    /** Registers a WAVE file's length and PCM track for the source; anything else is left alone. */
    private static void read(FileDescriptor fd, long offset, DataSource source) throws IOException {
        // the channel reads at positions and is left open: the descriptor is the app's
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer chunk = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        if (channel.read(chunk, offset) < 12 || chunk.getInt(0) != 0x46464952 || chunk.getInt(8) != 0x45564157) return;
        int channels = 0;
        int sampleRate = 0;
        long byteRate = 0;
        for (long at = offset + 12; channel.read(chunk.clear().limit(8), at) == 8; ) {
            int id = chunk.getInt(0);
            long size = chunk.getInt(4) & 0xffffffffL;
            if (id == 0x20746d66 && channel.read(chunk.clear().limit(16), at + 8) == 16) { // "fmt "
                channels = chunk.getShort(2);
                sampleRate = chunk.getInt(4);
                byteRate = chunk.getInt(8) & 0xffffffffL;
            } else if (id == 0x61746164 && byteRate > 0) { // "data"
                ByteBuffer pcm = ByteBuffer.allocate((int) size);
                while (pcm.hasRemaining() && channel.read(pcm, at + 8 + pcm.position()) > 0) {
                }
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (size * 1000 / byteRate), 0));
                ShadowMediaExtractor.addTrack(source,
                        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels), pcm.array());
                return;
            }
            at += 8 + size + (size & 1);
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @RealObject
        private MediaExtractor extractor;

        @Implementation
        protected long getSampleTime() {
            int track = extractor.getSampleTrackIndex();
            MediaFormat format = track < 0 ? null : extractor.getTrackFormat(track);
            if (format == null || !MediaFormat.MIMETYPE_AUDIO_RAW.equals(format.getString(MediaFormat.KEY_MIME))) return 0;
            int read = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
            return read * 1_000_000L / (2L * format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        }
    }
}
