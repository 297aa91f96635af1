/*
 * Option button that draws its bitmap cropped into a circle, with optional outer and inner ring
 * borders, rotated to follow the inherited rotation animation. Border widths and colors are read
 * once from styled attributes, and rings with zero width get no paint and are not drawn.
 * setImageBitmap builds a BitmapShader scaled to the measured size. Until a shader is ready, or
 * after a null bitmap, the view draws normally with the placeholder drawable kept from
 * construction. onMeasure forces a square, which the circle maths relies on.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import com.teltario.camera2.util2.BitmapUtils;
import com.teltario.selfiemaster.AttrIds;

public class GalleryCircleImageView extends OptionButton {

    private int viewWidth;
    private int viewHeight;
    private int radius;
    private boolean shaderReady = false;
    private Paint fillPaint;
    private Paint outerBorderPaint;
    private Paint innerBorderPaint;
    private Drawable placeholderDrawable = null;
    private Matrix shaderMatrix;

    private final int outerBorderWidth;
    private final int outerBorderColor;
    private final int innerBorderWidth;
    private final int innerBorderColor;

    public GalleryCircleImageView(Context context, AttributeSet attrs){
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.BeautyStyleable.GalleryCircleImageView);
        // Styleable attribute indices
        outerBorderWidth = ta.getDimensionPixelSize(3, 0);
        outerBorderColor = ta.getColor(0,
                Color.BLACK);
        innerBorderWidth = ta.getDimensionPixelSize(2,
                0);
        innerBorderColor = ta.getColor(1,
                Color.BLACK);
        ta.recycle();

        initPaints();
    }
    private void initPaints() {

        shaderMatrix = new Matrix();
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        if (outerBorderWidth > 0) {
            outerBorderPaint = new Paint();
            outerBorderPaint.setAntiAlias(true);
            outerBorderPaint.setStyle(Paint.Style.STROKE);
            outerBorderPaint.setColor(outerBorderColor);
            outerBorderPaint.setStrokeWidth(outerBorderWidth);
        }
        if (innerBorderWidth > 0) {
            innerBorderPaint = new Paint();
            innerBorderPaint.setAntiAlias(true);
            innerBorderPaint.setStyle(Paint.Style.STROKE);
            innerBorderPaint.setColor(innerBorderColor);
            innerBorderPaint.setStrokeWidth(innerBorderWidth);
        }

        // The drawable present at construction becomes the placeholder restored when a null bitmap
        // is set.
        placeholderDrawable = getDrawable();
    }

    private void updateShader() {
        // Cleared first so that any early return leaves onDraw using super.onDraw instead of an
        // old shader.
        shaderReady = false;
        Drawable imageDrawable = getDrawable();
        if (imageDrawable == null)
            return;

        Bitmap bitmap = BitmapUtils.drawableToBitmap(imageDrawable);
        if (bitmap == null)
            return;

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();

        int min = Math.min(bitmapWidth, bitmapHeight);
        // The shorter bitmap side is scaled to the view width so the image covers the circle; a
        // 400x300 bitmap in a 100 px view gets scale 1/3 and becomes 133x100, anchored at the
        // top-left and clamped beyond its edges.
        float scale = (float) viewWidth / (float) min;
        shaderMatrix.setScale(scale, scale);
        shader.setLocalMatrix(shaderMatrix);
        fillPaint.setShader(shader);
        shaderReady = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (currentAngle != targetAngle) {
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            if(currentTime < animEndTime) {
                int deltaTime = (int)(currentTime - animStartTime);
                int deltaAngle;
                if(reverseDirection){//CCW
                    deltaAngle = deltaTime;
                }
                else{//CW
                    deltaAngle = -deltaTime;
                }

                // Converts elapsed milliseconds to degrees at 270 per second; the sign chosen
                // above sets the direction.
                deltaAngle = (deltaAngle * 270) / 1000;

                // Wraps negative sums back to positive degrees: starting at 10, clockwise, after
                // 200 ms the delta is -54 and the sum -44; Java's remainder keeps the sign, so -44
                // % 360 + 360 gives 316.
                currentAngle = (startAngle + deltaAngle) >= 0 ? (startAngle + deltaAngle) % 360
                        : ((startAngle + deltaAngle) % 360 + 360);
                // Requests another frame so the animation keeps running until animEndTime, when
                // the angle snaps to the target.
                invalidate();
            }
            else{
                currentAngle = targetAngle;
            }
        }
        if(outerBorderPaint != null && isEnabled()){
            outerBorderPaint.setAlpha(255);
        }
        else if(outerBorderPaint != null){
            outerBorderPaint.setAlpha(48);// 20%
        }
        if (!shaderReady) {
            super.onDraw(canvas);
            return;
        }

        canvas.save();

        canvas.rotate(-currentAngle, viewWidth >> 1, viewHeight >> 1);

        // Rings are stroked on their centre line; radius 50, outer 4 and inner 2 give r 44, an
        // outer stroke at 48 covering 46..50, an inner stroke at 45 covering 44..46 and a fill
        // circle of 44. The inner ring is drawn only when an outer ring exists.
        int r = radius - outerBorderWidth - innerBorderWidth;
        if (outerBorderWidth > 0) {
            canvas.drawCircle(radius, radius, radius - outerBorderWidth / 2f, outerBorderPaint);
            if (innerBorderWidth > 0) {
                canvas.drawCircle(radius, radius, r + innerBorderWidth / 2f, innerBorderPaint);
            }
        }
        canvas.drawCircle(radius, radius, r, fillPaint);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the spec sizes are used, whatever their modes; an offer of 120x100 gives a 100 px
        // square with radius 50.
        int dimension = Math.min(width, height);

        viewWidth = dimension;
        viewHeight = dimension;
        radius = viewWidth >> 1;

        setMeasuredDimension(dimension,
                dimension);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap restores the placeholder and leaves shaderReady false, so onDraw uses the
        // default drawing.
        if (bm == null) {
            setImageDrawable(placeholderDrawable);
            shaderReady = false;
        } else {
            super.setImageBitmap(bm);
            updateShader();
        }
    }

}
