/*
 * Shows a TransitionDrawable in a TransitionImageView with a timed transition and hides it again.
 * The visible flag makes repeated showImage calls no-ops until hideImage runs.
 */
package com.teltario.selfiemaster.ui;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.Animation;

import com.teltario.selfiemaster.component.TransitionImageView;

public class ImageFadeController {
    private TransitionImageView imageView;
    private boolean visible;
    private Activity activity = null;


    public ImageFadeController(Activity activity, TransitionImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    public void showImage(TransitionDrawable image, int fadeDuration) {
        if (visible) {
            return;
        }
        visible = true;
        imageView.setImageDrawable(image);
        // The view is made visible before the transition starts; fadeDuration goes unchanged to
        // transitionTo.
        if(imageView.getVisibility() != View.VISIBLE){
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.transitionTo(fadeDuration, image);
    }

    public boolean isShowing() {
        return visible;
    }

    public void hideImage() {
        // Does nothing when no image is shown.
        if (visible) {
            imageView.setVisibility(View.GONE);
            visible = false;
        }
    }

    private final Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // runOnUiThread makes the visibility change run on the UI thread, at once if already
            // there and otherwise posted.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
}
