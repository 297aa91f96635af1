/*
 * Hosts a child view that plays an 800 ms cross-fade of a TransitionDrawable, sized and placed at
 * the preview rectangle for a chosen aspect ratio. startFade shows the layout, informs the
 * listener and schedules hideRunnable for when the transition ends. onAnimationEnd requests a
 * hide: it happens at once if the fade is done, or is deferred through pendingHide until
 * hideRunnable runs. Hiding restores the helper's current ratio on the child and requests a new
 * layout. setLayoutHelper must be called before any hide, since resetAnimation reads the ratio
 * from the helper.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

/**
 * PreviewFadeAnimationLayout is a layout containing preview fade animation layer.
 */
public class PreviewFadeAnimationLayout extends FrameLayout {

    // The animation listener callbacks
    public interface AnimationListener {
        void onAnimationStart();
        void onAnimationEnd();
    }

    private PreviewFadeAnimationView animationView;
    private CameraLayoutHelper layoutHelper = null;
    private AnimationListener animationListener;
    private RatioFeature.AspectRatio animationRatio = null;
    private TransitionDrawable transitionDrawable;
    /**
     * True from startFade until hideRunnable runs; while true, onAnimationEnd only sets
     * pendingHide.
     */
    private boolean animating = false;
    private boolean pendingHide = false;

    /**
     * Posted 800 ms after startFade to match the transition length; it performs any hide requested
     * during the fade.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            animating = false;
            if (pendingHide) {
                pendingHide = false;
                resetAnimation();
            }
        }
    };

    public PreviewFadeAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void resetAnimation() {
        setVisibility(View.INVISIBLE);
        notifyAnimationEnd();
        // Switches the child back to the helper's current ratio; setAnimationRatio forwards it
        // only if it is a different object.
        setAnimationRatio(layoutHelper.getRatio());
        // The child's size depends on the ratio, so it is measured again and onLayout repositions
        // it.
        animationView.requestLayout();
    }

    private void notifyAnimationStart() {
        if (animationListener != null) {
            animationListener.onAnimationStart();
        }
    }

    private void notifyAnimationEnd() {
        if (animationListener != null) {
            animationListener.onAnimationEnd();
        }
    }

    public void startFade(TransitionDrawable drawable) {
        this.animating = true;
        setVisibility(View.VISIBLE);
        notifyAnimationStart();
        this.transitionDrawable = drawable;
        this.animationView.setBackground(this.transitionDrawable);
        // The transition and the delayed hideRunnable share the same 800 ms, so a deferred hide
        // lands when the fade has run its length.
        this.transitionDrawable.startTransition(800);
        this.postDelayed(hideRunnable, 800);
    }

    public boolean isAnimating() {
        return this.animating;
    }

    public void onAnimationEnd() {
        // Requests made while the layout is not visible are ignored. E.g. a call 300 ms into a
        // fade sets pendingHide, and the hide happens at 800 ms.
        if (getVisibility() == View.VISIBLE) {
            if (!isAnimating()) {
                resetAnimation();
            } else {
                pendingHide = true;
            }
        }
    }

    /**
     * Called after a view and its children have been inflated from XML.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.animationView = (PreviewFadeAnimationView) findViewById(R.id.preview_fade_animation_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout places the children first; the animation view is then laid out again at the
        // preview rectangle, overriding that placement.
        super.onLayout(changed, l, t, r, b);

        if (this.layoutHelper == null) {
            AppLog.logError("PreviewFadeAnimationLayout", "Layout helper needs to be set first.");
            return;
        }

        if (this.animationRatio == null) {
            AppLog.logInfo("PreviewFadeAnimationLayout", "Animation ratio is not set.");
            return;
        }

        // Uses the animation's own ratio, which setAnimationRatio can make different from the
        // helper's.
        RectF previewRect = this.layoutHelper.computePreviewRect(this.animationRatio);
        this.animationView.layout((int) previewRect.left, (int) previewRect.top, (int) previewRect.right, (int) previewRect.bottom);
    }

    /**
     * Set animation listener.
     *
     * @param listener The animation listener that will be notified.
     */
    public void setAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    /**
     * Set animation ratio.
     *
     * @param previewRatio Aspect ratio of whole preview.
     */
    public void setAnimationRatio(RatioFeature.AspectRatio previewRatio) {
        // Reference comparison, so repeated calls with the same ratio object don't touch the
        // child.
        if (this.animationRatio != previewRatio) {
            this.animationRatio = previewRatio;
            this.animationView.setAnimationRatio(this.animationRatio);
        }
    }

    /**
     * Set layout helper for fetching specific rectangle.
     *
     * @param layoutHelper The layout helper.
     */
    public void setLayoutHelper(CameraLayoutHelper layoutHelper) {
        this.layoutHelper = layoutHelper;
    }
}
