package com.teltario.camera2.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

/**
 * StickyBarLayout is a layout containing TopBarLayout and BottomBarLayout.
 */
public class StickyBarLayout extends RelativeLayout {

    private TopBarLayout topBar;
    private BottomBarLayout bottomBar;
    private CameraLayoutHelper layoutHelper = null;

    /**
     * The constructor of StickyBarLayout.
     *
     * @param context The context of application.
     * @param attrs The attribute set of StickyBarLayout view.
     */
    public StickyBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both bars must exist in the layout, since onLayout positions them.
        this.topBar = (TopBarLayout) findViewById(R.id.top_bar_layout);
        this.bottomBar = (BottomBarLayout) findViewById(R.id.bottom_bar_layout);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // RelativeLayout positions everything first, then the two bars are moved to the helper's
        // rects, truncated to whole pixels. Without a helper the RelativeLayout positions stay.
        super.onLayout(changed, l, t, r, b);

        if (this.layoutHelper == null) {
            AppLog.logError("StickBarLayout", "Layout helper needs to be set first.");
            return;
        }

        RectF rect = this.layoutHelper.getTopBarRect();
        this.topBar.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

        rect = this.layoutHelper.getBottomBarRect();
        this.bottomBar.layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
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
