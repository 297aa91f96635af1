/*
 * Wraps Bitmap creation and file decoding. The three creation helpers catch OutOfMemoryError, log
 * it, request garbage collection and return null, so callers must handle a null bitmap.
 */
package com.teltario.selfiemaster.beautylive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

public class BitmapUtils {

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            Log.e("SelfieMaster", "'createBitmap failed", e);
            System.gc();
            return null;
        }
    }

    public static Bitmap copyBitmap(Bitmap bitmap) {
        try {
            return Bitmap.createBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            Log.e("SelfieMaster", "'createBitmap failed", e);
            System.gc();
            return null;
        }
    }

    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        try {
            return Bitmap.createBitmap(source, x, y, width, height, m, filter);
        } catch (OutOfMemoryError e) {
            Log.e("SelfieMaster", "'createBitmap failed", e);
            // maybe out of memory here, let GC recycle some objects
            System.gc();
            return null;
        }
    }

    /**
     * inSampleSize shrinks each dimension by that factor; for example, 4 decodes a 4000x3000 file
     * at about 1000x750. The result is immutable, and unlike the helpers above, this method does
     * not catch OutOfMemoryError.
     */
    public static Bitmap decodeSampledBitmap(String pathName, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inMutable = false;

        return BitmapFactory.decodeFile(pathName, options);
    }

}
