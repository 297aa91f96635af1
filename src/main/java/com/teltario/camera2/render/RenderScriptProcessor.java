/*
 * Converts camera YUV frames into downscaled RGBA bitmaps with RenderScript, and offers blur and
 * rotate-and-mirror helpers for bitmaps. The constructor borrows a shared RenderScript context
 * from RenderScriptController, builds the YUV-to-RGB intrinsic and a filter script, and allocates
 * three buffers sized from the frame info and the downscale level. processYuv fills the YUV
 * allocation and converts it into the full-size RGBA allocation. It then runs the filter on the
 * downscaled allocation and copies the result into a new bitmap. release destroys the scripts and
 * allocations, returns the context to the controller and leaves every field null.
 */
package com.teltario.camera2.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.selfie.render.BaseScript;
import com.teltario.selfie.render.RenderScriptFilter;

public class RenderScriptProcessor {
    private BaseScript resource;
    private int width = 640;
    private int height = 480;
    /**
     * Holds 2 raised to downscaleLevel. The defaults here are overwritten by the constructor.
     */
    private int downscaleFactor = 2;
    private int downscaleLevel = 1;

    private Context context;
    private RenderScript renderScript = null;
    private ScriptIntrinsicBlur blurScript = null;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript = null;
    private RenderScriptFilter filterScript = null;

    private Allocation yuvAllocation;
    private Allocation rgbaAllocation;
    private Allocation downscaledAllocation;

    public RenderScriptProcessor(Context context, FrameInfo frameInfo, int downscaleLevel){
        this.context = context;
        renderScript = RenderScriptController.getInstance().acquire(this.context);

        this.width = frameInfo.getWidth();
        this.height = frameInfo.getHeight();
        // Each level halves both sides: level 1 gives a factor of 2 and level 2 gives 4. A 640x480
        // frame therefore downscales to 320x240 or 160x120.
        this.downscaleFactor = (int) Math.pow(2,downscaleLevel);
        this.downscaleLevel = downscaleLevel;

        this.yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.RGBA_8888(renderScript));
        this.filterScript = new RenderScriptFilter(renderScript);
        this.filterScript.setDownscaleLevel(downscaleLevel);

        int yuvFormat;
        // A YUV_420_888 frame is typed as NV21 for the allocation. Any other format is passed
        // through unchanged.
        if(frameInfo.getFormat() == ImageFormat.YUV_420_888 ) {
            yuvFormat = ImageFormat.NV21;
        }else{
            yuvFormat = frameInfo.getFormat();
        }

        // The input is sized from row stride and row count, not width and height, so the
        // allocation matches the incoming buffer's row layout, including any bytes past the
        // visible width.
        Type inputTypeBuilder = new Type.Builder(renderScript, Element.YUV(renderScript))
                .setX(frameInfo.getRowStride())
                .setY(frameInfo.getRowCount())
                .setYuvFormat(yuvFormat)
                .create();
        yuvAllocation = Allocation.createTyped(renderScript, inputTypeBuilder);

        Type typeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                .setX(width)
                .setY(height)
                .create();
        rgbaAllocation = Allocation.createTyped(renderScript, typeBuilder);

        Type downscaleTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                .setX(this.width/this.downscaleFactor)
                .setY(this.height/this.downscaleFactor)
                .create();
        downscaledAllocation = Allocation.createTyped(renderScript, downscaleTypeBuilder);

        // Inputs are bound once here, so processYuv only has to copy new bytes into yuvAllocation
        // before running the scripts.
        yuvToRgbScript.setInput(yuvAllocation);
        filterScript.setInput(rgbaAllocation);

