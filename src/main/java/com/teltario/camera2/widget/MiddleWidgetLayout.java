/*
 * Sizes a frame layout to exactly the full screen width and the vertical gap between the top bar's
 * bottom edge and the bottom bar's top edge. Both rectangles are read from a shared
 * CameraLayoutHelper on each measure pass. setLayoutHelper has to be called before layout happens;
 * until then the layout measures with the parent's specs and logs an error.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teltario.camera2.util2.AppLog;

/**
 * MiddleWidgetLayout fills the space between the top bar and the bottom bar.
 */
public class MiddleWidgetLayout extends FrameLayout {

    /**
     * Stays null until setLayoutHelper is called; onMeasure checks it on every pass.
     */
    private CameraLayoutHelper layoutHelper = null;

    public MiddleWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.layoutHelper == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            AppLog.logError("MiddleWidgetLayout", "Layout helper needs to be set first.");
            return;
        }

        RectF screenRect = this.layoutHelper.getScreenRect();
        RectF topBarRect = this.layoutHelper.getTopBarRect();
        RectF bottomBarRect = this.layoutHelper.getBottomBarRect();
        int widthSize = (int) screenRect.width();
        // Gap between the bars, truncated to int; e.g. a top bar bottom of 180.5 and a bottom bar
        // top of 1700 give 1519.
        int heightSize = (int) (bottomBarRect.top - topBarRect.bottom);
        // EXACTLY makes the FrameLayout measure its children against this size whatever the parent
        // offered.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY);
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
