/*
 * An ImageView whose image turns smoothly to a given angle at 270 degrees per second. rotateTo
 * normalizes the target to 0–359, picks the shorter direction and sets an end time. Each onDraw
 * moves the current angle by the elapsed time, requests another frame until the target is reached,
 * then rotates the canvas about the centre before the image is drawn.
 */
package com.teltario.selfiemaster.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class RotationImageView
        extends ImageView
        implements Rotatable {
    private final static int ANIMATION_SPEED = 270; // 270 degrees per second
    private int currentAngle;
    private boolean clockwise;
    private int targetAngle;
    private int startAngle;
    private long endTime;
    private long startTime;

    public RotationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void rotateTo(int degrees) {
        // For example, -450 gives -450 % 360 = -90, plus 360, which is 270.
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
        // For example, 20 degrees takes 20 × 1000 / 270 = 74 ms.
        endTime = startTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;

        invalidate();
    }

    protected void rotateCanvas(Canvas canvas) {
        if (currentAngle != targetAngle) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            if (now < endTime) {
                int delta = (int) (now - startTime);
                delta = (clockwise) ? delta : -delta;
                // The elapsed milliseconds are turned into degrees; integer division truncates
                // toward zero.
                delta = delta * ANIMATION_SPEED / 1000;
                int newAngle = startAngle + delta;
                currentAngle = (newAngle >= 0) ? newAngle % 360
                        : newAngle % 360 + 360;
                invalidate();
            } else {
                // Past endTime the angle snaps to the target, so the last step lands exactly on
                // it.
                currentAngle = targetAngle;
            }
        }

        canvas.rotate(-currentAngle, getWidth() >> 1, getHeight() >> 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is rotated first so the image that super.onDraw draws is turned.
        rotateCanvas(canvas);
        super.onDraw(canvas);
    }

}
