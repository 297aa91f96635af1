/*
 * Button whose setBackground keeps its earlier padding, since setting a background drawable can
 * replace the view's padding with the drawable's own.
 */
package com.teltario.selfiemaster.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ClingButton extends Button {
    public ClingButton(Context context) {
        super(context);
    }

    public ClingButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ClingButton(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    public void setBackground(Drawable drawable) {
        // Padding is captured before the swap and applied again after it.
        Rect padding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        super.setBackground(drawable);
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }
}
