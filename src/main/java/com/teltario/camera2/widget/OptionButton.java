/*
 * An image button that draws its image, or its background when no image is set, rotated to a mode
 * angle, optionally animating between angles at a fixed speed and tinting the drawable while
 * drawing. setMode computes a normalized target angle, the shorter turning direction, and the
 * animation start and end times. onDraw applies the tint and calls drawRotated, which advances
 * currentAngle from those times and transforms the canvas; it then draws, clears the tint and
 * restores the canvas. drawRotated calls invalidate while an animation is in progress, so each
 * frame schedules the next. Styled attributes read in the constructor set tint, alpha, rotation
 * and display options.
 */
package com.teltario.camera2.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.teltario.selfiemaster.AttrIds;
import com.teltario.selfiemaster.R;

/**
 * OptionButton is the option item for camera.
 */
public class OptionButton extends ImageButton implements ModeSettable {

    /**
     * Display mode for setting image or text.
     */
    public enum DisplayMode {
        IMAGE,
        TEXT,
        IMAGE_TEXT_LINE
    }

    // -1 means no tint color is set
    protected int tintColor = -1;
    /**
     * Built from tintColor in the constructor; when non-null, onDraw sets it on the drawable only
     * for the duration of each draw.
     */
    protected ColorFilter tintFilter = null;
    protected ColorFilter overlayFilter = null;
    protected boolean dimmed = false;
    protected int alphaPercent = 0;
    protected int alpha = 0;
    protected boolean rotationEnabled = true;
    protected boolean animated = true;
    protected boolean rotateWithActivity = true;
    /**
     * Added to every mode angle in setMode. When rotateWithActivity is set, it is replaced by the
     * activity orientation: 0 for portrait, 90 for landscape.
     */
    protected int rotationOffset = 90;
    protected Drawable iconDrawable = null;
    protected Drawable secondaryDrawable = null;
    protected DisplayMode displayMode = DisplayMode.IMAGE;
    protected boolean borderless = false;

    // For drawRotated
    protected int currentAngle = 0;
    /**
     * startAngle and animStartTime anchor the animation; drawRotated derives currentAngle from
     * them instead of stepping it per frame.
     */
    protected int startAngle = 0;
    protected int targetAngle = -1;
    /**
     * True when the shorter path to targetAngle increases the angle; drawRotated then adds the
     * elapsed degrees instead of subtracting them.
     */
    protected boolean reverseDirection = false;
    protected long animStartTime = 0;
    protected long animEndTime = 0;
    /**
     * When true, invalidateDrawable swallows drawable invalidation requests.
     */
    protected boolean invalidateBlocked;

