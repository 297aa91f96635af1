package com.teltario.microfilm.shader;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;

/**
 * Draws the element like the default shader, cut to the diamond whose corners touch the middle of
 * each edge; the alpha of the transition grows the diamond until it covers the whole photo.
 */
public class DiamondShader extends DefaultShader {
    private static final String FRAGMENT_SHADER = FRAGMENT_DECLARATIONS +
            "void main() {\n" +
            "    float distance = abs(vTexCoord.x - 0.5) + abs(vTexCoord.y - 0.5);\n" +
            "    if (distance > alphaUniform) {\n" +
            "        discard;\n" +
            "    }\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(overlayTextureUniform, vTexCoord).rgb, overlayAlphaUniform);\n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    public DiamondShader(MicroMovieActivity activity, ScreenInfo settings) {
        super(activity, settings, FRAGMENT_SHADER);
    }
}
