/*
 * Draws an arc-shaped dial of numbered intensity dots, and the user changes the selected index by
 * dragging along the arc or tapping a dot. Touch angles are measured around a center below the
 * view, at dotSpacingValue degrees per index step. handleScroll turns the dragged angle into a
 * whole index plus a fractional scrollRemainder, which onDraw adds to every dot's rotation. A tap
 * is animated by an OverScroller whose positions ScrollAnimator feeds back through handleScroll as
 * synthetic touches. Orientation 90 or 270 swaps the axes in measuring, layout, hit testing and
 * drawing.
 */
package com.teltario.selfiemaster.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.teltario.selfiemaster.AttrIds;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AppUtils;
import com.teltario.selfiemaster.beautylive.FontCache;

public class BeautyIntensityBar extends ImageView {
    /**
     * Rotation in degrees from the layout attribute; only 90 and 270 change behavior, by swapping
     * the logical width and height.
     */
    protected int orientation;
    /**
     * Index drawn at the top of the arc and reported to the listener; it starts at 7.
     */
    private int activeIndex;
    private int arcRadius;
    private int arrowMarginBottom;
    private int arrowMarginRight;
    private int bottomAllowance;
    private int centerNumberColor;
    private int centerTextSize;
    private int centerX;
    private int centerY;
    private IntensityChangeListener changeListener;
    private int dotAlphaWhenScrolling;
    private int dotColors[];
    /**
     * Degrees of arc between neighbouring dots, and the drag angle that moves the index by one
     * step.
     */
    private float dotSpacingValue;
    /**
     * Only its length is read here: indices 0 to length minus one are valid, and the drawn labels
     * are the indices themselves.
     */
    private int[] intensityRange;
    /**
     * -1 marks that no drag is in progress; handleScroll then takes the angle of the gesture's
     * first event.
     */
    private float lastAngle;
    private int lowArrowHeight;
    private int lowArrowWidth;
    private int numberMarginDot;
    private int numberTextSize;
    private float scale;
    /**
     * Angle, at most half a spacing either way, added to every numbered dot's rotation so the dial
     * follows the finger between whole steps.
     */
    private float scrollRemainder;
    private Context context;
    private int designedWidth;
    private GestureDetector gestureDetector;
    /**
     * Synthetic touch at the animation's start point, used as the old event for each animated
     * handleScroll step.
     */
    private MotionEvent scrollEvent;
    private ScrollAnimator scrollAnimator;
    private TextPaint textPaint;
    /**
     * Set on each down by whether it fell inside the ring band; scrolls and taps of a rejected
     * touch are ignored.
     */
    private boolean touchAccepted;
    private View.OnTouchListener touchListener;
    private int largeDotRadius;
    private int smallDotRadius;
    private int smallDotColor;
    private int dotMarginBottom;
    private Drawable highArrow;
    private Drawable lowArrow;
    private Drawable roundPink;
    private int roundPinkMarginTop;
    private int roundPinkWidth;
    private int roundPinkHeight;
    /**
     * Index at the start of the current drag or animation; handleScroll adds whole steps to this,
     * not to activeIndex.
     */
    private int startIndex;
    private int topAllowance;
    /**
     * Degrees dragged since startIndex was set, summed across scroll events.
     */
    private float accumulatedScroll;
    private boolean scrolling;
    /**
     * Logical size: in the rotated orientations these hold the view's height and width swapped.
     */
    private int viewHeight;
    private int viewWidth;

