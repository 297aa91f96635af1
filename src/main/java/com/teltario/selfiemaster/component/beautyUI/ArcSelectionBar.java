/*
 * Turns drags, flings and taps on a half-disc into a selected index. Events reach a
 * GestureDetector through dispatchTouchEvent. Drags, and OverScroller motion replayed as synthetic
 * events, both go through handleScroll, which converts the angle change around the arc centre into
 * whole stepAngle steps plus a leftover snapOffset, clamps the index and notifies the listener.
 * Show and hide animators drive animFraction for drawing. initialize must run before touches
 * arrive, because it creates the detector, animators and scroller. Orientation 90 or 270 swaps
 * width and height throughout.
 */
package com.teltario.selfiemaster.component.beautyUI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.OverScroller;

import com.teltario.selfiemaster.AttrIds;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.AppUtils;

public class ArcSelectionBar extends ImageView {
    protected int designedWidth;
    protected float scaleFactor = 1.0f;
    protected int centerX;
    protected int centerY;
    protected int barWidth;
    protected int barHeight;
    protected int arcRadius;
    /**
     * Number of items drawn around the selection; 11 means five on each side.
     */
    protected int visibleCount = 11;
    protected int selectedIndex = 0;
    protected int startIndex = 0;
    protected boolean touching = false;
    /**
     * Degrees of arc per index step.
     */
    protected float stepAngle = 5f;
    /**
     * Leftover rotation, in degrees, between the finger and the nearest whole step. It stays
     * within half a step either way and is added to each item's rotation, so items follow the
     * finger between steps.
     */
    protected float snapOffset;
    /**
     * Angle of the previous scroll event; -1 means none yet, which makes handleScroll seed it from
     * the gesture's first event.
     */
    protected float lastAngle = -1;
    /**
     * Total angle dragged since the gesture or replayed scroll began, measured relative to
     * startIndex.
     */
    protected float accumulatedAngle = 0;
    private GestureDetector gestureDetector = null;
    private MotionEvent flingEvent;
    private ScrollRunnable flingRunnable;
    private boolean scrollAllowed = true;
    private int topAllowance;
    private int bottomAllowance;
    protected int backgroundColor;
    protected OnSelectionChangeListener selectionListener;
    protected int animDuration = 200;
    /**
     * Highlight progress from 0 to 1; set to -1 on a release that made no show progress.
     */
    protected float animFraction = 0f;
    /**
     * Set when the show animation starts; when still set at release, the hide animation runs.
     */
    private boolean revertPending = false;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    protected boolean reversed = false;
    /**
     * Rotation state for onDraw: while currentAngle differs from targetAngle, onDraw keeps
     * redrawing until animEndTime.
     */
    protected int currentAngle = 0;
    protected int startAngle = 0;
    protected int targetAngle = 0;
    protected long animStartTime = 0;
    protected long animEndTime = 0;
    /**
     * Orientation from the layout attribute; 90 and 270 select the vertical layout.
     */
    protected int counterClockwiseDegree = 0;

    public ArcSelectionBar(Context context) {
        super(context);
    }

