/*
 * Holds the start and end values of one timed transition (x/y offset, rotation angle, scale,
 * alpha, and optional 3D pivot positions) and turns an elapsed time in milliseconds into
 * interpolated values and 4x4 OpenGL matrices. Each time-based value goes through getProgress,
 * which clamps time/duration into 0..1, and then through approach, which moves from the start
 * value toward the end value by linear or eased progress. getTransformMatrix builds translation
 * and scale from those values and then calls applyTransform to add a rotation chosen by the motion
 * type. Setters such as setPositions, setSizeFactor and setDelay change fields that are read at
 * every call, so they affect every matrix built after them.
 */
package com.teltario.microfilm.effect;

import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.media.Easing;

public class TransitionControl {
    private final String tag = "TransitionControl";

    private int duration = 0;
    /**
     * sizeFactor scales only horizontal quantities (startX/endX and the x of the 3D positions); y
     * and z values are never multiplied by it, and the default of 1 leaves x unchanged until
     * setSizeFactor runs.
     */
    private float startX = 0.f, endX = 0.f, startY = 0.f, endY = 0.f, startAngle = 0.f, endAngle = 0.f, sizeFactor = 1.f;
    private float startScale = 1.f, endScale = 1.f, startAlpha = 1.f, endAlpha = 1.f, startPosX = 0.f, endPosX = 0.f;
    private float startPosY = 0.f, endPosY = 0.f, startPosZ = 0.f, endPosZ = 0.f;
    /**
     * interpolator picks the curve used by approach, with 0 meaning plain linear progress; easing
     * is only stored and returned. motionType selects the branch in applyTransform, where 0 or any
     * unlisted value adds no rotation.
     */
    private int easing = 0, interpolator = 0, motionType = 0;
    private boolean enabled = false, mirrored = false;
    private int style = 2001, layer = 0, delay = 0;
    /**
     * getColor and getPivot hand these arrays out by reference, so a caller that writes into a
     * returned array changes this object's state.
     */
    private float[] color = {1.f, 1.f, 1.f, 1.f}, pivot = {1.f, 1.f};

    /**
     * Arguments map onto fields by role: from/to are the scale endpoints, xAlpha0/1 the alpha
     * endpoints, xMotion and yMotion the x and y offsets, and angle0/1 the rotation in degrees.
     * Pivot positions, delay, color, layer and size factor keep their defaults until the matching
     * setter runs.
     */
    public TransitionControl(int duration, int style, float from, float to, float xAlpha0, float xAlpha1, float xMotion0,
                             float xMotion1, float yMotion0, float yMotion1, float angle0, float angle1, int easing, int interpolator, int motionType) {
        this.duration = duration;
        this.style = style;
        startX = xMotion0;
        endX = xMotion1;
        startY = yMotion0;
        endY = yMotion1;
        startAngle = angle0;
        endAngle = angle1;
        startScale = from;
        endScale = to;
        startAlpha = xAlpha0;
        endAlpha = xAlpha1;
        this.easing = easing;
        this.interpolator = interpolator;
        this.motionType = motionType;
    }

    // Moves from a towards b by the part of change reached at the given time
    private float approach(float a, float b, float change, long time) {
        float val = a;
        // Callers pass change as |a - b|, so the direction comes from comparing a with b, and a
        // zero change returns a unchanged. Example, linear, a=0, b=2, change=2, duration=1000,
        // time=250: progress 0.25, so val = 0 + 2 * 0.25 = 0.5; with a=2 and b=0 the same time
        // gives 1.5.
        if (change > 0.f) {
            // A non-zero interpolator passes the clamped progress, turned back into milliseconds,
            // to Easing.ease together with a start of 0, the full change and the duration; the
            // returned amount is then added or subtracted exactly as in the linear branch.
            if (interpolator != 0) {
                if (a > b) {
                    val -= Easing.ease(interpolator, getProgress(time) * duration, 0, change, duration);
                } else {
                    val += Easing.ease(interpolator, getProgress(time) * duration, 0, change, duration);
                }
            } else {
                if (a > b) {
                    val -= change * getProgress(time);
                } else {
                    val += change * getProgress(time);
                }
            }
        }
        return val;
    }

