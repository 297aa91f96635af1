/*
 * Sizes a frame layout to exactly the adjusted preview width and a height reaching down to the
 * bottom bar's top edge, both taken from a CameraLayoutHelper on each measure pass. Without a
 * helper it falls back to the parent's specs and logs an error, so setLayoutHelper must come
 * before the first layout pass.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teltario.camera2.util2.AppLog;

/**
 * ModeLayout spans the adjusted preview width and the height above the bottom bar.
 */
public class ModeLayout extends FrameLayout {

    private CameraLayoutHelper layoutHelper = null;

    public ModeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.layoutHelper == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            AppLog.logError("ModeLayout", "Layout helper needs to be set first.");
            return;
        }

        // The adjusted preview rectangle, not the screen, sets the width, so this layout's width
        // follows the preview.
        RectF previewRect = this.layoutHelper.getAdjustedPreviewRect();
        RectF bottomBarRect = this.layoutHelper.getBottomBarRect();
        int widthSize = (int) previewRect.width();
        // Height is the bottom bar's top coordinate itself, so the layout covers everything from y
        // 0 down to the bar; a bar top of 1700.8 gives 1700.
        int heightSize = (int) (bottomBarRect.top);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
