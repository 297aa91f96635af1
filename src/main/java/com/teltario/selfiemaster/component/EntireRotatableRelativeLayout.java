/*
 * A RelativeLayout that draws itself turned by an animated angle. rotateTo sets a target angle
 * normalized to 0–359 and picks the shorter way round, at 270 degrees per second. Each draw moves
 * the current angle by the elapsed time and asks for another frame until the target is reached,
 * then rotates the canvas about the view's centre.
 */
package com.teltario.selfiemaster.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class EntireRotatableRelativeLayout
        extends RelativeLayout
        implements Rotatable {
    private final static int ANIMATION_SPEED = 270; // 270 degrees per second
    private int currentAngle;
    private boolean clockwise;
    private int targetAngle;
    private int startAngle;
    private long endTime;
    private long startTime;

    public EntireRotatableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw unless this is cleared, and the rotation is applied in onDraw.
        setWillNotDraw(false);
    }

    @Override
    public void rotateTo(int degrees) {
        // Negative angles wrap into range; for example, -90 becomes -90 + 360 = 270.
        int targetAngleNormalized = degrees >= 0 ? degrees % 360 : degrees % 360 + 360;
        if (targetAngleNormalized == targetAngle)
            return;

        targetAngle = targetAngleNormalized;
        startAngle = currentAngle;
        startTime = AnimationUtils.currentAnimationTimeMillis();

        int diff = targetAngle - currentAngle;
        diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]

        // Make it in range [-179, 180]. That's the shortest distance between
        // the two angles
        diff = diff > 180 ? diff - 360 : diff;

        clockwise = (diff >= 0);
        // The duration is proportional to the angle; for example, 90 degrees takes 90 × 1000 / 270
        // = 333 ms.
        endTime = startTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;

        invalidate();
    }

    protected void rotateCanvas(Canvas canvas) {
        if (currentAngle != targetAngle) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            if (now < endTime) {
                int delta = (int) (now - startTime);
                delta = (clockwise) ? delta : -delta;
                // For example, 111 ms into a counter-clockwise turn from 0 gives -111 × 270 / 1000
                // = -29, so the new angle is 331.
                delta = delta * ANIMATION_SPEED / 1000;
                int newAngle = startAngle + delta;
                currentAngle = (newAngle >= 0) ? newAngle % 360
                        : newAngle % 360 + 360;
                // Asks for another frame so the animation continues until endTime.
                invalidate();
            } else {
                currentAngle = targetAngle;
            }
        }

        // The angle is negated so the content turns opposite to the given value, about the view's
        // centre.
        canvas.rotate(-currentAngle, getWidth() >> 1, getHeight() >> 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rotateCanvas(canvas);
        super.onDraw(canvas);
    }
}
