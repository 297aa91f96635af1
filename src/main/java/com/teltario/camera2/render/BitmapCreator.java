/*
 * Wraps three Bitmap.createBitmap variants so that an OutOfMemoryError is logged, followed by a
 * garbage-collection request, and turned into a null return. Callers must check for null rather
 * than catch the error.
 */
package com.teltario.camera2.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class BitmapCreator {

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);

        }catch (OutOfMemoryError e){
            Log.e("BitmapCreater","'createBitmap failed",e);
            // This is only a hint to the runtime. The call still returns null even if memory is
            // freed afterwards.
            System.gc();
            return null;
        }
    }

    public static Bitmap copyBitmap(Bitmap src) {
        try {
            return Bitmap.createBitmap(src);

        }catch (OutOfMemoryError e){
            Log.e("BitmapCreater","'createBitmap failed",e);
            System.gc();
            return null;
        }
    }

    public static Bitmap createTransformedBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        try {
            return Bitmap.createBitmap(source, x,y,width, height,m,filter);
        }catch (OutOfMemoryError e){
            Log.e("BitmapCreater","'createBitmap failed",e);
            System.gc();
            return null;
        }
    }

}
