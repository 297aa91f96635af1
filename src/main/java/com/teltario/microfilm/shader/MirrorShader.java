/*
 * Samples the photo at a horizontally flipped coordinate, while the overlay is sampled unflipped.
 */
package com.teltario.microfilm.shader;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;

/**
 * Draws the element like the default shader with its photo mirrored left to right.
 */
public class MirrorShader extends DefaultShader {
    /**
     * Example: a fragment at x = 0.2 samples the photo at x = 0.8, but the overlay at 0.2.
     */
    private static final String FRAGMENT_SHADER = FRAGMENT_DECLARATIONS +
            "void main() {\n" +
            "    vec2 mirrored = vec2(1.0 - vTexCoord.x, vTexCoord.y);\n" +
            "    vec4 color = texture2D(textureUniform, mirrored);\n" +
            "    color.rgb = mix(color.rgb, texture2D(overlayTextureUniform, vTexCoord).rgb, overlayAlphaUniform);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaUniform);\n" +
            "}\n";

    public MirrorShader(MicroMovieActivity activity, ScreenInfo settings) {
        super(activity, settings, FRAGMENT_SHADER);
    }
}
