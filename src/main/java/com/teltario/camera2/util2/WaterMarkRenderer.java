/*
 * Stamps a watermark built by WaterMarkFactory onto a JPEG buffer through JniBitmapHolder. Each
 * public draw method creates the bitmap for its type and passes it to drawWithRotation, then
 * recycles it. drawWithRotation rotates the bitmap to match the orientation and picks a corner
 * from orientation and flashOn before handing everything to drawOnImage. The class is a lazily
 * created singleton that keeps the Context used to build watermarks.
 */
package com.teltario.camera2.util2;

import android.content.Context;
import android.graphics.Bitmap;

import com.teltario.camera.util.JniBitmapHolder;

public class WaterMarkRenderer {

    private Context context;
    private static WaterMarkRenderer instance;
    private JniBitmapHolder holder;

    private WaterMarkRenderer(Context context) {
        this.context = context;
        JniBitmapHolder.initialize(this.context);
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static WaterMarkRenderer getInstance() {
        return WaterMarkRenderer.instance;
    }

    /**
     * Only the first caller's Context is kept, and JniBitmapHolder.initialize runs only when the
     * instance is created.
     */
    public static WaterMarkRenderer getInstance(Context context) {
        if (instance == null) {
            instance = new WaterMarkRenderer(context);
        }
        return instance;
    }

    /**
     * recycleBitmap here does nothing when drawWithRotation has already recycled the watermark,
     * since it checks isRecycled first.
     */
    public void drawDate(byte[] jpeg, int width, int height, int orientation, int flashOn) {
        Bitmap waterMark = createDateBitmap(context, width, height);
        drawWithRotation(waterMark, jpeg, width, height, orientation, flashOn);
        recycleBitmap(waterMark);
    }

    public void drawZenfone4(byte[] jpeg, int width, int height, int orientation, int flashOn) {
        Bitmap waterMark = createZenfone4Bitmap(context, width, height);
        drawWithRotation(waterMark, jpeg, width, height, orientation, flashOn);
        recycleBitmap(waterMark);
    }

    public void drawZenfone5AiCamera(byte[] jpeg, int width, int height, int orientation, int flashOn) {
        Bitmap waterMark = createZenfone5AiBitmap(context, width, height);
        drawWithRotation(waterMark, jpeg, width, height, orientation, flashOn);
        recycleBitmap(waterMark);
    }

    public void drawZenfone5Common(byte[] jpeg, int width, int height, int orientation, int flashOn) {
        Bitmap waterMark = createZenfone5Bitmap(context, width, height);
        drawWithRotation(waterMark, jpeg, width, height, orientation, flashOn);
        recycleBitmap(waterMark);
    }

    /*
        Helpers
     */

    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * A null watermark, as returned when the factory fails, skips drawing entirely. Orientations
     * other than 0, 90, 180 and 270, and flashOn values other than 0 and 1, leave the position at
     * 0,0.
     */
    private void drawWithRotation(Bitmap waterMark, byte[] jpeg, int width, int height , int orientation, int flashOn){
        if (waterMark == null) {
            return;
        }

        // A new holder replaces the previous one on each call and is freed once drawing is done.
        this.holder = new JniBitmapHolder(waterMark);

        int dummyX = 0 ;
        int dummyY = 0 ;
        // Example: width 4000, height 3000, a 600x200 watermark and orientation 0 place it at
        // 3400,2800 when flashOn is 1 and at 0,2800 when flashOn is 0.
        switch (orientation) {
            case 0:
                if (flashOn == 0) {
                    dummyY = height - waterMark.getHeight();
                } else if (flashOn == 1) {
                    dummyX = width - waterMark.getWidth();
                    dummyY = height - waterMark.getHeight();
                }
                break;
            case 90:
                // In the rotated cases, the corner offsets use the watermark's width and height as
                // read after the holder's rotate call.
                this.holder.rotate90(waterMark);
                if (flashOn == 0) {
                    dummyX = width - waterMark.getWidth();
                    dummyY = height - waterMark.getHeight();
                } else if (flashOn == 1) {
                    dummyX = width - waterMark.getWidth();
                    dummyY = 0;
                }
                break;
            case 180:
                this.holder.rotate180(waterMark);
                if (flashOn == 0) {
                    dummyX = width - waterMark.getWidth();
                    dummyY = 0;
                } else if (flashOn == 1) {
                    dummyX = 0;
                    dummyY = 0;
                }
                break;
            case 270:
                this.holder.rotate270(waterMark);
                if (flashOn == 0) {
                    dummyX = 0;
                    dummyY = 0;
                } else if (flashOn == 1) {
                    dummyX = 0;
                    dummyY = height - waterMark.getHeight();
                }
                break;
        }
        this.holder.drawOnImage(waterMark, jpeg, dummyX, dummyY, width, height);

        if (this.holder != null) {
            this.holder.freeBitmap();
        }
        recycleBitmap(waterMark);
    }

    private static Bitmap createDateBitmap(Context c, int w, int h) {
        return WaterMarkFactory.createWatermark(c, w, h, WaterMarkFactory.WaterMarkType.DATETIME);
    }

    private static Bitmap createZenfone4Bitmap(Context c, int w, int h) {
        return WaterMarkFactory.createWatermark(c, w, h, WaterMarkFactory.WaterMarkType.ZENFONE4);
    }

    private static Bitmap createZenfone5AiBitmap(Context c, int w, int h) {
        return WaterMarkFactory.createWatermark(c, w, h, WaterMarkFactory.WaterMarkType.ZENFONE5_AI_CAMERA);
    }

    private static Bitmap createZenfone5Bitmap(Context c, int w, int h) {
        return WaterMarkFactory.createWatermark(c, w, h, WaterMarkFactory.WaterMarkType.ZENFONE5_COMMON);
    }

}
