/*
 * Shrinks this TextView's font so its text fits in 90% of the padded draw width. Each draw
 * measures the text again at the size captured at construction, then either scales the size down
 * by the width ratio or restores the original size.
 */
package com.teltario.photopicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView{
    
    private TextPaint textPaint = new TextPaint();
    private Rect textBounds = new Rect();
    /**
     * Pixel text size read once in the constructor. Every fit starts from this value, not from the
     * current, possibly shrunk size.
     */
    private float originalTextSize;
    
    public AutoFitTextView(Context context) {
        this(context,null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        originalTextSize = getTextSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        // auto shrink text size if necessary
        shrinkTextToWidth(canvas.getWidth() - getPaddingLeft() - getPaddingRight());

        super.onDraw(canvas);
    }
    
    private void shrinkTextToWidth(int viewWidth){
        
        // A zero width, for example before layout, leaves the size untouched instead of fitting to
        // a zero target.
        if(viewWidth == 0){
            return;
        }
        
        // The target uses integer math: a 305 px padded width gives 305*9/10 = 274 px.
        int width = viewWidth * 9 / 10;
        String textToDraw = getText().toString();
        textPaint.setTextSize(originalTextSize);
        
        textPaint.getTextBounds(textToDraw, 0, textToDraw.length(), textBounds);
        if(textBounds.width() > width){
            // For example, a target of 274 and text 400 px wide at 40 px gives a ratio of 0.685
            // and a new size of 27.4 px. This assumes text width scales linearly with size.
            float decreaseRatio = (float)width / textBounds.width();
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * decreaseRatio);
        } else if(getTextSize() != originalTextSize){
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }
    }
}
