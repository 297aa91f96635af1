/*
 * A RelativeLayout that passes rotateTo on to each direct child that implements Rotatable. Other
 * children are left as they are, and the layout itself does not turn. Nested Rotatable layouts
 * pass the angle further down.
 */
package com.teltario.selfiemaster.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RotatableRelativeLayout
        extends RelativeLayout
        implements Rotatable {
    public RotatableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void rotateTo(int degrees) {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = getChildAt(i);
            if (view instanceof Rotatable) {
                ((Rotatable) view).rotateTo(degrees);
            }
        }
    }

}