    /**
     * Negative times, such as those before a delay has passed, give 0, and times past the end give
     * 1. Example: time 1500 with duration 1000 gives 1.5, clamped to 1. With duration 0, a
     * positive time yields infinity, which is clamped to 1, while time 0 yields NaN, which fails
     * both comparisons and is returned as is.
     */
    public float getProgress(long time) {
        float progress = (float) time / (float) duration;
        if (progress > 1.f) {
            progress = 1.f;
        } else if (progress < 0.f) {
            progress = 0.f;
        }
        return progress;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The result is rounded to whole milliseconds: 1000 * 1.5 gives 1500, and 333 * 0.5 gives
     * 166.5, which rounds to 167.
     */
    public void scaleDuration(float scale) {
        duration = Math.round(duration * scale);
    }

    public void setPivot(float inX, float inY) {
        pivot[0] = inX;
        pivot[1] = inY;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setSizeFactor(ScreenInfo screen) {
        sizeFactor = screen.sizeFactor;
    }

    public void setColor(float[] color) {
        // The caller's array itself is stored, not a copy, so later writes to it by the caller
        // show through getColor.
        this.color = color;
    }

    public void setPositions(float[] xyzStart, float[] xyzEnd) {
        // The start position is taken only from a three-element array. The end position is taken
        // only when a start was accepted and the end array has the same length; otherwise the end
        // keeps its previous values, which are zero at first.
        if (xyzStart != null && xyzStart.length == 3) {
            startPosX = xyzStart[0];
            startPosY = xyzStart[1];
            startPosZ = xyzStart[2];

            if (xyzEnd != null && xyzStart.length == xyzEnd.length) {
                endPosX = xyzEnd[0];
                endPosY = xyzEnd[1];
                endPosZ = xyzEnd[2];
            }
        }
    }

    public boolean needsDraw(boolean isDiptychStart) {
        // A zero at either alpha or either scale endpoint returns true at once. Past that check,
        // only a diptych-start call can return true, and only when an x or y endpoint lies outside
        // -1..1 or when the transformed origin falls outside -1..1 at time 0 or at the full
        // duration.
        if ((startAlpha == 0.f || endAlpha == 0.f) || (startScale == 0.f || endScale == 0.f)) {
            return true;
        }

        if (isDiptychStart) {
            if (Math.abs(startX) > 1.f || Math.abs(endX) > 1.f || Math.abs(startY) > 1.f || Math.abs(endY) > 1.f) {
                // Starts or ends off screen
            } else if (startX == endX && startY == endY && startAngle == endAngle && startScale == endScale && startAlpha == endAlpha) {
                // Stationary
                return false;
            } else {
                float[] point0 = {0.f, 0.f, 0.f, 1.f};
                float[] point1 = {0.f, 0.f, 0.f, 1.f};

                // The origin (0,0,0,1) is run through the full transform at time 0 to find where
                // the element's centre lands; the same test at the end time runs only when the
                // start is on screen.
                Matrix.multiplyMV(point0, 0, getTransformMatrix(0), 0, new float[]{0.f, 0.f, 0.f, 1.f}, 0);
                if (Math.abs(point0[0]) > 1.0f || Math.abs(point0[1]) > 1.0f) {
                    // Off screen at the start of the transition
                } else {
                    Matrix.multiplyMV(point1, 0, getTransformMatrix(duration), 0, new float[]{0.f, 0.f, 0.f, 1.f}, 0);
                    if (Math.abs(point1[0]) > 1.0f || Math.abs(point1[1]) > 1.0f) {
                        // Off screen at the end of the transition
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public float[] applyTransform(float[] out, long msElapsed) {
        // out is changed in place, because rotateM and translateM multiply on the right, and the
        // same array is returned. Types 1 to 3 rotate about the x, y or z axis through the current
        // origin, type 10 uses the start position as the rotation axis, types 4 to 6 rotate about
        // a fixed pivot at the start position, and types 7 to 9 rotate about a pivot that travels
        // from the start position to the end position. Angles are in degrees, as rotateM expects.
        switch (motionType) {
            case 1:
                Matrix.rotateM(out, 0, getRotation(msElapsed), 1.f, 0.f, 0.f);
                break;
            case 2:
                Matrix.rotateM(out, 0, getRotation(msElapsed), 0.f, 1.f, 0.f);
                break;
            case 3:
                Matrix.rotateM(out, 0, getRotation(msElapsed), 0.f, 0.f, 1.f);
                break;
            case 10:
                Matrix.rotateM(out, 0, getRotation(msElapsed), startPosX, startPosY, startPosZ);
                break;
            case 4:
                // The matrix translates to the pivot, rotates, and translates back, so the
                // rotation turns about that point rather than the origin. y is negated in the same
                // way getY negates its input, and x is widened by sizeFactor.
                Matrix.translateM(out, 0, startPosX * sizeFactor, -startPosY, startPosZ);
                Matrix.rotateM(out, 0, getRotation(msElapsed), 1.f, 0.f, 0.f);
                Matrix.translateM(out, 0, -startPosX * sizeFactor, startPosY, -startPosZ);
                break;
            case 5:
                Matrix.translateM(out, 0, startPosX * sizeFactor, -startPosY, startPosZ);
                Matrix.rotateM(out, 0, getRotation(msElapsed), 0.f, 1.f, 0.f);
                Matrix.translateM(out, 0, -startPosX * sizeFactor, startPosY, -startPosZ);
                break;
            case 6:
                Matrix.translateM(out, 0, startPosX * sizeFactor, -startPosY, startPosZ);
                Matrix.rotateM(out, 0, getRotation(msElapsed), 0.f, 0.f, 1.f);
                Matrix.translateM(out, 0, -startPosX * sizeFactor, startPosY, -startPosZ);
                break;
            case 7:
                // The pivot offsets use the same progress and curve as the main motion. x is
                // multiplied by sizeFactor before interpolation, so its change is scaled too.
                float xOffset = approach(startPosX * sizeFactor, endPosX * sizeFactor, Math.abs(startPosX - endPosX) * sizeFactor, msElapsed);
                float yOffset = approach(startPosY, endPosY, Math.abs(startPosY - endPosY), msElapsed);
                float zOffset = approach(startPosZ, endPosZ, Math.abs(startPosZ - endPosZ), msElapsed);

                Matrix.translateM(out, 0, xOffset, -yOffset, zOffset);
                Matrix.rotateM(out, 0, getRotation(msElapsed), 1.f, 0.f, 0.f);
                Matrix.translateM(out, 0, -xOffset, yOffset, -zOffset);
                break;
            case 8:
                xOffset = approach(startPosX * sizeFactor, endPosX * sizeFactor, Math.abs(startPosX - endPosX) * sizeFactor, msElapsed);
                yOffset = approach(startPosY, endPosY, Math.abs(startPosY - endPosY), msElapsed);
                zOffset = approach(startPosZ, endPosZ, Math.abs(startPosZ - endPosZ), msElapsed);

                Matrix.translateM(out, 0, xOffset, -yOffset, zOffset);
                Matrix.rotateM(out, 0, getRotation(msElapsed), 0.f, 1.f, 0.f);
                Matrix.translateM(out, 0, -xOffset, yOffset, -zOffset);
                break;
            case 9:
                xOffset = approach(startPosX * sizeFactor, endPosX * sizeFactor, Math.abs(startPosX - endPosX) * sizeFactor, msElapsed);
                yOffset = approach(startPosY, endPosY, Math.abs(startPosY - endPosY), msElapsed);
                zOffset = approach(startPosZ, endPosZ, Math.abs(startPosZ - endPosZ), msElapsed);

                Matrix.translateM(out, 0, xOffset, -yOffset, zOffset);
                Matrix.rotateM(out, 0, getRotation(msElapsed), 0.f, 0.f, 1.f);
                Matrix.translateM(out, 0, -xOffset, yOffset, -zOffset);
                break;
            default:
                break;
        }
        return out;
    }

    public int getDelay() {
        return delay;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float[] getTransformMatrix(long time) {
        // A fresh matrix is built on each call. Applied to a vertex, the motion rotation acts
        // first, then the scale, which multiplies z by 0 and so flattens depth, and then the
        // translation to the current x and y.
        float[] result = new float[16];
        Matrix.setIdentityM(result, 0);

        Matrix.translateM(result, 0, getX(time), getY(time), 0.f);
        float scale = getScale(time);
        Matrix.scaleM(result, 0, scale, scale, 0.f);

        return applyTransform(result, time);
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public boolean hasAnimation() {
        // The result is false only when alpha is 0 at both ends or scale is 0 at both ends, that
        // is, when the element stays invisible for the whole transition.
        return !((startAlpha == 0.f && startAlpha == endAlpha) || (startScale == 0.f && startScale == endScale));
    }

    public float[] getInverseMatrix(long time) {
        float[] out = new float[16];
        Matrix.setIdentityM(out, 0);

        Matrix.translateM(out, 0, getX(time), getY(time), 0.f);
        // Only the translation is inverted here, turning a move by (x, y) into a move by (-x, -y);
        // the scale and the motion rotation are then appended unchanged.
        Matrix.invertM(out, 0, out, 0);
        float scale = getScale(time);
        Matrix.scaleM(out, 0, scale, scale, 0.f);

        return applyTransform(out, time);
    }

    public float getAlpha(long time) {
        // Alpha changes linearly with progress and ignores the interpolator. Example: start 1, end
        // 0, progress 0.25 gives 1 - 1 * 0.25 = 0.75.
        return startAlpha - ((startAlpha - endAlpha) * getProgress(time));
    }

    public float getX(long time) {
        return approach(startX * sizeFactor, endX * sizeFactor, Math.abs(startX - endX) * sizeFactor, time);
    }

    public float getY(long time) {
        // Both endpoints are negated, so a positive y input moves the element toward negative GL
        // y; the change |(-startY) - (-endY)| equals |startY - endY|.
        return approach(-startY, -endY, Math.abs(-startY - -endY), time);
    }

    public float getScale(long time) {
        return approach(startScale, endScale, Math.abs(startScale - endScale), time);
    }

    public boolean isStationary() {
        // Only the x and y endpoints are compared, so a transition that only rotates, scales or
        // fades still counts as stationary.
        if (startX != endX || startY != endY) {
            return false;
        }
        return true;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getRotation(long time) {
        float change = Math.abs(startAngle - endAngle);
        return approach(startAngle, endAngle, change, time);
    }

    public float[] getPivot() {
        return pivot;
    }

    public float getZoom(long time) {
        return getScale(time);
    }

    public float[] getColor() {
        return color;
    }

    public int getEasing() {
        return easing;
    }

    public int getMotionType() {
        return motionType;
    }

    public int getStyle() {
        return style;
    }

    public int getInterpolator() {
        return interpolator;
    }

    public int getLayer() {
        return layer;
    }
}
