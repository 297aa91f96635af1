package com.teltario.camera2.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.util2.BitmapProcessor;

/**
 * Keeps a small picture of the last captured frame, for the fade shown while the camera or mode
 * switches. update decodes the frame in the background; getThumbnail fades from that picture to
 * transparent.
 */
public class ThumbnailManager implements BitmapProcessor.BitmapCallback {
    private final Activity activity;
    private long lastTimestamp = -1;
    private Bitmap lastBitmap;

    public ThumbnailManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void reset() {
        lastTimestamp = -1;
        lastBitmap = null;
    }

    /**
     * True for a frame not seen before, judged by its timestamp; the timestamp is then kept.
     */
    public synchronized boolean shouldUpdate(long timestamp) {
        if (timestamp == lastTimestamp) {
            return false;
        }
        lastTimestamp = timestamp;
        return true;
    }

    /**
     * Takes over one reference to the frame; the decoding releases it. JPEG frames are decoded as
     * they are, other formats go through the YUV path. The decoding turns the picture upright by
     * the frame's own orientation, so the display rotation is not applied again.
     */
    public void update(FrameInfo frame, int rotation) {
        if (frame == null) {
            return;
        }
        if (frame.getImageBuffer() == null) {
            frame.close();
        } else if (frame.getFormat() == ImageFormat.JPEG) {
            BitmapProcessor.getInstance().processBitmapAsync(this, frame, false);
        } else {
            BitmapProcessor.getInstance().processYuvAsync(this, frame, false);
        }
    }

    @Override
    public synchronized void onBitmapReady(Bitmap bitmap) {
        if (bitmap != null) {
            lastBitmap = bitmap;
        }
    }

    /**
     * Null until a frame has been decoded.
     */
    public synchronized TransitionDrawable getThumbnail() {
        if (lastBitmap == null) {
            return null;
        }
        Drawable[] layers = {
                new BitmapDrawable(activity.getResources(), lastBitmap),
                new ColorDrawable(Color.TRANSPARENT)
        };
        return new TransitionDrawable(layers);
    }
}
