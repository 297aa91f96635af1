/*
 * Holds one photo's decoded bitmap beside the layout data the movie attaches to it: orientation,
 * subject bounds, regions, preset centre and region of interest. The constructor starts a thread
 * that runs decode, which sets timestamp, bitmap and orientation and writes the volatile isLoaded
 * last, so a thread that sees isLoaded true also sees the bitmap. The callback is posted to the UI
 * thread whether or not decoding worked, so it has to check isLoaded. The bitmap stays with this
 * object until release recycles it.
 */
package com.teltario.microfilm.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.media.ResultCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * One picked photo. The constructor decodes the file on its own thread, no larger than the
 * application's maxSize and turned upright by its EXIF orientation, then reports back on the UI
 * thread through the callback; isLoaded tells whether the file was an image.
 */
public class MediaItem {
    private static final String logTag = "MediaItem";
    public static final int ORIENTATION_LANDSCAPE = 10;
    public static final int ORIENTATION_PORTRAIT = 11;

    public volatile boolean isLoaded = false;
    public int trackId = -1;
    public int orientation = ORIENTATION_LANDSCAPE;
    // Bounds of the detected subject in source pixels: left, right, top, bottom. Nothing is
    // detected (see ArcSoftSdk), so selectionCount stays 0 and these are not read.
    public float[] bounds = new float[4];
    public ArrayList<long[]> regions = new ArrayList<>();
    public int selectionCount = 0;
    // Preset centre of the viewport, -1 when none.
    public float centerX = -1;
    public float centerY = -1;
    public boolean positionLocked = false;
    public PathInfo pathInfo;
    // Region of interest picked for the photo, -1 when none.
    public float roiX = -1;
    public float roiY = -1;

    private final String path;
    private Bitmap bitmap;
    private long timestamp;

    public static class PathInfo {
        private final ArrayList<String> paths = new ArrayList<>();

        public ArrayList<String> getPaths() {
            return paths;
        }
    }

    public MediaItem(final Activity activity, String path, final ResultCallback callback) {
        this.path = path;
        // Read on the calling thread before the worker starts; the application object has to be a
        // MicroFilmImpl or the cast throws.
        final int maxSize = ((MicroFilmImpl) activity.getApplication()).maxSize;
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode(maxSize);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onComplete(MediaItem.this);
                        }
                    }
                });
            }
        }, "MediaItem").start();
    }

    private void decode(int maxSize) {
        File file = new File(path);
        timestamp = file.lastModified();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels; a file that
        // cannot be decoded as an image leaves them non-positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(logTag, "not an image: " + path);
            return;
        }
        int sampleSize = 1;
        // Doubles the sample size while the next halving still keeps the longest side at least
        // maxSize, so the decoded image is never below maxSize when the source is larger. For
        // 4000x3000 and maxSize 1024: 4000/2 = 2000 passes, 4000/4 = 1000 fails, so sampleSize is
        // 2 and about 2000x1500 is decoded.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        // A new Options object, so inJustDecodeBounds is off and the pixels are really decoded
        // this time.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            Log.e(logTag, "decode failed: " + path);
            return;
        }
        int rotation = 0;
        try {
            int exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled; any other EXIF value, or an unreadable
            // header, leaves rotation at 0.
            if (exif == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (exif == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (exif == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (Exception e) {
            Log.w(logTag, "no exif: " + path);
        }
        // Finishes the reduction exactly and never enlarges: 1024 / 2000 gives 0.512, turning
        // 2000x1500 into 1024x768, while an image already within maxSize keeps scale 1.
        float scale = Math.min(1f, (float) maxSize / Math.max(decoded.getWidth(), decoded.getHeight()));
        if (rotation != 0 || scale < 1f) {
            Matrix matrix = new Matrix();
            // Scaling is applied before rotating; createBitmap sizes its result to the transformed
            // bounds, so 90 and 270 degrees swap width and height.
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            Bitmap turned = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            // createBitmap can hand back its source bitmap, which then must not be recycled.
            if (turned != decoded) {
                decoded.recycle();
            }
            decoded = turned;
        }
        bitmap = decoded;
        // Taken from the final upright bitmap; a square image counts as landscape.
        orientation = bitmap.getHeight() > bitmap.getWidth() ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
        isLoaded = true;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getImage() {
        return bitmap;
    }

    /**
     * The viewport centre picked for the photo (its region of interest), or -1, -1.
     */
    public float[] getCenter() {
        return new float[] {roiX, roiY};
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return new File(path).getName();
    }

    // 1: image
    public int getMediaType() {
        return 1;
    }

    /**
     * The file's lastModified, set before the image check, so it is filled in even for a file that
     * is not an image, and 0 when the file does not exist.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setRoi(float x, float y) {
        roiX = x;
        roiY = y;
    }

    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
