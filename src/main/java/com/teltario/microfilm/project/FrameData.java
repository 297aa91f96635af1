/*
 * Holds one element's frame data: a start time, enabled and visible flags, and start and end
 * arrays for position, angle, scale and alpha. It also holds integer arrays for easing, motion
 * type and interpolator, plus position matrices. copy, which clone also returns, duplicates it.
 */
package com.teltario.microfilm.project;

/**
 * Per-element frame data.
 */
public class FrameData {
    public long startTime = -1;
    public boolean enabled = false;
    public int index = 0;
    public int[] timestamps;
    /**
     * Defaults to true, while enabled defaults to false.
     */
    public boolean visible = true;
    public float[] startX;
    public float[] endX;
    public float[] startY;
    public float[] endY;
    public float[] startAngle;
    public float[] endAngle;
    public float[] startScale;
    public float[] endScale;
    public float[] startAlpha;
    public float[] endAlpha;
    public int[] easing;
    public int[] motionType;
    public int[] interpolator;
    public float[][] startPositions;
    public float[][] endPositions;
    /**
     * Stays 0 in any copy, since copy never assigns it.
     */
    public int order = 0;

    public FrameData() {
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Creates a shallow copy of this frame data.
     *
     * Array references are shared; {@link #order} is not copied.
     *
     * @return New {@code FrameData} with the same field values
     */
    public FrameData copy() {
        // Every array is assigned by reference, so changing startX[0] on the copy also changes it
        // on the original. Assign a whole new array to make the copy diverge.
        FrameData result = new FrameData();

        result.startTime = this.startTime;
        result.enabled = this.enabled;
        result.index = this.index;
        result.timestamps = this.timestamps;
        result.visible = this.visible;
        result.startX = this.startX;
        result.endX = this.endX;
        result.startY = this.startY;
        result.endY = this.endY;
        result.startAngle = this.startAngle;
        result.endAngle = this.endAngle;
        result.startScale = this.startScale;
        result.endScale = this.endScale;
        result.startAlpha = this.startAlpha;
        result.endAlpha = this.endAlpha;
        result.easing = this.easing;
        result.motionType = this.motionType;
        result.interpolator = this.interpolator;
        result.startPositions = this.startPositions;
        result.endPositions = this.endPositions;

        return result;
    }
}
