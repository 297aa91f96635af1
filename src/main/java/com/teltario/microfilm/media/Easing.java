package com.teltario.microfilm.media;

/**
 * Easing curves in the usual (t, b, c, d) form: elapsed time t of duration d, start value b and
 * total change c. The type is the interpolator code of a transition; 0 and unknown codes are
 * linear.
 */
public class Easing {
    public static final int LINEAR = 0;
    public static final int QUAD_IN = 1;
    public static final int QUAD_OUT = 2;
    public static final int QUAD_IN_OUT = 3;
    public static final int CUBIC_IN = 4;
    public static final int CUBIC_OUT = 5;
    public static final int CUBIC_IN_OUT = 6;
    public static final int SINE_IN = 7;
    public static final int SINE_OUT = 8;
    public static final int SINE_IN_OUT = 9;

    public static float ease(int type, float t, float b, float c, float d) {
        if (d <= 0) {
            return b + c;
        }
        float p = Math.max(0f, Math.min(1f, t / d));
        float f;
        switch (type) {
            case QUAD_IN:
                f = p * p;
                break;
            case QUAD_OUT:
                f = p * (2 - p);
                break;
            case QUAD_IN_OUT:
                f = p < 0.5f ? 2 * p * p : -1 + (4 - 2 * p) * p;
                break;
            case CUBIC_IN:
                f = p * p * p;
                break;
            case CUBIC_OUT:
                f = (p - 1) * (p - 1) * (p - 1) + 1;
                break;
            case CUBIC_IN_OUT:
                f = p < 0.5f ? 4 * p * p * p : (p - 1) * (2 * p - 2) * (2 * p - 2) + 1;
                break;
            case SINE_IN:
                f = 1 - (float) Math.cos(p * Math.PI / 2);
                break;
            case SINE_OUT:
                f = (float) Math.sin(p * Math.PI / 2);
                break;
            case SINE_IN_OUT:
                f = -0.5f * ((float) Math.cos(Math.PI * p) - 1);
                break;
            default:
                f = p;
                break;
        }
        return b + c * f;
    }
}
