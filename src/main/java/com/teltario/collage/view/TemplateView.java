/*
 * Draws a square template thumbnail and installs it as a state-dependent background. setPolygons
 * renders two itemSize bitmaps: one with a filled circle in backgroundColor under white slot
 * outlines, the other with the outlines in frameColor alone, or the free-mode icon on both when no
 * polygons are given. onMeasure always reports itemSize by itemSize, so the view keeps that size
 * whatever its parent asks.
 */
package com.teltario.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;

import java.util.ArrayList;

public class TemplateView extends ImageView {
    private int backgroundColor;
    private int frameColor;
    private int itemSize;
    private int frameSize;
    private float frameWidth;

    public TemplateView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored.
        super.setMeasuredDimension(itemSize, itemSize);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundColor = this.getContext().getResources().getColor(R.color.clg_template_item_background);
        frameColor      = this.getContext().getResources().getColor(R.color.clg_template_item_frame_color);
        itemSize        = (int)context.getResources().getDimension(R.dimen.clg_template_item_size);
        frameSize       = (int)context.getResources().getDimension(R.dimen.clg_template_item_frame_size);
        frameWidth      =      context.getResources().getDimension(R.dimen.clg_template_item_frame_width);
    }

    public void setPolygons(ArrayList<float[]> polygons) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(frameWidth);

        Bitmap iconImage = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(iconImage);
        iconCanvas.drawColor(Color.TRANSPARENT);

        Bitmap iconPressed = Bitmap.createBitmap(itemSize, itemSize, Bitmap.Config.ARGB_8888);
        Canvas iconPressedCanvas = new Canvas(iconPressed);
        iconPressedCanvas.drawColor(Color.TRANSPARENT);

        Path path = new Path();

        // Centers the frameSize square inside the itemSize square; with itemSize 60 and frameSize
        // 40 the offset is 10.
        final int offset = (itemSize - frameSize)/2;

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // The circle goes only on iconImage; iconPressed keeps a transparent background.
        iconCanvas.drawCircle(iconImage.getWidth() / 2, iconImage.getHeight() / 2, itemSize / 2, paint);

        if (polygons == null) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.asus_selfiemaster_collage_ic_free_mode);
            // Same inset as offset, derived from the canvas width.
            float l = (iconCanvas.getWidth() - frameSize) / 2;
            float r = l + frameSize;
            RectF rect = new RectF(l, l, r, r);
            iconCanvas.drawBitmap(image, null, rect, null);
            iconPressedCanvas.drawBitmap(image, null, rect, null);

        } else {
            paint.setStyle(Paint.Style.STROKE);

            for (float[] polygon : polygons) {
                int k = polygon.length;
                path.reset();
                // Coordinates are fractions of the frame: each is multiplied by frameSize and
                // shifted by offset, so with frameSize 40 and offset 10 the point (0.5, 0.25) maps
                // to (30, 20).
                path.moveTo(polygon[0] * frameSize + offset, polygon[1] * frameSize + offset);
                for (int index = 2; index < k; index += 2) {
                    float x = polygon[index + 0] * frameSize + offset;
                    float y = polygon[index + 1] * frameSize + offset;
                    path.lineTo(x, y);
                }
                // Closing joins the last vertex back to the first, so the array need not repeat
                // its start point.
                path.close();

                paint.setColor(Color.WHITE);
                iconCanvas.drawPath(path, paint);

                // Each outline is drawn twice with the same path, white on iconImage and in
                // frameColor on iconPressed.
                paint.setColor(this.frameColor);
                iconPressedCanvas.drawPath(path, paint);
            }
        }

        // A StateListDrawable shows the first entry whose states all match, so the empty set must
        // come last as the catch-all; focused, pressed and selected all show iconImage, and every
        // other state shows iconPressed.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
                new int[] {android.R.attr.state_focused, -android.R.attr.state_pressed},
                new BitmapDrawable(getResources(), iconImage)
        );
        drawable.addState(
                new int[] {android.R.attr.state_pressed},
                new BitmapDrawable(getResources(), iconImage)
        );
        drawable.addState(
                new int[] {android.R.attr.state_selected},
                new BitmapDrawable(getResources(), iconImage)
        );
        drawable.addState(
                new int[] {},
                new BitmapDrawable(getResources(), iconPressed)
        );
        this.setBackground(drawable);
    }
}
