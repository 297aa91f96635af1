/*
 * Letterboxes video playback to the clip's own shape. The view keeps a width and height ratio,
 * which starts at 16:9. setVideoURI replaces that ratio with the dimensions read from the file's
 * metadata. onMeasure then shrinks one measured side so the view matches the ratio on the next
 * layout pass.
 */
package com.teltario.microfilm.preview;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

/**
 * The ratio fields change only in setVideoURI, and onMeasure is the only place that reads them.
 */
public class MovieView extends VideoView {
    private final String logTag = MovieView.class.getSimpleName();
    private int aspectWidth = 16;
    private int aspectHeight = 9;

    public MovieView(Context context) {
        this(context, null);
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // Example: 1080x1920 measured with 16:9. The ratio 1.78 is greater than 0.5625, so the
        // height becomes 1080*9/16 = 607 and the width stays 1080. When the ratios are equal, the
        // parent's measurement is kept.
        if (width > 0) {
            float aspect = (float) aspectWidth / aspectHeight;
            float displayAspect = (float) width / height;
            if (aspect > displayAspect) {
                super.setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else if (aspect < displayAspect) {
                super.setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            // If a metadata value is missing, parseInt throws before any field is written, and the
            // previous ratio stays.
            int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // A rotation of 90 or 270 gives an odd quarter-turn count, so width and height are
            // swapped. A rotation of 0 or 180 keeps them.
            boolean swap = (rotation / 90 % 2 == 1);
            int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (swap) {
                aspectWidth = h;
                aspectHeight = w;
            } else {
                aspectWidth = w;
                aspectHeight = h;
            }
            Log.i(logTag, String.format("Aspect (%d, %d)", aspectWidth, aspectHeight));
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        } finally {
            // Release has its own try so that a failure here is only logged and doesn't escape
            // setVideoURI.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(logTag, e.toString());
            }
        }
    }
}
