/*
 * Measures itself to exactly the size of the preview rectangle the layout helper computes for an
 * assigned aspect ratio, so a fade drawn as its background covers that area. When the helper or
 * the ratio is missing, it measures as a plain view from the parent's specs and logs which one is
 * absent.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.util2.AppLog;

/**
 * PreviewFadeAnimationView is a view doing preview fade animation.
 */
public class PreviewFadeAnimationView extends View {

    private CameraLayoutHelper layoutHelper = null;
    /**
     * Null until set; while null, onMeasure skips the helper entirely.
     */
    private RatioFeature.AspectRatio animationRatio = null;

    public PreviewFadeAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.layoutHelper == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            AppLog.logError("PreviewFadeAnimationView", "Layout helper needs to be set first.");
            return;
        }

        if (this.animationRatio == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            AppLog.logInfo("PreviewFadeAnimationView","Animation ratio is not set.");
            return;
        }

        // Width and height are truncated; e.g. a 1080 x 1440.6 rectangle measures 1080 x 1440.
        RectF previewRect = this.layoutHelper.computePreviewRect(this.animationRatio);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)previewRect.width(), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)previewRect.height(), MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Set animation ratio.
     *
     * @param previewRatio Aspect ratio of whole preview.
     */
    public void setAnimationRatio(RatioFeature.AspectRatio previewRatio) {
        // Only stores the ratio; the new size takes effect at the next measure, which the caller
        // must trigger with requestLayout.
        this.animationRatio = previewRatio;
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
