/*
 * Draws an element as one textured quad. While the current transition segment is mirrored, what
 * shows is limited by six circles whose radius follows the segment's eased progress. The fragment
 * shader tests each pixel's texture coordinate against the six points prepared in the constructor,
 * stretching x by the element's aspect so the circles stay round, and then keeps either the inside
 * or the outside of the circles depending on the sign of directionUniform. Each draw picks the
 * segment for the layout's total elapsed time, binds the element texture and any overlay texture,
 * sets these uniforms and the MVP matrix, and draws with alpha blending.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.Easing;
import com.teltario.microfilm.media.TextureManager.TextureSlot;

public class CircleBubbleShader extends BaseShader {
    private int program;
    private int positionAttrib;
    private int texCoordAttrib;
    private int mvpUniform;
    private int transformUniform;
    private int alphaUniform;
    private int textureUniform;
    private int resolutionUniform;
    private int radiusUniform;
    private int aspectUniform;
    private int overlayTextureUniform;
    private int overlayAlphaUniform;
    private int pointsUniform;
    private int directionUniform;
    /**
     * Six x,y pairs in 12 floats, matching pointsUniform[6]; the array is handed to spread with
     * 0.3 once in the constructor and reused on every draw.
     */
    private float[] points;
    private float[] mvpMatrix;
    private ScreenInfo effect;
    /**
     * A pixel counts as inside when its distance to any of the six points, with x scaled by
     * aspectUniform, is below radiusUniform. Example: with aspect 2 and a point at (0.5, 0.5), the
     * pixel (0.6, 0.5) is at distance 0.2, so it is inside once the radius passes 0.2. A direction
     * of 0 skips the test and shows every pixel.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform sampler2D overlayTextureUniform;\n" +
            "uniform float overlayAlphaUniform;\n" +
            "uniform float directionUniform;\n" +
            "uniform float radiusUniform;\n" +
            "uniform vec2 pointsUniform[6];\n" +
            "uniform float aspectUniform;\n" +
            "uniform float alphaUniform;\n" +
            "uniform vec2 resolutionUniform;\n" +
            "uniform mat4 transformUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(overlayTextureUniform, vTexCoord).rgb, overlayAlphaUniform);\n" +
            "    float shown = 1.0;\n" +
            "    if (directionUniform != 0.0) {\n" +
            "        float inside = 0.0;\n" +
            "        for (int i = 0; i < 6; i++) {\n" +
            "            vec2 d = vTexCoord - pointsUniform[i];\n" +
            "            if (length(vec2(d.x * aspectUniform, d.y)) < radiusUniform) {\n" +
            "                inside = 1.0;\n" +
            "            }\n" +
            "        }\n" +
            "        shown = directionUniform > 0.0 ? inside : 1.0 - inside;\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaUniform * shown);\n" +
            "}\n";

    public CircleBubbleShader(MicroMovieActivity activity, ScreenInfo effect) {
        super(activity);
        this.effect = effect;
        program = buildProgram(TEXTURED_VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoordAttrib");
        textureUniform = GLES20.glGetUniformLocation(program, "textureUniform");
        overlayTextureUniform = GLES20.glGetUniformLocation(program, "overlayTextureUniform");
        overlayAlphaUniform = GLES20.glGetUniformLocation(program, "overlayAlphaUniform");
        directionUniform = GLES20.glGetUniformLocation(program, "directionUniform");
        radiusUniform = GLES20.glGetUniformLocation(program, "radiusUniform");
        pointsUniform = GLES20.glGetUniformLocation(program, "pointsUniform");
        aspectUniform = GLES20.glGetUniformLocation(program, "aspectUniform");
        alphaUniform = GLES20.glGetUniformLocation(program, "alphaUniform");
        resolutionUniform = GLES20.glGetUniformLocation(program, "resolutionUniform");
        transformUniform = GLES20.glGetUniformLocation(program, "transformUniform");
        mvpUniform = GLES20.glGetUniformLocation(program, "mvpUniform");
        points = new float[12];
        mvpMatrix = new float[16];
        spread(points, 0.3f);
    }


    /**
     * This constructor builds no GL program and looks up no locations, and points and mvpMatrix
     * stay null.
     */
    protected CircleBubbleShader() {
        super(null);
    }

    @Override
    public void draw(float[] tappedXYMatrix, float[] viewMatrix, float[] projectionMatrix, TextureSlot slot, ElementLayout layout, int style) {
        // The same total-duration value, less the control's delay, drives both the radius progress
        // and alpha; a null control means nothing is drawn.
        long elapsed = layout.transform.getTotalDuration();
        TransitionControl control = layout.projection.findSegment(elapsed);
        if (control == null) {
            return;
        }

        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(slot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.textureId);
        GLES20.glUniform1i(textureUniform, slot.index);

        if (effect.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(effect.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, effect.overlaySlot.textureId);
            GLES20.glUniform1i(overlayTextureUniform, effect.overlaySlot.index);
            GLES20.glUniform1f(overlayAlphaUniform, effect.getOverlayAlpha());
        } else {
            GLES20.glUniform1f(overlayAlphaUniform, 0.f);
        }

        if (control.isMirrored()) {
            // Style 446 sets direction 1, so only the area inside the circles shows, and style 447
            // sets -1, so only the area outside shows.
            if (style == 446) {
                GLES20.glUniform1f(directionUniform, 1.f);
            } else if (style == 447) {
                GLES20.glUniform1f(directionUniform, -1.f);
            }

            float aspect = layout.width / layout.height;
            // Progress is clamped to 0..1 by getProgress after the delay is removed. Easing.ease
            // gets it as the time over a duration of 1, with a start of 0 and a change of aspect,
            // so a 1600 by 900 element hands over a change of about 1.78.
            float progress = control.getProgress(elapsed - control.getDelay());
            float radius = Easing.ease(control.getInterpolator(), progress, 0.f, aspect * 1.f, 1.f);

            // The radius is kept at zero or above before it reaches the shader's length
            // comparison.
            if (radius < 0.f) {
                radius = 0.f;
            }

            GLES20.glUniform1f(radiusUniform, radius);
            GLES20.glUniform2fv(pointsUniform, 6, points, 0);
            GLES20.glUniform1f(aspectUniform, aspect);

        } else {
            // When the segment is not mirrored, a direction of 0 turns the circle test off in the
            // shader, so the whole quad is drawn; radius and aspect are set to 0 and the points
            // are still sent.
            GLES20.glUniform1f(radiusUniform, 0.f);
            GLES20.glUniform2fv(pointsUniform, 6, points, 0);
            GLES20.glUniform1f(aspectUniform, 0.f);
            GLES20.glUniform1f(directionUniform, 0.f);
        }

        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, tappedXYMatrix, 0);

        // The quad's vertices and texture coordinates come from the layout, and the draw uses them
        // as a four-vertex triangle strip.
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, layout.quadTexCoords);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        layout.quadVertices.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, layout.quadVertices);
        GLES20.glEnableVertexAttribArray(positionAttrib);

        GLES20.glUniform1f(alphaUniform, control.getAlpha(elapsed - control.getDelay()));
        GLES20.glUniform2f(resolutionUniform, effect.screenWidth, effect.screenHeight);

        // The clone is passed because multiplyMM must not write into an array it is also reading.
        // The result is projection * view * tapped matrix.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix.clone(), 0);
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, tappedXYMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is blended by source alpha while the alpha channel adds the source and
        // destination alphas, and blending is disabled again after the draw.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("CircleBubbleShader");
    }
}
