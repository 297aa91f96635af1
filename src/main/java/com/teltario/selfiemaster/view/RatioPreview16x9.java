/*
 * Reuses RatioPreview's layout at a 16:9 ratio: the preview fills a screen of that ratio, and is
 * otherwise sized from the short side.
 */
package com.teltario.selfiemaster.view;

import android.app.Activity;

import com.teltario.selfiemaster.beautylive.ScreenRatio;

/**
 * Lays the camera preview out at 16:9.
 */
class RatioPreview16x9 extends RatioPreview {

    RatioPreview16x9(Activity activity, ScreenRatio screenRatio) {
        super(activity, screenRatio);
    }

    @Override
    protected ScreenRatio getPreviewRatio() {
        return ScreenRatio.RATIO_16_9;
    }
}
