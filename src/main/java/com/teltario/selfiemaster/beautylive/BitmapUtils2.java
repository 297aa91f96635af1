/*
 * Wraps a bitmap in a BitmapDrawable built with the context's resources, so the drawable follows
 * that display density.
 */
package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils2 {
    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
