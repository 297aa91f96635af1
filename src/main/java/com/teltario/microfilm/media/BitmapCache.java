/*
 * Keeps one process-wide cache of bitmaps keyed by integer slot, guarded by locking on the cache
 * itself. createBitmap allocates a slot's bitmap on the first request and returns the stored one
 * after that, while getBitmap only reads. The recycle methods free bitmaps and drop their keys, so
 * a later createBitmap for that slot allocates again.
 */
package com.teltario.microfilm.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;

public class BitmapCache {

    /**
     * Shared by every caller; each method synchronizes on this object, so reads, creation and
     * recycling never interleave.
     */
    private static final SparseArray<Bitmap> cache = new SparseArray<>();

    public static Bitmap getBitmap(int index) {
        synchronized (cache) {
            if (cache.indexOfKey(index) > -1) {
                return cache.get(index);
            }

            return null;
        }
    }

    public static Bitmap createBitmap(int width, int height, int index) {
        synchronized (cache) {
            // A negative result means the slot is empty; an existing bitmap is returned unchanged
            // even if the requested size differs.
            if (cache.indexOfKey(index) < 0) {
                Bitmap.Config config = Bitmap.Config.ARGB_8888;

                try {
                    // Odd widths are padded to the next even number, so a request of 101 by 50
                    // yields a 102 by 50 bitmap.
                    if (ParityUtils.isOdd(width)) {
                        config = Bitmap.Config.ARGB_8888;
                        width++;
                    }

                    Bitmap bitmap = Bitmap.createBitmap(width, height, config);

                    // Slot 3 starts filled with white
                    if (index == 3) {
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(0xffffffff);
                    }

                    cache.put(index, bitmap);
                }
                catch(Exception e) {
                    Log.e("LoaderCache", "SomeThing error about Bitmap initial, " + e.getMessage());

                    return null;
                }
            }

            return cache.get(index);
        }
    }

    public static void recycleAll() {
        synchronized (cache) {
            // valueAt walks stored bitmaps by position, covering every slot whatever its key.
            for (int i = 0; i < cache.size(); ++i) {
                Bitmap bitmap = cache.valueAt(i);
                bitmap.recycle();
            }

            cache.clear();
        }
    }

    public static void recycleKeyFive() {
        synchronized (cache) {
            Bitmap bitmap = cache.get(5);
            bitmap.recycle();

            cache.remove(5);
        }
    }
}
