/*
 * After FrameLayout's normal layout, moves the preview child to the preview rectangle from
 * CameraLayoutHelper, truncating its float edges to int. Without a helper the default placement
 * stays, and each layout pass logs an error.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

public class MainActivityLayout extends FrameLayout {

    private CameraLayoutHelper layoutHelper = null;

    private PreviewLayout previewLayout;

    public MainActivityLayout(Context context, AttributeSet attrs){
        super(context, attrs);

    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        previewLayout = (PreviewLayout) findViewById(R.id.preview_layout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(layoutHelper == null){
            AppLog.logError("MainActivityLayout", "Layout helper needs to be set first.");
            return;
        }

        RectF previewRect = layoutHelper.getPreviewRect();
        // Runs after super.onLayout so this placement replaces the one FrameLayout worked out from
        // the child's layout params.
        previewLayout.layout((int) previewRect.left, (int) previewRect.top, (int) previewRect.right, (int) previewRect.bottom);
    }

    public void setLayoutHelper(CameraLayoutHelper helper){
        layoutHelper = helper;
    }
}
