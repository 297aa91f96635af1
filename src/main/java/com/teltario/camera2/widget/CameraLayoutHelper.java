/*
 * Works out where the top bar, bottom bar and camera preview sit on screen for the current aspect
 * ratio, and tints the bars to match. Size changes from MainCameraLayout and calls to setRatio
 * both feed the screen size, rotation and ratio into computeRects, whose result is cached in
 * cachedRects. The get...Rect methods compute lazily and return copies, or an empty RectF until a
 * non-zero size is known. Heights and margins come from dimension resources and depend on portrait
 * versus landscape and on whether the screen matches 18:9.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.feature.RatioFeature.AspectRatio;
import com.teltario.camera2.util2.AppLog;
import com.teltario.selfiemaster.R;

public class CameraLayoutHelper
        implements MainCameraLayout.OnLayoutSizeChangedListener {
    private Context context;

    private TopBarLayout topBar;
    private BottomBarLayout bottomBar;

    private static final class PreviewRects {
        public final RectF topRect = new RectF();
        public final RectF bottomRect = new RectF();
        public final RectF previewRect = new RectF();
        public final RectF adjustedRect = new RectF();
    }

    /**
     * Null until setRatio is called; a null ratio gives an empty preview rect and a zero top
     * margin.
     */
    private RatioFeature.AspectRatio ratio = null;
    /**
     * Set by onLayoutSizeChanged; while either width or height is zero, updateRects keeps the old
     * cache.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Rotation in degrees; a value of 180 or more flips all rects about the screen centre in
     * computeRects.
     */
    private int orientation = 0;

    /**
     * Replaced whole by updateRects and only copied out by the getters, so a RectF handed to a
     * caller never changes afterwards.
     */
    private PreviewRects cachedRects = null;
    private int layoutPadding = 0;

    /**
     * In portrait, the bars are pinned to the top and bottom edges and the preview comes from
     * computePreviewRect. In landscape, all four rects stay empty before rotation. The orientation
     * parameter, not the field, decides the rotation.
     */
    private PreviewRects computeRects(RatioFeature.AspectRatio ratio, int orientation) {
        int screenW = previewWidth;
        int screenH = previewHeight;
        boolean isLandscape = isLandscape();

        PreviewRects rects = new PreviewRects();

        if (!isLandscape) {
            int height = topBarHeight();
            rects.topRect.set(0F, 0F, screenW, height);

            height = bottomBarHeight();
            rects.bottomRect.set(0F, screenH - height, screenW, screenH);

            RectF preview = computePreviewRect(ratio);
            rects.previewRect.set(preview.left, preview.top, preview.right, preview.bottom);

            RectF adjusted = new RectF(rects.previewRect);

            // adjustedRect is the preview clipped so it does not run under a bar. For example, a
            // preview with top 0 under a top bar whose bottom is 150 gets top 150.
            // RectF.intersects needs a real overlap, so a preview that only touches the bar edge
            // is left as it is.
            if (RectF.intersects(rects.topRect, rects.previewRect)) {
                adjusted.left = 0;
                adjusted.top = rects.topRect.bottom;
            }

            // Same clipping at the bottom: the preview's bottom moves up to the bar's top edge,
            // and its right edge is set to the full width.
            if (RectF.intersects(rects.bottomRect, rects.previewRect)) {
                adjusted.right = screenW;
                adjusted.bottom = rects.bottomRect.top;
            }

            rects.adjustedRect.set(adjusted.left, adjusted.top, adjusted.right, adjusted.bottom);
        }

        // Rotating 180 degrees about the centre moves a top bar at (0,0,1080,150) on a 1080x2160
        // screen to (0,2010,1080,2160), so the bars trade places in an upside-down layout.
        if (orientation >= 180) {
            Matrix m = new Matrix();
            m.setRotate(180F, screenW / 2, screenH / 2);

            m.mapRect(rects.topRect);
            m.mapRect(rects.bottomRect);
            m.mapRect(rects.previewRect);
            m.mapRect(rects.adjustedRect);
        }

        // Rounding to whole pixels removes fractions that come from float dimensions and from the
        // rotation.
        roundRect(rects.topRect);
        roundRect(rects.bottomRect);
        roundRect(rects.previewRect);
        roundRect(rects.adjustedRect);

        return rects;
    }

    /**
     * Each edge goes through Math.round, so 10.5 becomes 11 and -10.5 becomes -10; a null rect is
     * ignored.
     */
    public static void roundRect(RectF rf) {
        if (rf == null) {
            return;
        }
        rf.set(Math.round(rf.left), Math.round(rf.top), Math.round(rf.right),
                Math.round(rf.bottom));
    }

    /**
     * Returns the gap left above the preview in portrait, chosen per ratio and by whether the
     * screen matches 18:9. Landscape, a null ratio, the 18:9 ratio, unlisted ratios, and 16:9 on a
     * non-18:9 screen all give 0. The final cast truncates the dimension to an int.
     */
    private int topMarginFor(AspectRatio ratio) {
        boolean isLandscape = isLandscape();
        boolean isEighteenToNine = isEighteenToNine();
        if (!isLandscape) {
            if (ratio == null) {
                return 0;
            }

            float topMargin;
            float marginId;

            switch (ratio) {
                case RATIO_SIXTEEN_TO_NINE:
                    if (isEighteenToNine) {
                        marginId = context.getResources().getDimension(R.dimen.camera_video_ui_top_menu_height_default);
                        topMargin = marginId;
                    } else {
                        return 0;
                    }
                    break;
                case RATIO_FOUR_TO_THREE:
                    if (isEighteenToNine) {
                        marginId = context.getResources().getDimension(R.dimen.camera_video_ui_top_menu_height_large);
                        topMargin = marginId;
                    } else {
                        marginId = context.getResources().getDimension(R.dimen.camera_video_ui_top_menu_height_default);
                        topMargin = marginId;
                    }
                    break;
                case RATIO_EIGHTEEN_TO_NINE:
                    if (!isEighteenToNine) {
                        // An 18:9 ratio on a non-18:9 screen is only logged; it still gets no
                        // margin.
                        AppLog.logWarning("CameraLayoutHelper",
                                "18:9 PreviewTopMargin is NOT defined in non 18:9 layout!");
                    }
                    return 0;
                case RATIO_ONE_TO_ONE:
                    if (isEighteenToNine) {
                        marginId = context.getResources().getDimension(R.dimen.preview_margin_top_ratio_1x1_in_18x9_layout);
                        topMargin = marginId;
                    } else {
                        marginId = context.getResources().getDimension(R.dimen.preview_margin_top_ratio_1x1);
                        topMargin = marginId;
                    }
                    break;
                default:
                    return 0;
            }
            return (int) topMargin;
        } else {
            return 0;
        }
    }

    /**
     * Leaves the cache untouched while the size is unknown, so the getters keep returning the last
     * rects, or an empty RectF before any size has arrived.
     */
    private void updateRects() {
        if ((previewWidth == 0) || (previewHeight == 0)) {
            return;
        }

        cachedRects = computeRects(ratio, orientation);
    }

    /**
     * Skipped while either bar is null. It starts with the default colour on top and the
     * semi-transparent colour at the bottom. A null ratio or any ratio other than 16:9 switches
     * the bottom to the default colour. 16:9 on a non-18:9 screen instead makes the top
     * semi-transparent.
     */
    private void updateBackgrounds() {
        if ((topBar == null) || (bottomBar == null)) {
            return;
        }

        boolean isEighteenToNine = isEighteenToNine();
        int topBarBgId = R.color.camera_video_ui_top_bottom_menu_bg_color_default;
        int bottomBarBgId = R.color.camera_video_ui_top_bottom_menu_bg_color_semi_transparent;
        if (ratio == null) {
            bottomBarBgId = R.color.camera_video_ui_top_bottom_menu_bg_color_default;
        } else switch (ratio) {
            case RATIO_SIXTEEN_TO_NINE:
                if (!isEighteenToNine) {
                    topBarBgId = R.color.camera_video_ui_top_bottom_menu_bg_color_semi_transparent;
                }
                break;
            default:
                bottomBarBgId = R.color.camera_video_ui_top_bottom_menu_bg_color_default;
                break;
        }

        topBar.setBackgroundResource(topBarBgId);
        bottomBar.setBackgroundResource(bottomBarBgId);
    }

    /**
     * Zero in landscape; otherwise the top_bar_height dimension, truncated to an int.
     */
    private int topBarHeight() {
        int height = 0;
        boolean isLandscape = isLandscape();
        Resources resources = context.getResources();

        height = isLandscape ? 0 : (int) resources.getDimension(R.dimen.top_bar_height);

        return height;
    }

    /**
     * In portrait on an 18:9 screen, the bar also covers the navigation bar offset, so its height
     * is the menu height plus that offset, each truncated on its own; landscape gives 0.
     */
    private int bottomBarHeight() {
        int height = 0;
        boolean isLandscape = isLandscape();
        boolean isEighteenToNine = isEighteenToNine();
        Resources resources = context.getResources();
        if (!isLandscape) {
            if (isEighteenToNine) {
                height = (int) resources.getDimension(R.dimen.camera_video_bottom_menu_height);
                height += (int) resources.getDimension(R.dimen.camera_bottom_view_offset_for_navigationbar);
            } else {
                height = (int) resources.getDimension(R.dimen.camera_video_bottom_menu_height);
            }
        } else {
            height = 0;
        }

        return height;
    }

    public CameraLayoutHelper(Context context, TopBarLayout topBar,
                              BottomBarLayout bottomBar) {
        this.context = context;
        this.topBar = topBar;
        this.bottomBar = bottomBar;
    }

    /**
     * Computes on first use and returns a copy, so callers may change the result without touching
     * the cache.
     */
    public RectF getTopBarRect() {
        if (cachedRects == null) {
            updateRects();
        }
        if (cachedRects == null) {
            return new RectF();
        }
        return new RectF(cachedRects.topRect);
    }

    /**
     * Gives a full-width preview starting at the ratio's top margin. Its height is
     * ratio.getRatio() times the width, truncated to an int: with a ratio value of 1.5 and a width
     * of 1080, it spans 1620 px below the margin. Landscape and a null ratio give an empty rect,
     * and with no size yet the width is 0.
     */
    public RectF computePreviewRect(AspectRatio ratio) {
        if (ratio == null) {
            return new RectF();
        }
        if (!isLandscape()) {
            int topMargin = topMarginFor(ratio);
            float width = previewWidth;
            float height = ratio.getRatio() * width;
            RectF previewRect = new RectF();
            previewRect.set(0F, topMargin, width, topMargin + (int) height);
            return previewRect;
        } else {
            return new RectF();
        }
    }

    /**
     * Stores the new size and rotation and recomputes the cached rects; the bar colours are
     * refreshed only by setRatio.
     */
    @Override
    public void onLayoutSizeChanged(int width, int height, int orientation) {
        previewWidth = width;
        previewHeight = height;
        this.orientation = orientation;
        updateRects();
    }

    public RectF getBottomBarRect() {
        if (cachedRects == null) {
            updateRects();
        }
        if (cachedRects == null) {
            return new RectF();
        }
        return new RectF(cachedRects.bottomRect);
    }

    /**
     * The same ratio, including null after null, returns at once, so neither the rects nor the
     * colours are refreshed; otherwise both are rebuilt.
     */
    public void setRatio(AspectRatio ratio) {
        if (this.ratio == ratio) {
            return;
        }

        this.ratio = ratio;
        updateRects();
        updateBackgrounds();
    }

    public RectF getPreviewRect() {
        if (cachedRects == null) {
            updateRects();
        }
        if (cachedRects == null) {
            return new RectF();
        }
        return new RectF(cachedRects.previewRect);
    }

    public RectF getAdjustedPreviewRect() {
        if (cachedRects == null) {
            updateRects();
        }
        if (cachedRects == null) {
            return new RectF();
        }
        return new RectF(cachedRects.adjustedRect);
    }

    /**
     * Built straight from the current size rather than the cache, so it is empty before any size
     * arrives.
     */
    public RectF getScreenRect() {
        return new RectF(0F, 0F, previewWidth, previewHeight);
    }

    public AspectRatio getRatio() {
        return ratio;
    }

    /**
     * Equal width and height count as portrait.
     */
    public boolean isLandscape() {
        return previewWidth > previewHeight;
    }

    /**
     * Uses RatioFeature's approximate comparison of the current size against 18:9. This result
     * switches the margins, bar height, colours and navigation offset.
     */
    public boolean isEighteenToNine() {
        return RatioFeature.AspectRatio.isApproximately(
                RatioFeature.AspectRatio.getAspectRatio(previewWidth, previewHeight),
                AspectRatio.RATIO_EIGHTEEN_TO_NINE.getRatio());
    }

    /**
     * Non-zero only in portrait on an 18:9 screen, matching the extra height that bottomBarHeight
     * adds.
     */
    public int getNavigationBarOffset() {
        int offset = 0;
        boolean isLandscape = isLandscape();
        boolean isEighteenToNine = isEighteenToNine();
        Resources resources = context.getResources();
        if (!isLandscape) {
            if (isEighteenToNine) {
                offset = (int) resources.getDimension(R.dimen.camera_bottom_view_offset_for_navigationbar);
            }
        } else {
            offset = 0;
        }

        return offset;
    }
}
