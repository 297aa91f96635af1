/*
 * Shows and hides the beauty intensity zone with a slide-and-fade animation and forwards level and
 * listener calls to its intensity bar. The visible and hiding flags track the zone; one listener
 * on the zone's property animator clears both flags when an animation ends at alpha 0 or 1, and
 * sets the zone GONE at alpha 0. The layout-ready callback fires once, on the zone's first global
 * layout.
 */
package com.teltario.selfiemaster.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.component.beautyUI.ArcSelectionBar;
import com.teltario.selfiemaster.component.beautyUI.BeautyIntensitySelectionBar;

public class BeautyLevelControl {

    private BeautyIntensitySelectionBar intensityBar;
    private ViewGroup beautyLevelZone;
    private OnLayoutReadyListener layoutListener;

    private boolean visible = false;
    private boolean hiding = false;

    public BeautyLevelControl(View rootView, OnLayoutReadyListener layoutReadyListener) {
        layoutListener = layoutReadyListener;
        beautyLevelZone = (ViewGroup) rootView.findViewById(R.id.camera_video_ui_beauty_level_control_zone);
        intensityBar = (BeautyIntensitySelectionBar) rootView.findViewById(R.id.beauty_intensity_bar);
        registerLayoutListener();
    }

    /**
     * Ignored while an animated hide is running; the zone drops by half its height, for example by
     * 100 px for a 200 px zone.
     */
    private void hideZone(boolean immediately) {
        if (hiding)
            return;
        visible = false;
        int translationDest = beautyLevelZone.getHeight() / 2;
        // The immediate path sets the end state directly and never sets hiding.
        if (immediately) {
            beautyLevelZone.setAlpha(0);
            beautyLevelZone.setTranslationY(translationDest);
            beautyLevelZone.setVisibility(View.GONE);
        } else {
            hiding = true;
            beautyLevelZone.animate()
                    .translationY(translationDest)
                    .alpha(0);
        }
    }

    protected void registerLayoutListener() {
        beautyLevelZone.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (layoutListener != null)
                            layoutListener.onLayoutReady();
                        // Removing itself keeps onLayoutReady to a single call.
                        beautyLevelZone.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        // One listener, set once here, serves both the show and the hide animations.
        beautyLevelZone.animate().setListener(animationListener);
    }

    private AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Reset state only once the zone has reached a final alpha
            if (beautyLevelZone.getAlpha() == 0 || beautyLevelZone.getAlpha() == 1) {
                visible = hiding = false;
                if (beautyLevelZone.getAlpha() == 0)
                    beautyLevelZone.setVisibility(View.GONE);
            }
        }
    };

    public void setBeautyLevel(int level) {
        intensityBar.setSelectedIndex(level);
    }

    public void setIntensityTouchListener(View.OnTouchListener listener) {
        intensityBar.setOnTouchListener(listener);
    }

    public void setSelectionChangeListener(ArcSelectionBar.OnSelectionChangeListener listener) {
        intensityBar.setSelectionChangeListener(listener);
    }

    public void show() {
        if (visible)
            return;
        visible = true;
        // Clearing hiding lets show interrupt an animated hide; the new animate call replaces the
        // running translation and alpha animations.
        hiding = false;
        beautyLevelZone.setVisibility(View.VISIBLE);
        beautyLevelZone.animate()
                .translationY(0)
                .alpha(1);
    }

    public void hideWithAnimation() {
        hideZone(false);
    }

    public boolean isVisible() {
        // After a show animation ends the listener has cleared visible, so from then on the
        // VISIBLE check keeps this true; during an animated hide it is always false.
        return (!hiding) && (visible || beautyLevelZone.getVisibility() == View.VISIBLE);
    }

    public void hideImmediately() {
        hideZone(true);
    }

    public void refreshIntensityBar() {
        intensityBar.stopFling();
    }

    public interface OnLayoutReadyListener {
        void onLayoutReady();
    }
}
