/*
 * Keeps one shared bitmap guarded by the class lock. decodeScaledBytes and loadFile decode an
 * image and read its EXIF orientation, then scaleAndRotate shrinks it to fit a bounding box and
 * turns it upright in one draw. loadBytes fits bytes to the screen through decodeScaledBytes,
 * getBitmap hands out the shared instance, and recycle frees it and clears the field.
 */
package com.teltario.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image, applies its EXIF orientation, scales it to fit the given size
 * and keeps the result in memory.
 */

public class BitmapLoader {

    /**
     * Result of the last decode: null before any load, after recycle(), or when the last decode
     * failed.
     */
    private static Bitmap decodedBitmap;

    public static Bitmap getBitmap() {
        synchronized(BitmapLoader.class) {
            // The caller gets the shared instance itself, so a later recycle() recycles the very
            // object returned here.
            return decodedBitmap;
        }
    }

    /**
     * The caller must hold the class lock and decodedBitmap must be non-null. For 90 and 270
     * degrees the box is tested against the upright size, so width and height are swapped; other
     * orientations, including flips and undefined, get no rotation.
     */
    private static void scaleAndRotate(int maxWidth, int maxHeight, int orientation) {
        int width;
        int height;

        // Swap width and height if needed
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            width = decodedBitmap.getHeight();
            height = decodedBitmap.getWidth();
        } else {
            width = decodedBitmap.getWidth();
            height = decodedBitmap.getHeight();
        }

        Matrix matrix = new Matrix();

        // Shrinks the box to the image's aspect ratio by cross-multiplying, then scales uniformly.
        // Example: 4000x3000 into 1080x1920 gives 7,680,000 against 3,240,000, so maxHeight
        // becomes 3,240,000 / 4000 = 810, scale is 0.27 and the output is 1080x810. An image that
        // already fits keeps its size.
        if (width > maxWidth || height > maxHeight) {
            // Want a closest bounding box
            int lenght1 = width * maxHeight;
            int lenght2 = height * maxWidth;

            if (lenght1 > lenght2) {
                maxHeight = lenght2 / width;
            } else {
                maxWidth = lenght1 / height;
            }
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            matrix.setScale(scale, scale);
        } else {
            maxWidth = width;
            maxHeight = height;
        }

        // Rotating about the origin moves the image off the canvas, so each translate shifts it
        // back into the maxWidth by maxHeight output.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                matrix.postTranslate(maxWidth, 0);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                matrix.postTranslate(maxWidth, maxHeight);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                matrix.postTranslate(0, maxHeight);
                break;
        }

        // An identity matrix means nothing to scale or rotate, so the decoded bitmap is kept;
        // otherwise the old one is recycled only after being drawn into the new one.
        if (!matrix.isIdentity()) {
            Bitmap rotatedBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rotatedBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(decodedBitmap, 0, 0, null);
            decodedBitmap.recycle();
            decodedBitmap = rotatedBitmap;
        }
    }

    public static void decodeScaledBytes(int maxWidth, int maxHeight, byte[] data) {
        synchronized(BitmapLoader.class) {
            int orientation = 0;
            // The ExifInterface(InputStream) constructor exists from API 24. Below that, or on any
            // failure, orientation stays 0, which no rotation case matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    try (InputStream inputStream = new ByteArrayInputStream(data)) {
                        ExifInterface exif = new ExifInterface(inputStream);
                        orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (decodedBitmap == null) return;
            scaleAndRotate(maxWidth, maxHeight, orientation);
        }
    }

    public static void loadFile(Context context, String filePath) {
        synchronized(BitmapLoader.class) {
            // Null arguments return early and leave the previous bitmap in place.
            if (filePath == null || context == null) return;
            decodedBitmap = BitmapFactory.decodeFile(filePath);
            if (decodedBitmap == null) return;
            int orientation = 0;
            try {
                orientation = new ExifInterface(filePath)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException e) {
                e.printStackTrace();
            }
            scaleAndRotate(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels, orientation);
        }
    }

    public static void loadBytes(Context context, byte[] bytes) {
        decodeScaledBytes(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels, bytes);
    }

    public static void recycle() {
        synchronized(BitmapLoader.class) {
            if (decodedBitmap != null &&
                    !decodedBitmap.isRecycled()) {
                decodedBitmap.recycle();
            }
            decodedBitmap = null;
        }
    }
}
