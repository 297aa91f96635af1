/*
 * An ImageView with a helper that starts a TransitionDrawable's cross-fade for a given time. A
 * null drawable is ignored. The method only starts the transition and does not set the drawable as
 * the view's image.
 */
package com.teltario.selfiemaster.component;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.util.AttributeSet;

public class TransitionImageView extends ImageView {
    private TransitionDrawable transitionDrawable;

    public TransitionImageView(Context context) {
        super(context);
    }

    public TransitionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void transitionTo(int durationMillis, TransitionDrawable drawable) {
        if (drawable == null) {
            return;
        }

        // A reference to the last drawable given is kept.
        this.transitionDrawable = drawable;
        this.transitionDrawable.startTransition(durationMillis);
    }
}
