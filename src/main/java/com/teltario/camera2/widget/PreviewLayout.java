package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teltario.camera2.util2.AppLog;

/**
 * PreviewLayout is sized to the preview rectangle of the layout helper.
 */
public class PreviewLayout extends FrameLayout {

    private CameraLayoutHelper layoutHelper;

    /**
     * The constructor of PreviewLayout.
     *
     * @param context The context to access the resources of application.
     * @param attrs The attribute set of PreviewLayout view.
     */
    public PreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.layoutHelper == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            AppLog.logError("PreviewLayout", "Layout helper needs to be set first.");
            return;
        }

        // Both dimensions are checked after truncation, so a sub-pixel width such as 0.6 counts as
        // 0 and the preview is not ready.
        boolean isReady = ((int)this.layoutHelper.getPreviewRect().width() != 0
                && (int)this.layoutHelper.getPreviewRect().height() != 0);
        // Until the helper has a preview size, the parent's specs are used and the info line is
        // logged on each measure.
        if (!isReady) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            AppLog.logInfo("PreviewLayout", "Preview layout configuration is not ready.");
            return;
        }

        RectF previewRect = this.layoutHelper.getPreviewRect();
        int widthSize = (int) previewRect.width();
        int heightSize = (int) previewRect.height();
        // Exact specs make the layout exactly the preview size, whatever the parent offered.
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
