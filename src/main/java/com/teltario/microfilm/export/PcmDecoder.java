/*
 * Decodes the first track of an audio asset, or of a file path when no asset opens, into raw PCM
 * in a destination file, using MediaExtractor to feed a MediaCodec decoder. With no end time,
 * decoded buffers are written out as they arrive. With an end time, the buffers of that segment
 * are kept in memory and then written over and over, with volume ramps from scalePcm, until a
 * minimum duration is filled. Interrupting the calling thread stops both the decode and the repeat
 * phase, and the finally block still releases the extractor, the decoder and the stream.
 */
package com.teltario.microfilm.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Decodes an audio asset or file into a raw PCM stream using MediaCodec.
 */
public class PcmDecoder {

    /**
     * Treats buf as 16-bit little-endian samples and multiplies each one by fraction, returning a
     * new array of the same length. For example, bytes 0x10,0x20 form 0x2010 = 8208, and at 0.5
     * this gives 4104 = 0x1008, written back as 0x08,0x10. The loop reads in pairs, so an
     * odd-length buffer throws ArrayIndexOutOfBoundsException on its last byte.
     */
    private byte[] scalePcm( byte[] buf, float fraction ) {
        short sample;
        byte[] out = new byte[buf.length];
        // Masking each byte with 0xff stops the sign of a negative byte from spreading into the
        // high bits of the combined sample.
        short mask=0x00ff;
        for( int i=0; i<out.length; i+=2 ) {
            sample = (short)( ( buf[i + 1] & mask ) << 8 | ( buf[i] & mask ) );
            // The compound assignment multiplies as a float and narrows the result back to short,
            // truncating toward zero, so fractions from 0 to 1 keep every sample in range.
            sample *= fraction;
            out[i] = (byte) sample;
            out[i + 1] = (byte) ( sample >> 8 );
        }
        return out;
    }