    /**
     * The constructor to create a {@link OptionButton}.
     *
     * @param context The context to access application's resources.
     * @param attrs The attribute set of this OptionButton view.
     */
    public OptionButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.optionButtonStyle);
    }

    /**
     * The constructor to create a {@link OptionButton}.
     *
     * @param context The context to access application's resources.
     * @param attrs The attribute set of this OptionButton view.
     * @param defStyle The default style.
     */
    public OptionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            // The indices passed to getInteger, getBoolean and getDrawable below are positions
            // within this styleable array, so they must match its attribute order.
            TypedArray t = context.obtainStyledAttributes(attrs, AttrIds.BeautyStyleable.OptionButton);
            if (t != null) {
                tintColor = t.getInteger(4, -1);
                if (tintColor != -1) {
                    tintFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                }
                alphaPercent = t.getInteger(5, 0);
                // Converts a percentage to the 0..255 scale with integer math; e.g. 50 gives 50 *
                // 255 / 100 = 127.
                alpha = alphaPercent * 255 / 100;
                rotationEnabled = t.getBoolean(7, true);
                animated = t.getBoolean(8, true);
                rotateWithActivity = t.getBoolean(0, true);
                iconDrawable = t.getDrawable(6);
                secondaryDrawable = t.getDrawable(1);
                borderless = t.getBoolean(10, false);
                int display = t.getInteger(9, 0);
                // The styled integer indexes the enum directly: 0 IMAGE, 1 TEXT, 2
                // IMAGE_TEXT_LINE. Any other value throws ArrayIndexOutOfBoundsException.
                displayMode = DisplayMode.values()[display];
                t.recycle();
            }
        }
        if (rotateWithActivity) {
            rotationOffset = getActivityOrientation();
        }
        // Start, current and target angles all take this value, so nothing animates before the
        // first setMode. E.g. in landscape with rotateWithActivity, the offset is 90 and the angle
        // is 90 + 90 = 180.
        int angle = rotationOffset + getActivityOrientation();
        currentAngle = angle;
        startAngle = angle;
        targetAngle = angle;
    }

    @Override
    public void setMode(int mode, boolean animated) {
        // Negative modes are ignored, as is any mode while rotation is disabled. A mode whose
        // angle equals the current target is also a no-op, so a running animation is not
        // restarted.
        if (this.rotationEnabled && mode >= 0) {
            int angle = mode + this.rotationOffset;
            // Normalizes into 0..359. The negative branch maps e.g. -90 to (-90 % 360) + 360 =
            // 270, because Java's remainder keeps the sign.
            if (angle >= 0) {
                angle = angle % 360;
            } else {
                angle = (angle % 360) + 360;
            }

            if (angle != this.targetAngle) {
                this.targetAngle = angle;
                // The new animation starts from wherever the previous one had reached, so an
                // interrupted rotation continues from its current angle.
                this.startAngle = this.currentAngle;
                this.animStartTime = AnimationUtils.currentAnimationTimeMillis();
                // Delta is folded into -179..180 so the button takes the shorter way round. From
                // current 0 to target 270, the raw 270 becomes -90, a 90 degree turn the other
                // way.
                int delta = this.targetAngle - this.currentAngle;
                if (delta < 0) {
                    delta += 360;
                }
                if (delta > 180) {
                    delta = delta - 360;
                }
                this.reverseDirection = (delta >= 0);
                // Rotation speed is 270 degrees per second
                this.animEndTime = this.animStartTime + (Math.abs(delta) * 1000) / 270;
                // Starts the redraw chain; drawRotated keeps invalidating until animEndTime, e.g.
                // 333 ms after the start for a 90 degree turn (90 * 1000 / 270).
                invalidate();
            }
        }
    }

    /**
     * Applies the current rotation to the canvas before the drawable is drawn.
     *
     * @param canvas The canvas to draw to.
     * @param drawable The drawable to be drawn.
     */
    protected void drawRotated(Canvas canvas, Drawable drawable) {
        // With rotation disabled or no drawable, the canvas is left untransformed and currentAngle
        // does not advance.
        if (!this.rotationEnabled || drawable == null) {
            return;
        }

        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        // A drawable with empty bounds is skipped, which also keeps the fit-center division below
        // from dividing by zero.
        if (w == 0 || h == 0) {
            return;
        }
        if (this.animated) {
            if (this.currentAngle != this.targetAngle) {
                // The angle is recomputed from elapsed time rather than incremented, so dropped
                // frames don't slow the rotation.
                long time = AnimationUtils.currentAnimationTimeMillis();
                if (time < this.animEndTime) {
                    int timeDelta = (int) (time - this.animStartTime);
                    int delta = this.reverseDirection
                            ? timeDelta
                            : -timeDelta;
                    // Elapsed milliseconds become degrees at 270 per second; 200 ms gives 54
                    // degrees, added to or subtracted from startAngle depending on direction.
                    delta = delta * 270 / 1000;
                    int newAngle = this.startAngle + delta;
                    // Same normalization as in setMode; e.g. 0 - 54 = -54 becomes 306.
                    if (newAngle >= 0) {
                        this.currentAngle = newAngle % 360;
                    } else {
                        this.currentAngle = (newAngle % 360) + 360;
                    }
                    invalidate();
                } else {
                    // Once the end time has passed, the angle snaps to the target, absorbing
                    // rounding from the integer math.
                    this.currentAngle = this.targetAngle;
                }
            }
        } else {
            // Non-animated buttons jump straight to the target angle on the next draw.
            this.currentAngle = this.targetAngle;
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();

        int width = getWidth() - left - right;
        int height = getHeight() - top - bottom;

        // Under FIT_CENTER, a drawable larger than the padded content area is shrunk by the
        // smaller of the two ratios, keeping its aspect; e.g. 100x50 in an 80x80 area scales by
        // 0.8.
        if (getScaleType() == ImageView.ScaleType.FIT_CENTER && (width < w || height < h)) {
            float scale = Math.min((float) width / w, (float) height / h);
            canvas.scale(scale, scale, width / 2f, height / 2f);
        }

        // Moves the origin to the content center, rotates against the angle, then shifts back by
        // half the drawable size. A drawable whose bounds start at 0,0 thus ends up centered on
        // that point.
        canvas.translate(left + width / 2, top + height / 2);
        canvas.rotate(-this.currentAngle);
        canvas.translate(-w / 2, -h / 2);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * This method can get orientation for real activity.
     *
     * @return The orientation of activity.
     */
    public int getActivityOrientation() {
        // Maps the configuration's portrait and landscape constants to 0 and 90 degrees; any other
        // orientation value is returned unchanged.
        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 0;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 90;
        }
        return orientation;
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        if (!this.invalidateBlocked) {
            super.invalidateDrawable(dr);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An image set on the button takes precedence over the background as the drawable to tint,
        // rotate and draw.
        Drawable background = getBackground();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            background = drawable;
        }

        if (this.tintFilter != null && background != null) {
            if (background instanceof StateListDrawable) {
                // For a state list, only the drawable for the current state is tinted and drawn.
                background = ((StateListDrawable) background).getCurrent();
            }
            if (background != null) {
                if (this.tintFilter != null) {
                    background.setColorFilter(this.tintFilter);
                }
            }
        }

        // The canvas is saved only when drawRotated will transform it; otherwise the count is only
        // read and never restored.
        int saved = this.rotationEnabled ? canvas.save() : canvas.getSaveCount();

        drawRotated(canvas, background);

        if (!this.rotationEnabled) {
            // With rotation disabled, normal ImageButton drawing is used, with the tint still
            // applied.
            super.onDraw(canvas);
        } else if (background != null) {
            background.draw(canvas);
        }

        if (this.tintFilter != null && background != null) {
            // Clearing the filter afterwards limits the tint to this view's own draw call.
            background.setColorFilter(null);
        }

        if (this.rotationEnabled) {
            // Undoes the scale, translations and rotation applied by drawRotated.
            canvas.restoreToCount(saved);
        }
    }
}
