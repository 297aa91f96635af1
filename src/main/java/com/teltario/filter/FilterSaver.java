/*
 * Loads a photo from inputPath, filters it and writes it as a JPEG at quality 96 to outputPath,
 * returning whether that worked. Decoding stays within GL_MAX_TEXTURE_SIZE by doubling
 * inSampleSize. The bitmap is then turned upright by EXIF orientation and filtered in place. An
 * OutOfMemoryError doubles the factor and retries, giving up once the factor passes 8. The bitmap
 * is recycled after writing, whether or not that succeeded.
 */
package com.teltario.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores the image with filter.
 */

public class FilterSaver {

    private static final String logTag = FilterSaver.class.getSimpleName() + "_log*";

    public static boolean saveFilteredImage(Context context,
                                            String inputPath, String outputPath, String filterName) {

        Log.i(logTag, String.format("filter: %s\nsrc: %s\ndes: %s", filterName, inputPath, outputPath));

        Bitmap inputBitmap = null;
        int orientation;

        int maxTextureSize = FilterManager.getMaxTextureSize();

        // See if we need to down sample
        // See BitmapFactory.Options
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // force s.t. getWidth/getHeight is not affected for un-scaled bitmaps
        options.inScaled = false;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(inputPath, options);
        options.inJustDecodeBounds = false;
        // Example: with a 4096 limit, a 6000x4000 photo fails at factor 1 (6000 > 4096) and passes
        // at 2 (3000 and 2000). If the bounds decode fails, both sizes are -1 and the loop does
        // not run.
        while (maxTextureSize < options.outWidth / options.inSampleSize
               || maxTextureSize < options.outHeight / options.inSampleSize) {
            options.inSampleSize *= 2;
            Log.d(logTag, "bitmap size is larger than GL_MAX_TEXTURE_SIZE, down sampling with "
                          + options.inSampleSize);
        }

        // rotate image after down sample
        orientation = ImageUtils.getExifOrientation(inputPath);
        // Each pass decodes afresh at the current factor. An OOM during decode, rotation, widening
        // or filtering lands in the catch. Starting from 1, attempts use factors 1, 2, 4 and 8.
        while (true) {
            try {
                inputBitmap = BitmapFactory.decodeFile(inputPath, options);
                if (inputBitmap == null) {
                    Log.w(logTag, "File not found: " + inputPath);
                    return false;
                }

                // Rotate the photo when orientation is not none
                Bitmap rotatedBitmap = ImageUtils.rotateBitmap(inputBitmap, orientation);
                if (rotatedBitmap != inputBitmap) {
                    inputBitmap.recycle();
                }
                inputBitmap = rotatedBitmap;
                // Widen the bitmap by one pixel when it is one pixel narrower than the screen.
                if (inputBitmap.getWidth() == context.getResources().getDisplayMetrics().widthPixels - 1) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputBitmap, inputBitmap.getWidth() + 1, inputBitmap.getHeight(), true);
                    if (scaledBitmap != inputBitmap) {
                        inputBitmap.recycle();
                    }
                    inputBitmap = scaledBitmap;
                }

                // Input and output are the same bitmap, so the filtered pixels replace the decoded
                // ones. A name with no filter, such as "None", saves the image unfiltered.
                FilterManager.applyFilterInPlace(context, inputBitmap, inputBitmap, filterName);
                break;
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
                Log.w(logTag, "OOM, try down sampling with factor: " + options.inSampleSize);
                if (inputBitmap != null && !inputBitmap.isRecycled()) {
                    inputBitmap.recycle();
                    inputBitmap = null;
                }
                // Give up after sample factor 8
                if (options.inSampleSize > 8) {
                    break;
                }
            }
        }

        if (inputBitmap == null) {
            // Out of memory even at the largest sample factor
            return false;
        } else {
            Log.d(logTag, "Generate bitmap " + inputBitmap.getWidth() + "x" + inputBitmap.getHeight());
        }

        FileOutputStream fileOutputStream = null;
        try {
            File outputFile = new File(outputPath);
            // A path with no parent makes getParentFile() return null; the resulting exception is
            // caught below and the method returns false.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            fileOutputStream = new FileOutputStream(outputFile);
            inputBitmap.compress(Bitmap.CompressFormat.JPEG, 96, fileOutputStream);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs before the return value reaches the caller, so the bitmap is freed on every
            // path that got this far.
            inputBitmap.recycle();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
