/*
 * Sizes itself exactly to the bottom-bar rectangle from CameraLayoutHelper and pins its action
 * button row to the bottom of that rectangle, above the navigation bar offset. The helper must be
 * set before the first measure and layout pass. Until then both passes keep FrameLayout's default
 * result and log an error.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

public class BottomBarLayout extends FrameLayout {

    private CameraLayoutHelper layoutHelper = null;
    private BottomBarActionButtonLayout actionButtonLayout;

    public BottomBarLayout(Context context, AttributeSet attrs){
        super(context, attrs);

    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        actionButtonLayout = (BottomBarActionButtonLayout) findViewById(R.id.bottom_bar_action_button_layout);

    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(layoutHelper == null){
            AppLog.logError("BottomBarLayout", "Layout helper needs to be set first.");
            return;
        }

        int bottomOffset = layoutHelper.getNavigationBarOffset();
        RectF bottomBarRect = layoutHelper.getBottomBarRect();
        int height = actionButtonLayout.getHeight();
        // The row keeps its horizontal edges and current height and is moved so its bottom sits
        // bottomOffset above the bar's bottom edge; for example, bar height 400, offset 120 and
        // row height 200 give top 80 and bottom 280.
        actionButtonLayout.layout(actionButtonLayout.getLeft(), (int) bottomBarRect.height() - bottomOffset - height, actionButtonLayout.getRight(), (int) bottomBarRect.height() - bottomOffset);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(layoutHelper == null){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            AppLog.logError("BottomBarLayout", "Layout helper needs to be set first.");
            return;
        }

        RectF bottomBarRect = layoutHelper.getBottomBarRect();
        // Both dimensions are forced to EXACTLY the rect's size, truncated to int, whatever the
        // parent offered.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) bottomBarRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) bottomBarRect.height(), MeasureSpec.EXACTLY));
    }

    public void setLayoutHelper(CameraLayoutHelper helper){
        layoutHelper = helper;
    }
}