    public ArcSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray intArr = context.obtainStyledAttributes(attrs,  AttrIds.BeautyStyleable.BeautySelectionBar);
        // Reads the first attribute of the styleable array and defaults to 0, the horizontal
        // layout.
        counterClockwiseDegree = intArr.getInteger(0, 0);
        intArr.recycle();
    }

    private double distance(int x1, int y1, int x2, int y2) {
        int x = x1 - x2;
        int y = y1 - y2;
        return Math.sqrt(x * x + y * y);
    }

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureHandler(),null);
        // With long press disabled, holding still before dragging does not enter long-press mode,
        // which would stop scroll callbacks for that gesture.
        gestureDetector.setIsLongpressEnabled(false);
    }

    private boolean isTouchAllowed(MotionEvent event) {
        return true;
    }

    private void initScroller(Context context) {
        OverScroller scroller = new OverScroller(context);
        flingRunnable = new ScrollRunnable(scroller);
    }

    private void handleTap(MotionEvent motionEvent) {
        if (!isTouchAllowed(motionEvent)) {
            return;
        }
        // Tap scrolls are counted from the current selection.
        startIndex = selectedIndex;
        float snappedAngle = snapAngle(motionEvent);
        // Replays a scroll from the tapped point to the top of the arc, so the index moves by the
        // snapped angle divided by stepAngle.
        flingRunnable.scrollToAngle(snappedAngle);
    }

    private void createAnimators() {
        hideAnimator = createHideAnimator();
        showAnimator = createShowAnimator();
    }

    private void updateScale() {
        // Example: a bar 540 wide with a designed width of 1080 gives 0.5. A zero width before
        // layout gives 0, which is skipped, as is an unchanged factor.
        float preferredScale = barWidth / (float) designedWidth;
        if ((preferredScale != 0) && (preferredScale != scaleFactor)) {
            scaleFactor = preferredScale;
            this.applyScale();
        }
    }

    private void resetScrollState() {
        // Clears drag progress so the next gesture or replayed scroll starts from zero.
        snapOffset = 0;
        accumulatedAngle = 0f;
        lastAngle = -1;
    }

    /**
     * Returns the angle in degrees from the positive x axis to the line from the arc centre to the
     * touch, as the acos of the horizontal offset over the distance. A point 50 px right of centre
     * and 100 px away gives acos(0.5) = 60; straight above gives 90, and left of centre gives more
     * than 90. The vertical branch swaps the coordinates.
     */
    protected float computeAngle(MotionEvent motionEvent) {
        double denom;
        double nume;
        if ((counterClockwiseDegree == 90) || (counterClockwiseDegree == 270)) {
            float y = motionEvent.getY();
            float x = motionEvent.getX();
            denom = this.distance((int) y, (int) x, centerX, centerY);
            nume = centerX - y;
        } else {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            denom = this.distance((int) x, (int) y, centerX, centerY);
            nume = x - centerX;
        }
        return (float) (Math.acos(nume / denom) * 180 / Math.PI);
    }

    protected ValueAnimator createShowAnimator() {
        // Counts from 0 to 1 after a 200 ms delay. A release inside the delay cancels it with
        // animFraction still 0, so no hide animation follows.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float floatValue = (Float) animation.getAnimatedValue();
                setAnimatorValueAndInvalidate(floatValue);
            }
        });
        animator.setStartDelay(200);
        return animator;
    }

    protected void updateIndex(int index) {
        // Notifies only on a real change, so repeated events on the same index do not fire again.
        if (selectedIndex != index) {
            selectedIndex = index;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selectedIndex);
            }
        }
    }

    protected void initialize(Context context) {
        // Dimensions load first; subclasses extend loadDimensions and initialize to add their own
        // resources.
        loadDimensions(context);
        initGestureDetector(context);
        createAnimators();
        initScroller(context);
    }

    /**
     * Each call adds the angle moved since the previous event to accumulatedAngle and derives the
     * index from startIndex plus the rounded step count. With step 5 and accumulated 8, floored is
     * 1 and rounded is 2, giving index startIndex+2 and snapOffset 10−8=2. Returns true so the
     * detector treats the scroll as consumed.
     */
    protected boolean handleScroll(MotionEvent previousEvent, MotionEvent currentEvent) {
        int originalStartIndex = startIndex;
        if (lastAngle == -1) {
            lastAngle = this.computeAngle(previousEvent);
        }
        float currentAngle = this.computeAngle(currentEvent);
        float deltaAngle = currentAngle - lastAngle;
        accumulatedAngle += deltaAngle;
        int flooredSteps = (int) (accumulatedAngle / stepAngle);
        int roundedSteps = Math.round(accumulatedAngle / stepAngle);
        snapOffset = flooredSteps * stepAngle - accumulatedAngle;
        // snapOffset starts as floored*step−accumulated and is moved by one step when rounding
        // went the other way. It therefore always ends as roundedSteps*stepAngle−accumulatedAngle:
        // -3 becomes 2 in the example above.
        if (roundedSteps != flooredSteps) {
            if (snapOffset < 0) {
                snapOffset += stepAngle;
            } else {
                snapOffset -= stepAngle;
            }
        }
        int targetIndex = roundedSteps + originalStartIndex;
        int stepDelta = flooredSteps + originalStartIndex;
        int minIndex = getSmallestIndex();
        int maxIndex = getLargestIndex();
        int clampedIndex = AppUtils.clamp(targetIndex, minIndex, maxIndex);
        // At the lower bound within range, a positive offset is zeroed so items cannot drift past
        // the first one. Past the bound, accumulatedAngle is pulled back by whole steps: with
        // start 0 and accumulated -12, floored is -2, adjustStep is 2 and accumulated becomes -2,
        // so reversing direction responds at once.
        if (clampedIndex == minIndex) {
            if (targetIndex >= minIndex) {
                if (snapOffset > 0) {
                    snapOffset = 0;
                }
            } else {
                int adjustStep = clampedIndex - stepDelta;
                accumulatedAngle += adjustStep * stepAngle;
                snapOffset = 0;
            }
        } else if (clampedIndex == maxIndex) {
            if (targetIndex <= maxIndex) {
                if (snapOffset < 0) {
                    snapOffset = 0;
                }
            } else {
                int adjustStep = clampedIndex - stepDelta;
                accumulatedAngle += adjustStep * stepAngle;
                snapOffset = 0;
            }
        }

        updateIndex(clampedIndex);
        invalidate();
        // Stored so the next event measures only new movement.
        lastAngle = currentAngle;
        return true;
    }

    protected float snapAngle(MotionEvent motionEvent) {
        float angle = computeAngle(motionEvent);
        // Converts a touch to degrees away from the top of the arc, rounded to whole steps. With
        // step 5, an acos angle of 80 gives 10 and 83 gives 5, since 7/5 rounds to 1.
        return Math.round((90 - angle) / stepAngle) * stepAngle;
    }

    protected ValueAnimator createHideAnimator() {
        // Counts from 1 to 0 with no delay.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float floatValue = (Float) animation.getAnimatedValue();
                setAnimatorValueAndInvalidate(floatValue);
            }
        });
        return animator;
    }

    protected void loadDimensions(Context context) {
        // Reads unscaled sizes; applyScale later rescales them by the ratio to designedWidth.
        designedWidth = context.getResources().getDimensionPixelSize(R.dimen.beauty_intensity_ui_designed_width);
        arcRadius = context.getResources().getDimensionPixelSize(R.dimen.camera_video_beauty_intensity_bar_arc_radius);
        topAllowance = context.getResources().getDimensionPixelSize(R.dimen.beauty_intensity_valid_scroll_area_top_allowance);
        bottomAllowance = context.getResources().getDimensionPixelSize(R.dimen.beauty_intensity_valid_scroll_area_bottom_allowance);
        backgroundColor = context.getResources().getColor(R.color.beauty_bar_background_color, null);
    }

    protected void applyScale() {
        // Recomputes from resource values rather than from the current fields, so repeated
        // rescaling does not compound.
        arcRadius = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.camera_video_beauty_intensity_bar_arc_radius));
        topAllowance = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.beauty_intensity_valid_scroll_area_top_allowance));
        bottomAllowance = Math.round(scaleFactor * getResources().getDimensionPixelSize(R.dimen.beauty_intensity_valid_scroll_area_bottom_allowance));
    }

    protected void beginInteraction() {
        // Starts growing the highlight and marks that release should shrink it again.
        showAnimator.start();
        revertPending = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Keeps parents from intercepting, so drags along the arc stay with this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        super.dispatchTouchEvent(event);
        int actionCode = event.getAction();
        if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL) {
            // State is kept while the scroller runs, because the running scroll keeps feeding
            // handleScroll with the same accumulated angle.
            if (scrollAllowed && !flingRunnable.isScrolling()) {
                resetScrollState();
            }
            touching = false;
            showAnimator.cancel();
            // The hide animation runs only if the show animation made progress. Otherwise
            // animFraction becomes -1, so the subclass highlight radius (highlightRadius times
            // animFraction) is not positive and nothing is drawn.
            if (animFraction > 0 && revertPending) {
                hideAnimator.start();
                revertPending = false;
            } else {
                animFraction = -1.0F;
            }
            invalidate();
        }
        // The detector sees the event only after the release handling above, so its fling and tap
        // callbacks start from the reset scroll state.
        gestureDetector.onTouchEvent(event);
        // Always consumes the event, so the view receives the rest of each gesture.
        return true;
    }

    public void stopFling() {
        flingRunnable.cancelScroll();
    }

    protected int getLargestIndex() {
        // Returns -1 with the base's empty range; subclasses override getRangeSize.
        return getRangeSize() - 1;
    }

    protected int getRangeSize() {
        return 0;
    }

    protected int getSmallestIndex() {
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to animate once the rotation has reached its target.
        if (currentAngle == targetAngle) {
            return;
        }
        long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        if(currentTimeMillis < animEndTime) {
            int timePassed = (int) (currentTimeMillis - animStartTime);
            // rotates at 270 degrees per second
            int rotateDegrees = startAngle + (reversed ? timePassed : -timePassed) * 270 / 1000;
            // Wraps into 0..359. For example, 500 ms not reversed from startAngle 0 gives -135,
            // which becomes 225; 400 would become 40.
            currentAngle = (rotateDegrees >= 0) ? rotateDegrees % 360 : rotateDegrees % 360 + 360;
            invalidate();
        } else {
            // Lands exactly on the target once time runs out, which ends the redraw loop.
            currentAngle = targetAngle;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Vertical orientations measure the bar along the view's height, so barWidth and barHeight
        // are in the rotated frame that drawing uses.
        if ((counterClockwiseDegree == 90) || (counterClockwiseDegree == 270)) {
            barWidth = getHeight();
            barHeight = getWidth();
        } else {
            barWidth = getWidth();
            barHeight = getHeight();
        }

        this.updateScale();
        // Places the centre arcRadius below the top edge, so the circle's top touches the bar
        // edge.
        centerX = barWidth >> 1;
        centerY = arcRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Derives the short side from the long side by a fixed ratio; for example, a width of 1080
        // gives a height of 207.
        if ((counterClockwiseDegree == 90) || (counterClockwiseDegree == 270))
            width = Math.round(height * 0.19166666F);
        else
            height = Math.round(width * 0.19166666F);

        setMeasuredDimension(width, height);
    }

    protected void setAnimatorValueAndInvalidate(float value) {
        animFraction = value;
        invalidate();
    }

    public void setCounterClockwiseDegree(int counterClockwiseDegree) {
        // Only stored; it affects the next measure, layout and touch.
        this.counterClockwiseDegree = counterClockwiseDegree;
    }

    /**
     * Moves the selection without notifying the listener, unlike updateIndex.
     */
    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            invalidate();
        }
    }

    public void setSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Drags are counted from the selection at finger-down.
            startIndex = selectedIndex;
            scrollAllowed = isTouchAllowed(motionEvent);

            if (scrollAllowed) {
                touching = true;
                // A new touch stops any running fling or tap scroll and clears its progress.
                stopFling();
                beginInteraction();
            }
            return scrollAllowed;
        }

        @Override
        public boolean onFling(MotionEvent previousEvent, MotionEvent currentEvent, float velocityX, float velocityY) {
            if (flingRunnable == null) {
                return false;
            }
            // Fling motion is counted from the current selection and replayed from the top of the
            // arc.
            startIndex = selectedIndex;
            showAnimator.pause();
            revertPending = false;
            flingRunnable.fling(velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent previousEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
            // Ignores the distance arguments; handleScroll works from the event positions.
            return scrollAllowed && handleScroll(previousEvent, currentEvent);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            if (scrollAllowed) {
                showAnimator.pause();
                revertPending = false;
                handleTap(motionEvent);
            }
            return true;
        }
    }

    /**
     * Drives programmatic motion. fling and startScroll set up the OverScroller plus a fixed start
     * event; run, posted to the view each frame, feeds the scroller's current point through
     * handleScroll against that start event until the scroller finishes.
     */
    private class ScrollRunnable implements Runnable {
        protected final OverScroller scroller;

        public ScrollRunnable(OverScroller overScroller) {
            scroller = overScroller;
        }

        public void scrollToAngle(float angle) {
            // Converts degrees to radians. The point that far from the top of the arc lies r·sinθ
            // to the side and r(1−cosθ) below the top: with r 200 and 30°, that is 100 and about
            // 26.
            double pi = angle * Math.PI / 180;

            double deltaX = arcRadius * Math.sin(pi);
            double deltaY = arcRadius * (1 - Math.cos(pi));

            int startX;
            int startY;
            int finalX;
            int finalY;
            if ((counterClockwiseDegree == 90) || (counterClockwiseDegree == 270)) {
                startX = 0;
                startY = barWidth >> 1;
                finalX = (int)deltaY;
                finalY = startY - (int)deltaX;
            } else {
                startX = barWidth >> 1;
                startY = 0;
                finalX = startX + (int)deltaX;
                finalY = startY + (int)deltaY;
            }
            // Scrolls from the tapped point back to the top centre, so handleScroll sees the angle
            // change by exactly the snapped amount.
            flingRunnable.startScroll(finalX, finalY, startX - finalX, startY - finalY);
        }

        public void fling(float velocityX, float velocityY) {
            int startX;
            int startY;
            int maxX;
            int minY;
            int minX;
            int maxY;
            // Starts at the top of the arc and bounds motion to a box extending arcRadius around
            // it on each axis.
            if ((counterClockwiseDegree == 90) || (counterClockwiseDegree == 270)) {
                startX = 0;
                startY = barWidth >> 1;
                maxX = arcRadius << 1;
                minX = 0;
                minY = startY - arcRadius;
                maxY = startY + arcRadius;
            } else {
                startX = barWidth >> 1;
                startY = 0;
                maxX = startX + arcRadius;
                minX = startX - arcRadius;
                minY = 0;
                maxY = arcRadius << 1;
            }
            scroller.fling(startX, startY, (int)velocityX, (int)velocityY, minX, maxX, minY, maxY);
            // Fixed reference event at the start point; handleScroll seeds lastAngle from it on
            // the first frame.
            flingEvent = MotionEvent.obtain(0L, 0L, 0, startX, startY, 0);
            post(this);
        }

        public void startScroll(int startX, int startY, int dx, int dy) {
            // Tap scrolls take 800 ms.
            scroller.startScroll(startX, startY, dx, dy, 800);
            flingEvent = MotionEvent.obtain(0L, 0L, 0, startX, startY, 0);
            post(this);
        }

        boolean isScrolling() {
            return !scroller.isFinished();
        }

        void cancelScroll() {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
                resetScrollState();
            }
        }

        @Override
        public void run() {
            // On finish, recycles the reference event, clears drag progress and redraws.
            if (scroller.isFinished()) {
                removeCallbacks(this);
                flingEvent.recycle();
                flingEvent = null;
                resetScrollState();
                postInvalidate();
                return;
            }

            // Synthetic event at the scroller's position, recycled right after because
            // handleScroll keeps only its angle.
            MotionEvent currentEventInstance = MotionEvent.obtain(0L, 0L, 0,
                    scroller.getCurrX(), scroller.getCurrY(), 0);
            handleScroll(flingEvent, currentEventInstance);
            currentEventInstance.recycle();

            // Advances the scroller to the next position for the following frame, and reposts
            // while it reports motion.
            if (scroller.computeScrollOffset()) {
                post(this);
            }
        }
    }

    public interface OnSelectionChangeListener {
        /**
         * Called from updateIndex with the new index whenever a drag, fling or tap changes the
         * selection.
         */
        void onSelectionChanged(int index);
    }
}
