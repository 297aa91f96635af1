/*
 * Draws one element's photo quad for the current transition segment, blending an optional overlay
 * into the colour and fading by the segment's alpha. The constructor compiles a program from the
 * textured vertex source and a fragment source, then caches the location of each attribute and
 * uniform by name, so a subclass's fragment source must keep those names. Each draw finds the
 * segment for the element's elapsed time, binds the photo and overlay textures, composes the MVP
 * matrix, and sets the alpha. It then draws four vertices as a triangle strip with blending, and
 * turns blending off again.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.TextureManager.TextureSlot;
import com.teltario.microfilm.preview.MicroMovieActivity;

/**
 * Draws the element's quad with its photo at the transition's alpha, the overlay mixed in. Also
 * the fallback for every shader type that cannot be built.
 */
public class DefaultShader extends BaseShader {
    /** The declarations that a fragment shader given to this class starts with. */
    protected static final String FRAGMENT_DECLARATIONS =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform sampler2D overlayTextureUniform;\n" +
            "uniform float overlayAlphaUniform;\n" +
            "uniform float alphaUniform;\n";

    /**
     * Example: overlay alpha 0.25 gives 75% photo colour and 25% overlay colour; a photo alpha of
     * 1 with a transition alpha of 0.5 gives 0.5.
     */
    private static final String FRAGMENT_SHADER = FRAGMENT_DECLARATIONS +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(overlayTextureUniform, vTexCoord).rgb, overlayAlphaUniform);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaUniform);\n" +
            "}\n";

    /**
     * Read on every draw for the overlay switch, the overlay texture slot and its alpha.
     */
    protected ScreenInfo settings;
    private int program;
    private int positionAttrib;
    private int texCoordAttrib;
    private int mvpUniform;
    private int textureUniform;
    private int overlayTextureUniform;
    private int overlayAlphaUniform;
    private int alphaUniform;
    /**
     * Scratch matrices overwritten on each draw: viewMatrix holds camera × modelView, and
     * mvpMatrix holds projection × viewMatrix.
     */
    private float[] mvpMatrix = new float[16];
    private float[] viewMatrix = new float[16];

    public DefaultShader(MicroMovieActivity activity, ScreenInfo settings) {
        this(activity, settings, FRAGMENT_SHADER);
    }

    /**
     * For shaders that only change how the photo is sampled: the fragment source starts with
     * FRAGMENT_DECLARATIONS.
     */
    protected DefaultShader(MicroMovieActivity activity, ScreenInfo settings, String fragmentShader) {
        super(activity);
        this.settings = settings;
        // A name that is not an active uniform in the linked program gets location -1, and GLES
        // silently ignores glUniform calls on -1.
        program = buildProgram(TEXTURED_VERTEX_SHADER, fragmentShader);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoordAttrib");
        mvpUniform = GLES20.glGetUniformLocation(program, "mvpUniform");
        textureUniform = GLES20.glGetUniformLocation(program, "textureUniform");
        overlayTextureUniform = GLES20.glGetUniformLocation(program, "overlayTextureUniform");
        overlayAlphaUniform = GLES20.glGetUniformLocation(program, "overlayAlphaUniform");
        alphaUniform = GLES20.glGetUniformLocation(program, "alphaUniform");
    }

    @Override
    public void draw(float[] modelView, float[] camera, float[] projection, TextureSlot slot, ElementLayout element, int effect) {
        long time = element.transform.elapsed();
        TransitionControl control = element.projection.findSegment(time);
        // No segment covers this time, so nothing is drawn and no GL state is touched.
        if (control == null) {
            return;
        }
        GLES20.glUseProgram(program);
        // The slot's textureUnit must be GL_TEXTURE0 + index, because the sampler uniform takes
        // the plain unit number.
        GLES20.glActiveTexture(slot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.textureId);
        GLES20.glUniform1i(textureUniform, slot.index);
        // Without the overlay, its weight is 0, so mix leaves the photo colour unchanged whatever
        // the overlay sampler points at.
        if (settings.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(settings.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, settings.overlaySlot.textureId);
            GLES20.glUniform1i(overlayTextureUniform, settings.overlaySlot.index);
            GLES20.glUniform1f(overlayAlphaUniform, settings.getOverlayAlpha());
        } else {
            GLES20.glUniform1f(overlayAlphaUniform, 0f);
        }
        // Android's Matrix is column-major, so the product projection × camera × modelView applies
        // modelView to the vertices first.
        Matrix.multiplyMM(viewMatrix, 0, camera, 0, modelView, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
        // Alpha is taken relative to the segment's start; for example, elapsed 1500 with delay
        // 1000 asks for getAlpha(500).
        GLES20.glUniform1f(alphaUniform, control.getAlpha(time - control.getDelay()));
        // The buffers are rewound so GL reads from the first float: 3 floats per position and 2
        // per texture coordinate, for 4 vertices.
        element.quadVertices.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, element.quadVertices);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        element.quadTexCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, element.quadTexCoords);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is blended by source alpha, while the destination alpha becomes source alpha plus
        // destination alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // The element's four vertices must be in triangle-strip order to cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        // The runtime class name tags errors, so subclasses report under their own name.
        checkGlError(getClass().getSimpleName());
    }
}