    /**
     * Decodes the source into the destination file. When endMs is positive, the segment between
     * startMs and endMs is looped until minDurationMs is filled. All times are in microseconds.
     *
     * @return an array holding the channel count and the sample rate of the source
     */
	public int[] decodeToPcm( Context context, String src, String destination, int startMs, int endMs, int minDurationMs, ProgressDialog dialog) throws IOException {
        // Only indices 0 and 1 are filled, with the channel count and the sample rate, and this
        // array is what the method returns.
        int[] config = new int[3];

        MediaExtractor extractor = null;
        AssetFileDescriptor srcFd = null;
        OutputStream outputStream=null;
        try {
            // A destination that cannot be opened is rethrown here, before any extractor or
            // decoder exists, so the caller gets the FileNotFoundException itself.
            outputStream = new FileOutputStream(destination);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        MediaCodec decoder = null;
        try {
            ArrayList<byte[]> encodedInputList = null;
                extractor = new MediaExtractor();
                try {
                    // The source is tried first as an asset name, through its file descriptor,
                    // offset and length inside the package.
                    srcFd = context.getAssets().openFd(src);
                    extractor.setDataSource(srcFd.getFileDescriptor(), srcFd.getStartOffset(), srcFd.getLength());
                } catch (Exception e) {
                    Log.v("ConvertToPCM", "" + e.toString());
                    try {
                        // If opening the asset fails, src is tried as a path or URI, and if that
                        // fails too the error reaches the caller wrapped in an IOException.
                        extractor.setDataSource(src);
                    } catch (Exception ex) {
                        Log.v("ConvertToPCM", "" + ex.toString());
                        throw new IOException(ex);
                    }
                }
                // Track 0 is assumed to be audio, since its channel count, sample rate and MIME
                // type are read without checking what kind of track it is.
                final MediaFormat srcFormat = extractor.getTrackFormat(0);
                config[0] = srcFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                config[1] = srcFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                decoder = MediaCodec.createDecoderByType(srcFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(srcFormat, null/*output surface*/, null, 0 /*1=encode*/);
                decoder.start();
                final ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
                ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
                extractor.selectTrack(0);
                long startTime = startMs;
                // Seeking to the previous sync sample can start decoding before startTime, which
                // is why loop mode filters output by presentation time.
                extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                final MediaCodec.BufferInfo outinfo = new MediaCodec.BufferInfo();
                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                encodedInputList = new ArrayList<byte[]>();
                int count = 0;
                while (!sawOutputEOS) {
                    // An interrupt stops decoding at once, without waiting for end of stream.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (!sawInputEOS) {
                        final int inputBufIndex = decoder.dequeueInputBuffer(10 * 1000/*timeoutUs*/);
                        if (inputBufIndex >= 0) {
                            final ByteBuffer dstBuf = decoderInputBuffers[inputBufIndex];
                            long presentationTimeUs = 0;
                            int sampleSize = extractor.readSampleData(dstBuf, 0 /* offset */);
                            // A negative sample size means the extractor has run out, so an empty
                            // buffer carrying the end-of-stream flag is queued to let the decoder
                            // drain its last output.
                            if (sampleSize < 0) {
                                sawInputEOS = true;
                                sampleSize = 0;
                            } else {
                                presentationTimeUs = extractor.getSampleTime();
                            }
                            decoder.queueInputBuffer(inputBufIndex, 0 /* offset */, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!sawInputEOS) extractor.advance();

                        } else {
                            Log.e("PcmDecoder", "inputBufIndex " + inputBufIndex);
                        }
                    } //!sawInputEOS
                    int outputBufIndex = decoder.dequeueOutputBuffer(outinfo, 10000);
                    if (outputBufIndex >= 0) {
                        byte[] mJunk = null;
                        ByteBuffer outBuffer = decoderOutputBuffers[outputBufIndex];
                        mJunk = new byte[outinfo.size];
                        outBuffer.get(mJunk); // Read the buffer all at once
                        ((Buffer) outBuffer).clear();

                        if (mJunk.length > 0) {
                            if (endMs > 0) {
                                // Only buffers stamped strictly after startTime and strictly
                                // before endMs are kept, so a buffer stamped exactly at either
                                // bound is dropped.
                                if ((outinfo.presentationTimeUs > startTime) && (outinfo.presentationTimeUs < endMs)) {
                                    encodedInputList.add(mJunk);
                                } else if (outinfo.presentationTimeUs > endMs) {
                                    break;
                                }
                            } else {//not looping
                                 outputStream.write(mJunk);
                            }
                            // The dialog advances once every 39 non-empty output buffers, at
                            // counts 0, 39, 78 and so on, counting dropped buffers as well.
                            if (count % 39 == 0) {
                                dialog.incrementProgressBy(1);
                            }
                            count++;
                        }
                        decoder.releaseOutputBuffer(outputBufIndex, false);
                        if ((outinfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.i("PcmDecoder", "saw output EOS.");
                            sawOutputEOS = true;
                        } //EOS
                    } else {
                        if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // After this signal the cached array is out of date, so it is fetched
                            // again before any later index is used.
                            decoderOutputBuffers = decoder.getOutputBuffers();
                            Log.i("PcmDecoder", "output buffers have changed.");
                        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat outFormat = decoder.getOutputFormat();
                            Log.i("PcmDecoder", "output format has changed to " + outFormat);
                        } else {
                            Log.i("PcmDecoder", "dequeueOutputBuffer returned " + outputBufIndex);
                        }
                    } //res >= 0
                } //!sawOutputEOS
                // loop music mode
                if (!Thread.currentThread().isInterrupted() && endMs > 0) {
                    final int segmentDuration = endMs - startMs;
                    // Each kept buffer is given an equal share of the segment. For example,
                    // 20,000,000 µs over 860 buffers gives 23,255 µs per buffer, and then
                    // 5,000,000 / 23,255 = 215 fade buffers. An empty list makes this division
                    // throw ArithmeticException.
                    final int timePerBuffer = segmentDuration / encodedInputList.size();
                    // number of buffers covering 5 seconds
                    final int fadeInIndex = 5000000 / timePerBuffer;
                    int time = 0;
                    int indexLoop = 0;

                    while (time < minDurationMs && !Thread.currentThread().isInterrupted()) {
                            if (minDurationMs > 10000000) {//10 seconds
                                // baseTimeUs is the length of all whole segments that fit within
                                // minDurationMs. For example, with a minimum of 35 s and a 20 s
                                // segment it is 20 s, leaving a 15 s tail.
                                int baseTimeUs = (minDurationMs / segmentDuration) * segmentDuration;
                                if (time > baseTimeUs) {//at the very end
                                    final int fadeTime = 5000000;//5 seconds
                                    // With a minimum of 50 s and a 20 s segment, baseTimeUs is 40
                                    // s and the 10 s tail is written silent. With the 15 s tail
                                    // from the example above, the tail instead ramps up over 20–25
                                    // s, plays at full volume, then ramps down over 30–35 s.
                                    if (minDurationMs - baseTimeUs <= 10000000) {//a tail of 10 seconds or less is muted
                                        outputStream.write(scalePcm(encodedInputList.get(indexLoop), 0f));
                                    } else if (time > minDurationMs - fadeTime) {//fade out over the last fadeTime
                                        float ratio = ((float) minDurationMs - (float) time) / (float) fadeTime;
                                        outputStream.write(scalePcm(encodedInputList.get(indexLoop), ratio));
                                    } else if (time - baseTimeUs <= fadeTime) {//fade in over the first fadeTime of the tail
                                        float ratio = ((float) (time - baseTimeUs)) / (float) fadeTime;
                                        outputStream.write(scalePcm(encodedInputList.get(indexLoop), ratio));
                                    } else {
                                        outputStream.write(encodedInputList.get(indexLoop));
                                    }//else
                                } else {// not in the end
                                    // Before the tail, every pass through the segment fades in and
                                    // out. With 860 buffers and 215 fade buffers, index 100 plays
                                    // at 100/215 ≈ 0.47, and indices above 645 fall toward 1/215
                                    // at index 859.
                                    if (indexLoop < fadeInIndex) {
                                        float ratio = ((float) ((float) indexLoop / (float) fadeInIndex));
                                        outputStream.write(scalePcm(encodedInputList.get(indexLoop), ratio));
                                    } else if (indexLoop > encodedInputList.size() - fadeInIndex) {
                                        float ratio = ((float) encodedInputList.size() - (float) indexLoop) / (float) fadeInIndex;
                                        outputStream.write(scalePcm(encodedInputList.get(indexLoop), ratio));
                                    } else {
                                        outputStream.write(encodedInputList.get(indexLoop));
                                    }
                                }
                            } else {//original loop mode
                                // A factor of 1.0 leaves every sample unchanged, so each buffer is
                                // written at full volume as a copy.
                                outputStream.write(scalePcm(encodedInputList.get(indexLoop), 1.0f));
                            }
                            time += timePerBuffer;
                            // indexLoop wraps to 0 after the last kept buffer, so the segment
                            // repeats until time reaches minDurationMs.
                            if (++indexLoop == encodedInputList.size()) {
                                indexLoop = 0;
                            }
                    }//loop ends here
                } //if( !Thread.currentThread().isInterrupted() && endMs > 0) ends here
        } finally {
                // The cleanup runs on success, on an exception and after an interrupt alike.
                // Failures while closing the descriptor or stopping the decoder are only printed,
                // so that the later resources are still released.
                if (srcFd != null)
                    try {
                        srcFd.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                extractor.release();
            if (decoder != null) {
                try {
                    // stop throws IllegalStateException if the codec never reached the started
                    // state. Catching it still lets release run.
                    decoder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                decoder.release();
            }
         // outputStream is opened before the try, so an unopenable destination never reaches here.
         if (outputStream != null) {
                // Flushing and closing happen last, so everything written in either mode reaches
                // the file. An IOException here propagates to the caller.
                outputStream.flush();
                outputStream.close();
            }
        }
        // The format values are returned even when decoding ended early because of an interrupt.
        return config;
    }
}
