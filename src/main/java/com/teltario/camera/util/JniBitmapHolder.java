/*
 * Copies a bitmap's ARGB pixels into a row-major int array, turns that array clockwise in quarter
 * turns, and alpha-blends it into an NV21 camera frame. The pixels, width and height fields are
 * shared by all three steps: rotation replaces the array and swaps the dimensions, and blending
 * reads them as they are at that moment. After freeBitmap clears the pixels, drawOnImage returns
 * without touching the frame.
 */
package com.teltario.camera.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds a watermark bitmap's pixels, rotates them, and blends them into an NV21 frame.
 */
public class JniBitmapHolder {
    private int[] pixels;
    private int width;
    private int height;

    public static void initialize(Context context) {
    }

    public JniBitmapHolder(Bitmap bitmap) {
        store(bitmap);
    }

    private void store(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // One int per pixel, so a pixel's index is row * width + col; getPixels below is given
        // width as its stride so the layout matches.
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Turns the held pixels clockwise by degrees, a quarter turn at a time. */
    private void rotate(int degrees) {
        // Integer division gives the turn count: 90 gives one, 180 two, 270 three, and anything
        // under 90 gives none.
        for (int turn = 0; turn < degrees / 90; turn++) {
            int[] rotated = new int[pixels.length];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // The new image is height wide, so old (row, col) lands at new row col, column
                    // height-1-row; for a 3x2 image, old (0,0) goes to index 1, the top-right of
                    // the 2-wide result.
                    rotated[col * height + (height - 1 - row)] = pixels[row * width + col];
                }
            }
            pixels = rotated;
            // Width and height are swapped after every turn because the next turn must index the
            // array by its new shape.
            int w = width;
            width = height;
            height = w;
        }
    }

    public void rotate90(Bitmap bitmap) {
        rotate(90);
    }

    public void rotate180(Bitmap bitmap) {
        rotate(180);
    }

    public void rotate270(Bitmap bitmap) {
        rotate(270);
    }

    /**
     * Alpha-blends the held ARGB pixels into the NV21 frame (imageWidth x imageHeight, Y then
     * interleaved VU) with the top-left corner at x, y, using BT.601. Pixels outside the frame are
     * skipped.
     */
    public void drawOnImage(Bitmap bitmap, byte[] nv21, int x, int y, int imageWidth, int imageHeight) {
        if (pixels == null || nv21 == null) {
            return;
        }
        // The chroma plane starts right after the Y plane of imageWidth * imageHeight bytes.
        int chromaBase = imageWidth * imageHeight;
        for (int row = 0; row < height; row++) {
            int iy = y + row;
            if (iy < 0 || iy >= imageHeight) continue;
            for (int col = 0; col < width; col++) {
                int ix = x + col;
                if (ix < 0 || ix >= imageWidth) continue;
                int argb = pixels[row * width + col];
                // The unsigned shift gives an alpha of 0 to 255; fully transparent pixels leave
                // the frame untouched.
                int alpha = argb >>> 24;
                if (alpha == 0) continue;
                int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
                // Studio-range luma: white (255,255,255) gives (56228 >> 8) + 16 = 235.
                int yv = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int yi = iy * imageWidth + ix;
                nv21[yi] = (byte) blend(nv21[yi] & 0xff, yv, alpha);
                // One VU pair serves a 2x2 block of luma, and it is written only from the block's
                // even-row, even-column pixel, so that pixel alone sets the block's colour.
                if ((iy & 1) == 0 && (ix & 1) == 0) {
                    // Each chroma row is imageWidth bytes of V,U pairs; for ix = 4, iy = 2 the
                    // pair starts at chromaBase + imageWidth + 4.
                    int vi = chromaBase + (iy / 2) * imageWidth + (ix & ~1);
                    if (vi + 1 < nv21.length) {
                        int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                        int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                        // NV21 stores V before U within each pair.
                        nv21[vi] = (byte) blend(nv21[vi] & 0xff, v, alpha);
                        nv21[vi + 1] = (byte) blend(nv21[vi + 1] & 0xff, u, alpha);
                    }
                }
            }
        }
    }

    private static int blend(int dst, int src, int alpha) {
        // Weighted average by alpha: src 235 over dst 16 at alpha 128 gives (30080 + 2032) / 255 =
        // 125.
        int v = (src * alpha + dst * (255 - alpha)) / 255;
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    public void freeBitmap() {
        pixels = null;
        width = 0;
        height = 0;
    }
}
