/*
 * Places the mode layout and the middle widget layout in the space left by the bars described in
 * CameraLayoutHelper, after FrameLayout's default layout. On every measure pass it reports the
 * offered width, height and display rotation to an optional listener before measuring. The helper
 * must be set before layout; otherwise the default placement stays and an error is logged.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teltario.camera2.util.CameraUtils;
import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

public class MainCameraLayout extends FrameLayout {

    public interface OnLayoutSizeChangedListener{
        /**
         * Called on every measure pass, not only when the size changes; the sizes come from the
         * specs whatever their modes.
         */
        void onLayoutSizeChanged(int width, int height, int uiRotation);
    }

    private CameraLayoutHelper layoutHelper = null;
    private ModeLayout modeLayout;
    private OnLayoutSizeChangedListener layoutSizeChangedListener = null;
    private MiddleWidgetLayout middleWidgetLayout;

    public MainCameraLayout(Context context, AttributeSet attrs){
        super(context, attrs);

    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        modeLayout = (ModeLayout) findViewById(R.id.mode_layout);
        middleWidgetLayout = (MiddleWidgetLayout) findViewById(R.id.middle_widget_layout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(layoutHelper == null){
            AppLog.logError("MainCameraLayout", "Layout helper needs to be set first.");
            return;
        }

        RectF adjustedPreviewRect = layoutHelper.getAdjustedPreviewRect();
        RectF bottomBarRect = layoutHelper.getBottomBarRect();
        // The mode layout spans from the adjusted preview's left edge to the bottom bar's right
        // edge, and from the top down to the top of the bottom bar.
        modeLayout.layout((int) adjustedPreviewRect.left, 0, (int) bottomBarRect.right, (int) bottomBarRect.top);

        RectF topBarRect = layoutHelper.getTopBarRect();
        // The middle widget fills the band between the top bar's bottom and the bottom bar's top,
        // across this layout's own left and right.
        middleWidgetLayout.layout(this.getLeft(), (int) topBarRect.bottom, this.getRight(), (int) bottomBarRect.top);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(layoutSizeChangedListener != null){
            // The listener is called before super.onMeasure, so its work runs ahead of this pass's
            // measuring of the children.
            layoutSizeChangedListener.onLayoutSizeChanged(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), CameraUtils.getDisplayRotationDegrees(getContext()));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLayoutHelper(CameraLayoutHelper helper){
        layoutHelper = helper;
    }
    public void setLayoutSizeChangedListener(OnLayoutSizeChangedListener listener){
        layoutSizeChangedListener = listener;
    }
}