    /**
     * The default range has 11 entries, indices 0 to 10. initFromAttributes runs last and
     * overwrites orientation and dotColors.
     */
    public BeautyIntensityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        scale = 1.0f;
        dotColors = new int[11];
        intensityRange = new int[11];
        activeIndex = 7;
        startIndex = 0;
        dotSpacingValue = 4.0f;
        gestureDetector = null;
        lastAngle = -1.0f;
        accumulatedScroll = 0.0f;
        scrolling = false;
        touchAccepted = true;
        orientation = 0;
        for (int i = 0; i < intensityRange.length; i++) {
            intensityRange[i] = i;
        }
        initFromAttributes(context, attrs);
    }

    /**
     * Plain Euclidean distance; for example (3, 4) against (0, 0) gives 5.
     */
    private double distanceFromCenter(int x1, int y1, int x2, int y2) {
        int diffX = x1 - x2;
        int diffY = y1 - y2;
        return Math.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * Turns an index difference into arc degrees: with spacing 4, going from 7 to 9 gives 8.
     * startIndex is pinned to the current index so the animated steps count from it.
     */
    private void scrollToIntensity(int index) {
        startIndex = activeIndex;
        int angle = (int)(dotSpacingValue * (index - activeIndex));
        scrollAnimator.scrollToAngle(angle);
    }

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new IntensityGestureListener(), null);
        gestureDetector.setIsLongpressEnabled(false);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Orientation comes from the styleable's first attribute and defaults to 0.
        TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.BeautyStyleable.BeautySelectionBar);
        orientation = array.getInteger(0, 0);
        array.recycle();
        textPaint = new TextPaint();
        try {
            // If the font cannot be loaded, the exception is swallowed and the paint keeps its
            // default typeface.
            Typeface font = FontCache.getTypeface(getContext(), FontCache.FontFamily.DENSE);
            textPaint.setTypeface(font);
        } catch (Exception e) {}
        loadCenterTextSizes();
        loadColors();
        loadDimensions();
        initGestureDetector(context);
        initScroller(context);
    }

    /**
     * The delta from computeIntensityDelta is added to the current index and animated.
     */
    private void handleTap(MotionEvent event) {
        if (isInScrollArea(event)) {
            int delta = computeIntensityDelta(event);
            int targetLevel = activeIndex + delta;
            int minLevel = getSmallestIndex();
            int maxLevel = getLargestIndex();
            // A tap that would land outside the range's first and last index is ignored.
            if (AppUtils.isInRange(targetLevel, minLevel, maxLevel)) {
                scrollToIntensity(targetLevel);
            }
        }
    }

    /**
     * Ends a drag. finishScroll passes true to zero the remainder as well; the animator passes
     * false, which leaves the last fractional offset in place.
     */
    private void resetScrollState(boolean resetRemainder) {
        if (resetRemainder) {
            scrollRemainder = 0.0f;
        }
        scrolling = false;
        accumulatedScroll = 0.0f;
        lastAngle = -1.0f;
    }

    /**
     * Turns the angle dragged since the gesture began into an index. With spacing 4, 7 accumulated
     * degrees give a truncated step of 1 and a rounded step of 2, so the target is startIndex + 2
     * and the remainder becomes 4 - 7 + 4 = 1 (rounded steps times spacing minus the accumulated
     * angle). 9 degrees give 2 for both, with remainder -1.
     */
    private boolean handleScroll(MotionEvent oldEvent, MotionEvent newEvent) {
        int oldStart = startIndex;
        // On the first call after a reset, the reference angle is taken from the gesture's first
        // event.
        if (lastAngle == -1.0f) {
            lastAngle = angleOf(oldEvent);
        }
        float angle = angleOf(newEvent);
        float deltaAngle = angle - lastAngle;
        accumulatedScroll += deltaAngle;
        // The int cast truncates toward zero, so for negative drags this is the step nearer zero,
        // not the floor.
        int deltaAngleFloor = (int)(accumulatedScroll / dotSpacingValue);
        int deltaAngleRound = Math.round(accumulatedScroll / dotSpacingValue);
        scrollRemainder = deltaAngleFloor * dotSpacingValue - accumulatedScroll;
        // When rounding went one step past truncation, the remainder is shifted by one spacing so
        // it is measured from the rounded step.
        if (deltaAngleRound != deltaAngleFloor) {
            if (scrollRemainder < 0.0f) {
                scrollRemainder += dotSpacingValue;
            } else {
                scrollRemainder -= dotSpacingValue;
            }
        }
        int targetIndex = deltaAngleRound + oldStart;
        int floorIndex = deltaAngleFloor + oldStart;
        int minIntensity = getSmallestIndex();
        int maxIntensity = getLargestIndex();
        int clampedIndex = AppUtils.clamp(targetIndex, minIntensity, maxIntensity);
        // At the low end, while the target is still in range, only a positive remainder is
        // dropped. Past the end, accumulatedScroll is pulled back so a reverse drag responds at
        // once: start 0 and -9 degrees give a truncated -2, and adding (0 + 2) * 4 leaves -1.
        if (clampedIndex == minIntensity) {
            if (targetIndex >= minIntensity) {
                if (scrollRemainder > 0.0f) {
                    scrollRemainder = 0.0f;
                }
            } else {
                accumulatedScroll += (clampedIndex - floorIndex) * dotSpacingValue;
                scrollRemainder = 0.0f;
            }
        } else if (clampedIndex == maxIntensity) {
            if (targetIndex <= maxIntensity) {
                if (scrollRemainder < 0.0f) {
                    scrollRemainder = 0.0f;
                }
            } else {
                accumulatedScroll += (clampedIndex - floorIndex) * dotSpacingValue;
                scrollRemainder = 0.0f;
            }
        }
        setActiveIntensityIndex(clampedIndex);
        invalidate();
        lastAngle = angle;
        return true;
    }

    /**
     * Scale is the view width over the designed width, so 540 over 360 gives 1.5. Base values are
     * reloaded before multiplying, so repeated layouts never compound the scale.
     */
    private void updateScale() {
        float newScale = viewWidth / (float)designedWidth;
        if (newScale != scale) {
            scale = newScale;
            loadDimensions();
            loadCenterTextSizes();
            centerTextSize = Math.round(centerTextSize * newScale);
            numberTextSize = Math.round(numberTextSize * newScale);
            largeDotRadius = Math.round(largeDotRadius * newScale);
            smallDotRadius = Math.round(smallDotRadius * newScale);
            dotMarginBottom = Math.round(dotMarginBottom * newScale);
            numberMarginDot = Math.round(numberMarginDot * newScale);
            arrowMarginRight = Math.round(arrowMarginRight * newScale);
            arrowMarginBottom = Math.round(arrowMarginBottom * newScale);
            lowArrowWidth = Math.round(lowArrowWidth * newScale);
            lowArrowHeight = Math.round(lowArrowHeight * newScale);
            arcRadius = Math.round(arcRadius * newScale);
            topAllowance = Math.round(topAllowance * newScale);
            bottomAllowance = Math.round(bottomAllowance * newScale);
            roundPinkMarginTop = Math.round(roundPinkMarginTop * newScale);
            roundPinkWidth = Math.round(roundPinkWidth * newScale);
            roundPinkHeight = Math.round(roundPinkHeight * newScale);
        }
    }

    private void initScroller(Context ctx) {
        OverScroller scroller = new OverScroller(ctx);
        scrollAnimator = new ScrollAnimator(scroller);
    }

    /**
     * Accepts distances from the arc center between arcRadius minus bottomAllowance and arcRadius
     * plus topAllowance.
     */
    private boolean isInScrollArea(MotionEvent event) {
        int areaX;
        int areaY;
        if(orientation == 90 || orientation == 270) {
            areaX = (int) event.getY();
            areaY = (int) event.getX();
        } else {
            areaX = (int) event.getX();
            areaY = (int) event.getY();
        }
        int distance = (int) distanceFromCenter(areaX, areaY, centerX, centerY);
        int minRadius = arcRadius - bottomAllowance;
        int maxRadius = arcRadius + topAllowance;
        return AppUtils.isInRange(distance, minRadius, maxRadius);
    }

    /**
     * With spacing 4, the first slice starts at 90 - 20 - 2 = 68 degrees, so each dot owns a
     * 4-degree slice centered on it. A tap at 90 degrees lands in slice 5 and gives 0, 72 degrees
     * gives slice 1 and 4, and 100 degrees gives slice 8 and -3. The result is clamped to five
     * steps either way.
     */
    private int computeIntensityDelta(MotionEvent event) {
        if(orientation == 90 || orientation == 270) {
            // A copy is made because it is recycled below, leaving the caller's event usable.
            event = MotionEvent.obtain(0, 0, 0, event.getX(), event.getY(), 0);
        } else {
            event = MotionEvent.obtain(event);
        }
        int dotsPerHemisphere = 5;
        int firstDotAngle = (int)(90.0f - dotsPerHemisphere * dotSpacingValue - ((int)dotSpacingValue >> 1));
        int startDotIndex = (int)((angleOf(event) - firstDotAngle) / dotSpacingValue);
        event.recycle();
        int centerIndex = dotsPerHemisphere;
        int indexDelta = centerIndex - startDotIndex;
        return AppUtils.clamp(indexDelta, -dotsPerHemisphere, dotsPerHemisphere);
    }

    private void loadColors() {
        Resources resources = context.getResources();
        dotColors = resources.getIntArray(R.array.beauty_intensity_dot_color);
        centerNumberColor = resources.getColor(R.color.beauty_intensity_center_number_color, null);
    }

    /**
     * Angle in degrees from 0 to 180 around the arc center: a point straight above gives 90 and
     * points to its right give less. Rotated orientations use the event's y, mirrored, as the
     * horizontal coordinate.
     */
    private float angleOf(MotionEvent event) {
        double c;
        double adjX;

        if (this.orientation == 90 || this.orientation == 270) {
            float eventY = event.getY();
            c = distanceFromCenter((int)eventY, (int)event.getX(), centerX, centerY);
            adjX = centerX - eventY;
        } else {
            float eventX = event.getX();
            c = distanceFromCenter((int)eventX, (int)event.getY(), centerX, centerY);
            adjX = eventX - centerX;
        }
        return (float)(Math.acos(adjX / c) * 180.0 / Math.PI);
    }

    private void loadCenterTextSizes() {
        Resources resources = context.getResources();
        centerTextSize = resources.getDimensionPixelSize(R.dimen.beautylive_beauty_intensity_center_number_text_size);
        numberTextSize = resources.getDimensionPixelSize(R.dimen.beautylive_beauty_intensity_number_text_size);
    }

    /**
     * Loads unscaled resource values; updateScale calls this again before multiplying.
     */
    private void loadDimensions() {
        Resources resources = context.getResources();
        largeDotRadius = resources.getDimensionPixelSize(R.dimen.beauty_intensity_bottom_large_dot_radius);
        smallDotRadius = resources.getDimensionPixelSize(R.dimen.beauty_intensity_bottom_small_dot_radius);
        smallDotColor = resources.getColor(R.color.beauty_intensity_bottom_small_dot_color, null);
        dotMarginBottom = resources.getDimensionPixelSize(R.dimen.beauty_intensity_bottom_dot_margin_bottom);
        numberMarginDot = resources.getDimensionPixelSize(R.dimen.beauty_intensity_number_margin_dot);
        arrowMarginRight = resources.getDimensionPixelSize(R.dimen.beauty_intensity_bar_arrow_margin_right);
        arrowMarginBottom = resources.getDimensionPixelSize(R.dimen.beauty_intensity_bar_arrow_margin_bottom);
        highArrow = context.getDrawable(R.drawable.asus_live_floating_button_beauty_level_high);
        lowArrow = context.getDrawable(R.drawable.asus_live_floating_button_beauty_level_low);
        lowArrowWidth = lowArrow.getIntrinsicWidth();
        lowArrowHeight = lowArrow.getIntrinsicHeight();
        arcRadius = resources.getDimensionPixelSize(R.dimen.beautylive_beauty_intensity_bar_arc_radius);
        topAllowance = resources.getDimensionPixelSize(R.dimen.beauty_intensity_valid_scroll_area_top_allowance);
        bottomAllowance = resources.getDimensionPixelSize(R.dimen.beauty_intensity_valid_scroll_area_bottom_allowance);
        dotAlphaWhenScrolling = resources.getInteger(R.integer.beauty_intensity_dot_alpha_when_scrolling);
        roundPinkMarginTop = resources.getDimensionPixelSize(R.dimen.beauty_intensity_round_pink_margin_top);
        roundPink = context.getDrawable(R.drawable.asus_live_floating_button_round_pink);
        roundPinkWidth = roundPink.getIntrinsicWidth();
        roundPinkHeight = roundPink.getIntrinsicHeight();
        designedWidth = resources.getDimensionPixelSize(R.dimen.beauty_intensity_ui_designed_width);
    }

    private void finishScroll() {
        resetScrollState(true);
    }

    private int getLargestIndex()
    {
        return getRangeSize() - 1;
    }

    private int getSmallestIndex()
    {
        return 0;
    }

    /**
     * Colors are picked symmetrically around the middle of dotColors: with 11 colors, difference
     * -2 uses entry 3. An index outside the array falls back to entry 0.
     */
    private void setupTextPaint(int difference) {
        int colorArrayIndex = (dotColors.length >> 1) + difference;
        if ((colorArrayIndex < 0) || (colorArrayIndex >= dotColors.length)) {
            textPaint.setColor(dotColors[0]);
        } else {
            textPaint.setColor(dotColors[colorArrayIndex]);
        }
        if (difference == 0) {
            textPaint.setTextSize(centerTextSize);
        } else {
            textPaint.setTextSize(numberTextSize);
        }
    }

    public void stopScrolling() {
        scrollAnimator.stop();
    }

    /**
     * Asks the parent not to intercept, so drags stay on the dial, and consumes every event. For
     * the two action codes checked, drag state is reset unless an animation is running, before the
     * gesture detector sees the event.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        super.dispatchTouchEvent(event);
        int action = event.getAction();
        if ((action == 1) || (action == 3)) {
            if ((touchAccepted) && (!scrollAnimator.isScrolling())) {
                finishScroll();
            }
            invalidate();
        }
        gestureDetector.onTouchEvent(event);
        if (touchListener != null) {
            touchListener.onTouch(this, event);
        }
        return true;
    }

    protected int getRangeSize() {
        return intensityRange.length;
    }

    /**
     * For the rotated orientations the canvas is turned back and shifted, so the drawing code
     * below works in logical coordinates.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        if (orientation == 90 || orientation == 270) {
            canvas.rotate(-orientation);
            if (orientation == 270) {
                canvas.translate(0, -viewHeight);
            } else {
                canvas.translate(-viewWidth, 0);
            }
        }
        textPaint.setColor(smallDotColor);
        canvas.save();
        // The background track is 140 small dots 0.5 degrees apart, starting at -35 degrees, so it
        // spans 70 degrees centered on the top of the arc.
        canvas.rotate(35.0f - 70.0f, centerX, centerY);
        for (int i = 0; i < 140; i++) {
            canvas.drawCircle(viewWidth >> 1, viewHeight - dotMarginBottom, smallDotRadius, textPaint);
            canvas.rotate(0.5f, centerX, centerY);
        }
        canvas.restore();

        int intensityCount = intensityRange.length;
        // Draws at most 11 numbered dots, five on each side of the active one, and skips indices
        // outside the range.
        for (int i = activeIndex + 5; i >= activeIndex - 5; i--) {
            if (i >= 0 && i < intensityCount) {
                int difference = i - activeIndex;
                setupTextPaint(difference);
                float rotateAngle = dotSpacingValue * difference;
                String numberContent = String.valueOf(i);
                int xNumberOffset = (int)textPaint.measureText(numberContent);
                canvas.save();
                canvas.rotate(rotateAngle + scrollRemainder, centerX, centerY);
                canvas.drawCircle(viewWidth >> 1, viewHeight - dotMarginBottom, largeDotRadius, textPaint);
                // The dot is already painted in its ring color; only the center label switches to
                // centerNumberColor.
                if (difference == 0) {
                    textPaint.setColor(centerNumberColor);
                }
                // The shift binds after the subtraction, so this is (viewWidth - textWidth) / 2,
                // which centers the label.
                canvas.drawText(numberContent, viewWidth - xNumberOffset >> 1,
                        viewHeight - dotMarginBottom - numberMarginDot, textPaint);
                canvas.restore();
            }
        }
        int arrowWidth = lowArrowWidth;
        int arrowHeight = lowArrowHeight;
        int arrowStartX = arrowMarginRight;
        int arrowStartY = viewHeight - arrowMarginBottom;
        lowArrow.setBounds(arrowStartX, arrowStartY - arrowHeight, arrowStartX + arrowWidth, arrowStartY);
        lowArrow.draw(canvas);
        highArrow.setBounds(viewWidth - arrowMarginRight - arrowWidth, arrowStartY - arrowHeight, arrowWidth + (viewWidth -
                arrowMarginRight - arrowWidth), arrowStartY);
        highArrow.draw(canvas);
        int roundPinkWidth = this.roundPinkWidth;
        int roundPinkHeight = this.roundPinkHeight;
        int roundPinkStartX = viewWidth - this.roundPinkWidth >> 1;
        roundPink.setBounds(roundPinkStartX, roundPinkMarginTop, roundPinkWidth + roundPinkStartX, roundPinkMarginTop + roundPinkHeight);
        roundPink.draw(canvas);
        canvas.restore();
    }

    /**
     * updateScale must come first because centerY uses the scaled arcRadius and dotMarginBottom.
     * The center lies arcRadius below the dot row, which puts the active dot at the top of the
     * circle.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (orientation == 90 || orientation == 270) {
            viewWidth = getHeight();
            viewHeight = getWidth();
        } else {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
        updateScale();
        centerX = viewWidth >> 1;
        centerY = (viewHeight + arcRadius) - dotMarginBottom;
    }

    /**
     * Keeps a fixed aspect ratio and derives the short side from the long one: a width of 1080
     * gives a height of 399.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (orientation == 90 || orientation == 270) {
            width = Math.round(height * 0.36944443f);
        } else {
            height = Math.round(width * 0.36944443f);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Setting the current index again is ignored, so the listener sees each change once.
     */
    public void setActiveIntensityIndex(int index) {
        if (activeIndex != index) {
            activeIndex = index;
            if(changeListener != null) {
                changeListener.onIntensityChanged(getContext(), activeIndex);
            }
        }
    }

    /**
     * Null is ignored. The array is kept as given, and the active index is clamped into the new
     * range: index 7 with a 5-entry range becomes 4, and the listener fires.
     */
    public void setIntensityRange(int[] range) {
        if (range != null) {
            intensityRange = range;
            setActiveIntensityIndex(AppUtils.clamp(activeIndex, getSmallestIndex(), getLargestIndex()));
            invalidate();
        }
    }

    public void setOnIntensityChangeListener(IntensityChangeListener listener) {
        changeListener = listener;
    }

    /**
     * The listener is stored and called from dispatchTouchEvent after the dial's own handling, and
     * its return value is ignored.
     */
    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public interface IntensityChangeListener {
        void onIntensityChanged(Context context, int level);
    }

    private class IntensityGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Each down decides whether the whole gesture is accepted. An accepted one stops any
         * running animation and records the index the drag counts from.
         */
        public boolean onDown(MotionEvent event)  {
            touchAccepted = isInScrollArea(event);
            if (touchAccepted) {
                startIndex = activeIndex;
                stopScrolling();
            }
            return touchAccepted;
        }

        public boolean onScroll(MotionEvent oldEvent, MotionEvent newEvent, float deltaX, float deltaY) {
            if (touchAccepted) {
                return handleScroll(oldEvent, newEvent);
            }
            return false;
        }

        public boolean onSingleTapUp(MotionEvent event) {
            if (touchAccepted) {
                handleTap(event);
            }
            return true;
        }
    }

    /**
     * Animates a tap by moving a point in a straight line and feeding each position to
     * handleScroll, over 800 ms.
     */
    private class ScrollAnimator implements Runnable
    {
        protected final OverScroller scroller;
        public ScrollAnimator(OverScroller overScroller)
        {
            scroller = overScroller;
        }

        /**
         * For angle a, the start point sits arcRadius times sin(a) to the side of the top of the
         * arc and arcRadius times (1 - cos(a)) below it, so its angle from the center is 90 - a.
         * Moving back to the top therefore accumulates a degrees: 8 degrees with spacing 4 adds 2
         * to startIndex.
         */
        public void scrollToAngle(int angle)
        {
            double angleRadian = angle * 3.141592653589793D / 180.0D;

            int sideDelta = (int)(arcRadius * Math.sin(angleRadian));
            int upDownDelta = (int)(arcRadius * (1.0D - Math.cos(angle * 3.141592653589793D / 180.0D)));
            int targetX, targetY, startX, startY;

            if(orientation == 90 || orientation == 270) {
                startX = centerY - arcRadius;
                startY = viewWidth >> 1;
                targetX = startX + upDownDelta;
                targetY = startY - sideDelta;
            } else {
                startX = viewWidth >> 1;
                startY = centerY - arcRadius;
                targetX = startX + sideDelta;
                targetY = startY + upDownDelta;
            }
            startScroll(targetX, targetY, startX - targetX, startY - targetY);
        }

        public void startScroll(int targetX, int targetY, int distX, int distY) {
            scroller.startScroll(targetX, targetY, distX, distY, 800);
            // The synthetic old event sits at the start point, so handleScroll measures angles
            // from there.
            scrollEvent = MotionEvent.obtain(0, 0, 0, targetX, targetY, 0);
            post(this);
        }

        /**
         * dispatchTouchEvent checks this so that lifting the finger does not reset state during an
         * animation.
         */
        boolean isScrolling() {
            return !scroller.isFinished();
        }

        /**
         * Acts only while running; drag state is reset but the remainder is kept.
         */
        void stop() {
            if(!scroller.isFinished()) {
                scroller.forceFinished(true);
                resetScrollState(false);
            }
        }

        /**
         * Each frame feeds the current position to handleScroll, then advances the scroller and
         * reposts itself. Once finished, it releases the synthetic event, resets drag state and
         * redraws.
         */
        public void run() {
            if (scroller.isFinished()) {
                removeCallbacks(this);
                scrollEvent.recycle();
                scrollEvent = null;
                resetScrollState(false);
                postInvalidate();
            } else {
                MotionEvent event = MotionEvent.obtain(0, 0, 0, scroller.getCurrX(), scroller.getCurrY(), 0);
                handleScroll(scrollEvent, event );
                event.recycle();
                if(scroller.computeScrollOffset()) {
                    post(this);
                }
            }
        }
    }
}
