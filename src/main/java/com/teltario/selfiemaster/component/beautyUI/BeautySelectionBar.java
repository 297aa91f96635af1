/*
 * Adds the shared look of the beauty bars to the arc selector: a highlight circle radius, its
 * centre offset and the indicator's top margin. These load with the base dimensions and are
 * rescaled with them. The indicator drawable loads after base initialization. The field defaults
 * hold only until loadDimensions runs during initialize.
 */
package com.teltario.selfiemaster.component.beautyUI;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.teltario.selfiemaster.R;

public class BeautySelectionBar extends ArcSelectionBar{
    protected int triangleMarginTop;
    protected int highlightRadius = 100;
    protected int highlightCenterMarginTop = 10;
    protected Drawable indicatorDrawable = null;

    public BeautySelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        // Loaded only after the base setup, and used by subclasses' onDraw while not touching.
        indicatorDrawable = context.getDrawable(R.drawable.selfiemaster_beautification_actionbar_triangle);
    }

    @Override
    protected void loadDimensions(Context context) {
        super.loadDimensions(context);
        // Runs inside the base initialize through loadDimensions, before the gesture detector and
        // animators are created.
        highlightRadius = context.getResources().getDimensionPixelSize(R.dimen.beauty_intensity_bar_highlight_circle_radius);
        highlightCenterMarginTop = context.getResources().getDimensionPixelSize(R.dimen.beauty_intensity_bar_highlight_circle_center_margin_top);
        triangleMarginTop = context.getResources().getDimensionPixelSize(R.dimen.beauty_bar_triangle_indicator_margin_top);
    }

    @Override
    protected void applyScale() {
        super.applyScale();
        // Scaled from raw resource values, so repeated layouts do not compound the factor.
        highlightRadius = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.beauty_intensity_bar_highlight_circle_radius));
        highlightCenterMarginTop = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.beauty_intensity_bar_highlight_circle_center_margin_top));
        triangleMarginTop = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.beauty_bar_triangle_indicator_margin_top));
    }
}
