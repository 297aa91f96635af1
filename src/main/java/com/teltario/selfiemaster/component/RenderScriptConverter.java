/*
 * Turns camera YUV frames into small RGBA bitmaps and blurs and rotates them with RenderScript.
 * The constructor sizes a YUV input buffer, a full-size RGBA buffer and a buffer downscaled by 2
 * to the power of the level argument. convertYuvToBitmap converts the frame, runs the downscale
 * filter and copies the small buffer into a new bitmap. blurBitmap blurs a copy of a bitmap and
 * passes it to transformBitmap for rotation and flipping.
 */
package com.teltario.selfiemaster.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.teltario.selfie.render.RenderScriptFilter;
import com.teltario.selfiemaster.beautylive.BitmapUtils;

public class RenderScriptConverter {
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private ScriptIntrinsicBlur blurScript;
    private RenderScriptFilter filter;

    /**
     * These defaults are always replaced by the constructor's arguments.
     */
    private int width = 640;
    private int height = 480;
    private int downsampleFactor = 2;
    private int sampleLevel = 1;

    private Allocation yuvInput;
    private Allocation rgbaFull;
    private Allocation rgbaSmall;

    public RenderScriptConverter(Context context, int w, int h, int delay) {
        renderScript = RenderScript.create(context);

        width = w;
        height = h;
        // For example, a level of 3 gives a factor of 8, so 640×480 becomes 80×60; a level of 6
        // gives 64, and integer division turns 480 into 7.
        downsampleFactor = (int) Math.pow(2, delay);
        sampleLevel = delay;
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript,
                Element.RGBA_8888(renderScript));
        
        filter = new RenderScriptFilter(renderScript);
        filter.setDownscaleLevel(sampleLevel);

        Type.Builder fullBuilder = new Type.Builder(renderScript,
                Element.RGBA_8888(renderScript));
        fullBuilder.setX(width);
        fullBuilder.setY(height);

        Type.Builder smallBuilder = new Type.Builder(renderScript,
                Element.RGBA_8888(renderScript));
        smallBuilder.setX(width / downsampleFactor);
        smallBuilder.setY(height / downsampleFactor);

        // Full-resolution luma plus two quarter-size chroma planes; for 640×480 that is 307200 +
        // 153600 = 460800 bytes.
        final int yuvSize = w * h + (h / 2) * (w / 2) * 2;
        yuvInput = Allocation.createSized(renderScript,
                Element.U8(renderScript), yuvSize);
        rgbaFull = Allocation.createTyped(renderScript, fullBuilder.create());
        rgbaSmall = Allocation.createTyped(renderScript, smallBuilder.create());

        yuvToRgbScript.setInput(yuvInput);
        // The filter reads the full-size RGBA buffer that the YUV conversion writes into.
        filter.setInput(rgbaFull);
    }

    public Bitmap blurBitmap(Bitmap src, float radius, int orientation,
                             boolean mirror) {
        if (src == null) {
            return null;
        }

        // The blur writes into this copy, so src itself is left unchanged.
        final Bitmap blurredBitmap = BitmapUtils.copyBitmap(src);

        Allocation srcAllocation = Allocation.createFromBitmap(renderScript, src);
        Allocation targetAllocation = Allocation.createFromBitmap(renderScript,
                blurredBitmap);

        // A new blur script is created on each call, with four unsigned bytes per pixel to match
        // ARGB_8888.
        blurScript = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));
        blurScript.setRadius(radius);
        blurScript.setInput(srcAllocation);
        blurScript.forEach(targetAllocation);
        targetAllocation.copyTo(blurredBitmap);

        return transformBitmap(blurredBitmap, orientation, mirror);

    }

    /**
     * The src bitmap is recycled, so callers must not use it after this returns.
     */
    public Bitmap transformBitmap(final Bitmap src, int orientation,
                                  boolean mirror) {
        Matrix m = new Matrix();
        m.postRotate(orientation);
        if (mirror) {
            // A y-scale of -1 flips the image vertically after the rotation.
            m.postScale(1, -1); // mirrored
        }
        Bitmap bitmap = BitmapUtils.cropBitmap(src, 0, 0,
                src.getWidth(), src.getHeight(), m, true);
        src.recycle();
        
        return bitmap;
    }

    public Bitmap convertYuvToBitmap(byte[] yuvData) {
        // yuvData must match the yuvSize the constructor allocated.
        yuvInput.copyFrom(yuvData);
        yuvToRgbScript.forEach(rgbaFull);
        filter.process(rgbaSmall, rgbaSmall);
        final Bitmap bitmap = BitmapUtils.createBitmap(width / downsampleFactor,
                height / downsampleFactor,
                Bitmap.Config.ARGB_8888
        );
        // The bitmap has the downscaled size, for example 80×60 for 640×480 at level 3, to match
        // the small buffer.
        rgbaSmall.copyTo(bitmap);

        return bitmap;
    }

}
