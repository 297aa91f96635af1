/*
 * Scales the image to fill the view, like a center crop, but keeps the bottom edge when the image
 * is cropped vertically. The matrix is recomputed whenever the frame is set and after each image
 * setter. layoutReady stops the setters from computing before the first frame, while the size is
 * still unknown.
 */
package com.teltario.selfiemaster.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CenterCropBottomImageView extends ImageView
{
    private boolean layoutReady;

    public CenterCropBottomImageView(Context context)
    {
        this(context, null, 0);
    }

    public CenterCropBottomImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CenterCropBottomImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initScaleType();
    }

    private void initScaleType()
    {
        setScaleType(ImageView.ScaleType.MATRIX);
        layoutReady = false;
    }

    // Scales like CENTER_CROP, but keeps the bottom edge of the image when it is cropped vertically.
    private void applyCenterCrop(int viewWidth, int viewHeight)
    {
        if (!layoutReady)
        {
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return;
        }
        Matrix matrix = getImageMatrix();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float translateX = 0.0F;
        float scale;
        float translateY;
        // Compares aspect ratios without dividing. A 200x100 image in a 300x300 view is relatively
        // wider, so it scales by 3 and shifts left by 150 to center. A 100x200 image scales by 3
        // to fit the width and shifts up by 300, which crops only the top.
        if (drawableWidth * viewHeight > viewWidth * drawableHeight)
        {
            scale = (float) viewHeight / drawableHeight;
            translateX = (viewWidth - drawableWidth * scale) * 0.5F;
            translateY = 0.0F;
        }
        else
        {
            scale = (float) viewWidth / drawableWidth;
            translateY = viewHeight - drawableHeight * scale;
        }
        matrix.setScale(scale, scale);
        // Offsets are rounded to whole pixels.
        matrix.postTranslate(Math.round(translateX), Math.round(translateY));
        setImageMatrix(matrix);
    }

    protected boolean setFrame(int left, int top, int right, int bottom)
    {
        boolean frameChanged = super.setFrame(left, top, right, bottom);
        // Set before applying, so the computation runs with the new frame's size.
        layoutReady = true;
        applyCenterCrop(right - left, bottom - top);
        return frameChanged;
    }

    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        applyCenterCrop(getWidth(), getHeight());
    }

    public void setImageResource(int resId)
    {
        super.setImageResource(resId);
        applyCenterCrop(getWidth(), getHeight());
    }

    public void setImageURI(Uri uri)
    {
        super.setImageURI(uri);
        applyCenterCrop(getWidth(), getHeight());
    }
}
