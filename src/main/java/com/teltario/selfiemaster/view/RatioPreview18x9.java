/*
 * Subclass of RatioPreview that takes the activity and screen ratio but always reports 18:9 as its
 * preview ratio.
 */
package com.teltario.selfiemaster.view;

import android.app.Activity;

import com.teltario.selfiemaster.beautylive.ScreenRatio;

/**
 * Lays the camera preview out at 18:9.
 */
class RatioPreview18x9 extends RatioPreview {

    RatioPreview18x9(Activity activity, ScreenRatio screenRatio) {
        super(activity, screenRatio);
    }

    @Override
    protected ScreenRatio getPreviewRatio() {
        return ScreenRatio.RATIO_18_9;
    }
}
