package com.teltario.microfilm.media;

/**
 * Colour tags the themes put in their colour id arrays (resolved to the theme's blend colours A
 * and B, and the title colour, when drawn), and the interpolation helpers the shaders use.
 */
public class ColorConstants {
    public static final int PRIMARY = 1;
    public static final int SECONDARY = 2;
    public static final int TITLE = 3;

    // Linear: the value b + c at time t of duration d.
    public static float interpolate(float t, float b, float c, float d) {
        return Easing.ease(Easing.LINEAR, t, b, c, d);
    }

    public static float interpolate(int type, float t, float b, float c, float d) {
        return Easing.ease(type, t, b, c, d);
    }

    // Eased in and out.
    public static float interpolateEased(float t, float b, float c, float d) {
        return Easing.ease(Easing.QUAD_IN_OUT, t, b, c, d);
    }
}
