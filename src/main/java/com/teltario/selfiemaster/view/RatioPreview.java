package com.teltario.selfiemaster.view;

import android.app.Activity;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.ScreenRatio;
import com.teltario.selfiemaster.beautylive.ScreenUtils;

/**
 * Lays the camera preview out at 4:3 across the short side of the screen; subclasses give other
 * preview ratios. A screen of the preview's own ratio is filled whole. release puts the preview's
 * earlier size back.
 */
class RatioPreview {

    protected Activity activity;
    private ScreenRatio screenRatio;
    private View preview;
    private int savedWidth;
    private int savedHeight;

    RatioPreview(Activity activity, ScreenRatio screenRatio) {
        this.activity = activity;
        this.screenRatio = screenRatio;
    }

    protected ScreenRatio getPreviewRatio() {
        return ScreenRatio.RATIO_4_3;
    }

    public void apply() {
        preview = activity.findViewById(R.id.camera_preview);
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        savedWidth = params.width;
        savedHeight = params.height;
        if (getPreviewRatio() == screenRatio) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // For example, a 1080x2280 screen gives a 1080x1440 preview at 4:3.
            Size screen = ScreenUtils.getRealScreenSize(activity);
            int shortSide = Math.min(screen.getWidth(), screen.getHeight());
            int longSide = Math.round(shortSide * getPreviewRatio().getRatio());
            boolean landscape = screen.getWidth() > screen.getHeight();
            params.width = landscape ? longSide : shortSide;
            params.height = landscape ? shortSide : longSide;
        }
        preview.setLayoutParams(params);
    }

    public void release() {
        if (preview != null) {
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            params.width = savedWidth;
            params.height = savedHeight;
            preview.setLayoutParams(params);
            preview = null;
        }
    }
}
