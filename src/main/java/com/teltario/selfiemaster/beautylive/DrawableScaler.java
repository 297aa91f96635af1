package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableScaler {

    /**
     * Draws src into a new width x height bitmap and returns it as a drawable of the context's
     * resources. src keeps its own bounds.
     */
    public static Drawable scale(Context context, Drawable src, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = src.copyBounds();
        src.setBounds(0, 0, width, height);
        src.draw(canvas);
        src.setBounds(oldBounds);
        return BitmapUtils2.toDrawable(context, bitmap);
    }
}
