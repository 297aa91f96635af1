/*
 * Draws a numeric intensity dial on top of the arc selection behaviour. onDraw paints the
 * background disc, the indicator while idle, up to five numbers on each side of the selection
 * rotated about the arc centre, and a growing highlight circle while touched; the selected number
 * is drawn last, on top. initialize runs the base setup, then loads colours and sizes, then builds
 * paints from them. The values array sets the index range.
 */
package com.teltario.selfiemaster.component.beautyUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.FontCache;

public class BeautyIntensitySelectionBar extends BeautySelectionBar {
    protected int numberAreaRadius;
    private int highlightNumberColor;
    private int numberColor;
    private int highlightAreaColor;
    private int highlightBorderColor;
    private int highlightBorderWidth;
    private int splitLineColor;
    private int centerTextSize;
    private int textSize;
    private Paint areaPaint;
    private Paint borderPaint;
    private Paint splitPaint;
    private TextPaint textPaint;
    /**
     * Numbers shown, printed as ints, so a fractional value such as 2.7 shows as "2".
     */
    private float[] intensityValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    private Typeface sansSerifTypeface = null;
    private Typeface sansSerifCondensedTypeface = null;

    public BeautyIntensitySelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The only constructor that runs initialize, which creates the detector, animators and
        // scroller that touch handling needs.
        this.initialize(context);
    }

    private void drawCenteredText(Canvas canvas, String text, float yPosition) {
        int textWidth = (int)textPaint.measureText(text);
        // The shift binds after the subtraction, so x is (barWidth−textWidth)/2; for example, 540
        // and 40 give 250.
        canvas.drawText(text, barWidth - textWidth >> 1, yPosition, textPaint);
    }

    private void initPaints(Context context) {
        textPaint = new TextPaint();
        textPaint.setColor(numberColor);
        textPaint.setAntiAlias(true);
        // If loading fails, the typefaces stay null.
        try {
            sansSerifTypeface = FontCache.getTypeface(context, FontCache.FontFamily.SANS_SERIF);
            sansSerifCondensedTypeface = FontCache.getTypeface(context, FontCache.FontFamily.SANS_SERIF_CONDENSED);
        } catch (Exception ex) {

        }

        areaPaint = new Paint();
        areaPaint.setColor(backgroundColor);
        areaPaint.setAntiAlias(true);
        // SRC mode replaces the destination pixels, alpha included, inside the disc.
        areaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        borderPaint = new Paint();
        borderPaint.setColor(highlightBorderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(highlightBorderWidth);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        splitPaint = new Paint();
        splitPaint.setStrokeWidth(highlightBorderWidth);
        splitPaint.setColor(splitLineColor);
    }

    @TargetApi(23)
    private void loadResources(Context context) {
        highlightNumberColor = context.getResources().getColor(R.color.beauty_intensity_highlight_number_color, null);
        numberColor = context.getResources().getColor(R.color.beauty_intensity_number_color, null);
        centerTextSize = context.getResources().getDimensionPixelSize(R.dimen.camera_video_beauty_intensity_center_number_text_size);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.camera_video_beauty_intensity_number_text_size);
        highlightAreaColor = context.getResources().getColor(R.color.beauty_bar_highlight_area_color, null);
        highlightBorderColor = context.getResources().getColor(R.color.beauty_bar_highlight_border_color, null);
        highlightBorderWidth = context.getResources().getDimensionPixelSize(R.dimen.beauty_bar_highlight_border_width);
        splitLineColor = context.getResources().getColor(R.color.beauty_bar_horizontal_split_line_color, null);
        numberAreaRadius = context.getResources().getDimensionPixelSize(R.dimen.beauty_intensity_bar_number_area_radius);
    }

    /**
     * Styles text by its offset from the selection; offset 0 uses the highlight colour. While
     * touched with the highlight showing, the size interpolates: text 30, centre 50 and fraction
     * 0.5 give 40.
     */
    private void setupTextPaint(int i) {
        if (i == 0) {
            if ((touching) && (animFraction > 0)) {
                int size = (int)(textSize + (centerTextSize - textSize) * animFraction);
                textPaint.setTextSize(size);
                textPaint.setColor(highlightNumberColor);
                textPaint.setTypeface(sansSerifTypeface);
            } else {
                textPaint.setTextSize(textSize);
                textPaint.setColor(highlightNumberColor);
                textPaint.setTypeface(sansSerifCondensedTypeface);
            }
        } else {
            textPaint.setTextSize(textSize);
            textPaint.setColor(numberColor);
            textPaint.setTypeface(sansSerifCondensedTypeface);
        }
    }

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        // Order matters: initPaints reads the colours loaded here and backgroundColor from
        // loadDimensions.
        this.loadResources(context);
        this.initPaints(context);
    }

    @Override
    protected void applyScale() {
        super.applyScale();
        // Scaled from raw resource values, so repeated layouts do not compound the factor.
        centerTextSize = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.camera_video_beauty_intensity_center_number_text_size));
        textSize = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.camera_video_beauty_intensity_number_text_size));
        numberAreaRadius = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.beauty_intensity_bar_number_area_radius));
    }

    @Override
    protected int getRangeSize() {
        // Sets the base class's index bounds to 0..length−1.
        return intensityValues.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if ((counterClockwiseDegree == 90) || (counterClockwiseDegree == 270)) {
            // Rotates the canvas for vertical layouts and then shifts it by barWidth, so the
            // drawing below uses the same frame as onLayout's swapped sizes.
            canvas.rotate(-counterClockwiseDegree);
            canvas.translate(-barWidth, 0);
        }

        areaPaint.setColor(backgroundColor);
        canvas.drawCircle(centerX, centerY, arcRadius, areaPaint);
        // Numbers sit numberAreaRadius above the arc centre, on a circle of that radius.
        int textBaseY = centerY - numberAreaRadius;
        if (!touching) {
            int droplineWidth = indicatorDrawable.getIntrinsicWidth();
            int droplineHeight = indicatorDrawable.getIntrinsicHeight();
            // Centres the indicator horizontally, with the same shift precedence as
            // drawCenteredText.
            int droplineLeft = barWidth - droplineWidth >> 1;
            indicatorDrawable.setBounds(droplineLeft, triangleMarginTop,
                    droplineLeft + droplineWidth, triangleMarginTop + droplineHeight);
            indicatorDrawable.draw(canvas);
        }

        // With visibleCount 11 this gives 5, so the loop runs from selectedIndex+5 down to
        // selectedIndex−5. It skips indices outside the array and the selected one, which is drawn
        // last.
        int visibleRadius = visibleCount / 2;
        int startIndex = selectedIndex + visibleRadius;
        int minIndex = selectedIndex - visibleRadius;
        int count = intensityValues.length;
        for (int index = startIndex; index >= minIndex; --index) {
            if ((index >= 0) && (index < count)) {
                int degreeOffset = index - selectedIndex;
                this.setupTextPaint(degreeOffset);
                if (degreeOffset != 0) {
                    canvas.save();
                    if (degreeOffset != 0) {
                        // Rotates each number about the arc centre by its step offset plus the
                        // drag residue; offset 2, step 5 and snapOffset -2 give 8°.
                        float rotateDegree = stepAngle * degreeOffset + snapOffset;
                        canvas.rotate(rotateDegree, centerX, centerY);
                    }
                    this.drawCenteredText(canvas, String.valueOf((int)intensityValues[index]), textBaseY);
                    canvas.restore();
                }
            }
        }

        // The radius grows with animFraction; at -1 or 0 it is not positive and nothing is drawn.
        float circleRadius = highlightRadius * animFraction;
        if (circleRadius > 0) {
            areaPaint.setColor(highlightAreaColor);
            // The centre moves from textBaseY at fraction 0 to highlightCenterMarginTop at
            // fraction 1.
            float circlePosY = (highlightCenterMarginTop - textBaseY) * animFraction;
            float xPosition = barWidth >> 1;
            float yPosition = textBaseY + circlePosY;
            canvas.drawCircle(xPosition, yPosition, circleRadius, areaPaint);
            canvas.drawCircle(barWidth >> 1, yPosition, circleRadius, borderPaint);
        }

        // The selected number is drawn unrotated, above the highlight circle.
        this.setupTextPaint(0);
        this.drawCenteredText(canvas, String.valueOf((int)intensityValues[selectedIndex]), textBaseY);
        canvas.restore();
    }

    public void setIntensityRange(float[] array) {
        // Ignores null and keeps the given array by reference. selectedIndex must stay below the
        // new length, because onDraw reads intensityValues[selectedIndex].
        if (array != null) {
            intensityValues = array;
        }
    }
}
