package com.teltario.start;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device stand-in for the video encoder, which Robolectric's MediaRecorder lacks: stopping a
 * recording leaves the clip at the output path, here just an MP4 file-type box. The recorder last
 * set up stays reachable, so its limits can be read.
 */
@Implements(MediaRecorder.class)
public class ClipEncoder extends ShadowMediaRecorder {
    /** The recorder the app set its limits on last. */
    public static volatile ClipEncoder last;

    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    @Implementation
    @Override
    protected void setMaxDuration(int maxDurationMs) {
        super.setMaxDuration(maxDurationMs);
        last = this;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() != null) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(FTYP);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