        // Only the allocations are kept. The Type objects were needed just to create them.
        inputTypeBuilder.destroy();
        typeBuilder.destroy();
        downscaleTypeBuilder.destroy();
    }

    public Bitmap blur(Bitmap inputBitmap, float radius, int inputDegrees, boolean isHorMirror){

        long preTimeCost = System.currentTimeMillis();

        if(inputBitmap == null)
            return  null;

        if(renderScript == null)
            return null;

        // The copy is the blur destination, so the caller's bitmap is only read and is neither
        // modified nor recycled by this method.
        Bitmap blurBitmap = BitmapCreator.copyBitmap(inputBitmap);
        if(blurBitmap == null)
            return null;

        Allocation input = Allocation.createFromBitmap(renderScript, inputBitmap);
        Allocation output = Allocation.createFromBitmap(renderScript, blurBitmap);

        // A new blur intrinsic is created on every call and stored in the field, so release
        // destroys the most recent one.
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // The blur intrinsic accepts only radii above 0 and up to 25; other values throw.
        blurScript.setRadius(radius);

        blurScript.setInput(input);
        blurScript.forEach(output);
        output.copyTo(blurBitmap);


        input.destroy();
        output.destroy();

        long afterTimeCost = System.currentTimeMillis();


        // The blurred copy is passed to rotateAndFlip, which recycles it whenever it returns a
        // different bitmap, including null.
        return rotateAndFlip(blurBitmap, inputDegrees, isHorMirror);
    }

    /**
     * Rotation applies before the horizontal mirror, since both are post-concatenated. The input
     * bitmap is recycled unless it is returned, so callers must not touch it afterwards. Returns null if the new
     * bitmap cannot be allocated.
     */
    public Bitmap rotateAndFlip(Bitmap input, int inputDegrees, boolean isHorMirror){
        long preTimeCost = System.currentTimeMillis();
        Matrix matrix = new Matrix();

        // createBitmap with a matrix translates the mapped bounds back to the origin, so negative
        // coordinates from a rotation or the mirror do not push the image out of the result.
        if (inputDegrees != 0) {
            matrix.postRotate(inputDegrees);
        }
        if (isHorMirror == true) {
            matrix.postScale(-1, 1);
        }

        Bitmap rotateAndFlipBitmap = BitmapCreator.createTransformedBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
        // When allocation fails the result is null, which differs from input, so input is recycled
        // even on a null return. The platform can return input itself for an identity matrix over
        // the full area, and in that case input is kept.
        if (rotateAndFlipBitmap != input)
            input.recycle();
        long afterTimeCost = System.currentTimeMillis();

        return rotateAndFlipBitmap;
    }

    public Bitmap processYuv(byte[] yuvData){

        long beginTime = System.currentTimeMillis();

        // The bytes go into the allocation sized from row stride and row count, so yuvData must
        // use that stride layout.
        yuvAllocation.copyFrom(yuvData);

        // The conversion writes into the full-size RGBA allocation that was bound as the filter's
        // input in the constructor. The next call passes downscaledAllocation as both of its
        // arguments.
        yuvToRgbScript.forEach(rgbaAllocation);

        filterScript.process(downscaledAllocation, downscaledAllocation);

        // A new bitmap is allocated for every frame at the downscaled size. A 640x480 frame with
        // factor 2 gives 320x240 ARGB_8888, which is 307,200 bytes.
        Bitmap previewBitmap = BitmapCreator.createBitmap(this.width/this.downscaleFactor, this.height/this.downscaleFactor, Bitmap.Config.ARGB_8888);
        if(previewBitmap == null)
            return null;

        downscaledAllocation.copyTo(previewBitmap);

        long endTime = System.currentTimeMillis();

        return previewBitmap;
    }


    /**
     * Each member is null-checked and then set to null, so a second call destroys nothing again
     * and only repeats the gc request.
     */
    public void release(){
        if(yuvToRgbScript!= null)
            yuvToRgbScript.destroy();
        yuvToRgbScript = null;

        if(blurScript!= null)
            blurScript.destroy();
        blurScript =  null;

        if(filterScript!= null)
            filterScript.destroy();
        filterScript =  null;

        if(resource != null)
            resource.destroy();
        resource = null;

        if(yuvAllocation!= null)
            yuvAllocation.destroy();
        yuvAllocation = null;

        if(rgbaAllocation!= null)
            rgbaAllocation.destroy();
        rgbaAllocation = null;

        if(downscaledAllocation!= null)
            downscaledAllocation.destroy();
        downscaledAllocation = null;

        // The shared RenderScript is not destroyed here. Only the controller's count for this
        // Context is lowered, and the context reference is then dropped.
        if(renderScript!= null)
            RenderScriptController.getInstance().release(context);
        renderScript = null;
        context = null;

        System.gc();
    }

}
