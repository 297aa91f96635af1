/*
 * Draws one textured slide element with OpenGL ES 2.0, optionally blending in an overlay texture
 * and fading the result by the segment's alpha. draw() asks the layout's projection for the
 * segment active at the elapsed time and draws nothing when there is none. When that segment is
 * mirrored, it rebuilds the grid vertex positions on the CPU each frame, shifting each cell
 * horizontally over time and running it through the segment's transform matrix. Otherwise it draws
 * the layout's precomputed grid. The constructor compiles the program and caches attribute and
 * uniform locations, so it must run on a thread with a current GL context.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.TextureManager.TextureSlot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SlideShader extends BaseShader {
    /**
     * GL program handle built in the constructor; stays 0 when the protected no-argument
     * constructor is used.
     */
    private int programId;

    private int mvpMatrixUniform;
    private int modelMatrixUniform;
    private int positionAttrib;
    private int texCoordAttrib;
    private int textureUniform;
    private int opacityUniform;
    private int progressUniform;

    private int resolutionUniform;

    /**
     * Scratch buffer for projection * view * model, reused across draw calls to avoid per-frame
     * allocation.
     */
    private float[] combinedMatrix;

    private int transitionTextureUniform;
    private int fadeUniform;
    private ScreenInfo transitionEffect;

    @Override
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projMatrix,
                     TextureSlot textureSlot, ElementLayout elementLayout, final int effectType) {
        long time = elementLayout.transform.elapsed();

        // The segment is looked up by the elapsed time of the layout's transform; every
        // time-dependent getter below is then fed that time minus the segment's delay.
        TransitionControl transformData = elementLayout.projection.findSegment(time);

        // No segment covers this time, so the method returns before binding the program or
        // touching any GL state.
        if (transformData == null)
            return;

        GLES20.glUseProgram(programId);

        // Background image Setting
        GLES20.glActiveTexture(textureSlot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot.textureId);
        GLES20.glUniform1i(textureUniform, textureSlot.index);

        // Bind the filter texture when a filter is active and its bitmap is available
        if (transitionEffect.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null)
        {
            GLES20.glActiveTexture(transitionEffect.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, transitionEffect.overlaySlot.textureId);
            GLES20.glUniform1i(transitionTextureUniform, transitionEffect.overlaySlot.index);
            GLES20.glUniform1f(fadeUniform, transitionEffect.getOverlayAlpha());
        }
        else
        {
            // A fade of 0 makes the shader's mix() return the base texture colour unchanged, so
            // the overlay sampler's binding no longer matters.
            GLES20.glUniform1f(fadeUniform, 0.f);
        }

        FloatBuffer pos = elementLayout.gridVertices;
        FloatBuffer uv = elementLayout.gridTexCoords;

        // Slide
        if(transformData.isMirrored()) {
            // Segment duration; used below as the cap for the horizontal offset time and to delay
            // the second half of the rows.
            float edge = transformData.getDuration();
            float progress = transformData.getProgress(time-transformData.getDelay());
            float scale = transformData.getScale(time-transformData.getDelay());
            // Overwrites the caller's model matrix: identity scaled in x and y, with z scaled to 0
            // so the grid is flattened onto the z = 0 plane.
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.scaleM(modelMatrix, 0, scale, scale, 0);

            // Full image size vertex
            float[] vertexPt = new float[elementLayout.gridColumns * elementLayout.gridRows * 4 * 3];

            // Cell size in model units; a halfWidth of 1 with 4 columns gives cells 0.5 wide.
            float xOffset = (elementLayout.halfWidth * 2) / elementLayout.gridColumns;
            float yOffset = (elementLayout.halfHeight * 2) / elementLayout.gridRows;

            // Integer division, so 3 rows give a threshold of 1 and rows 1 and 2 form the later
            // group.
            int threshold = elementLayout.gridRows / 2;

            int ptIndex = 0;
            for(int j = 0; j < elementLayout.gridRows; j++) {
                for (int i = 0; i < elementLayout.gridColumns; i++) {

                    float v0f[] = new float[4];
                    float v1f[] = new float[4];
                    float v2f[] = new float[4];
                    float v3f[] = new float[4];

                    long offset_t1;
                    double environment = 0.6;

                    float y = transformData.getY(time-transformData.getDelay());
                    float[] tiltMatrix = new float[16];
                    Matrix.setIdentityM(tiltMatrix, 0);

                    // Effect 701 starts the rows from the threshold on later than the others
                    if (effectType == 701 && j >= threshold) {
                        if (progress >= 0.4) {
                            // Worked example: a duration of 1500 and a local time of 900 give 900
                            // / 0.6 - 1000 = 500, so these rows trail the rest.
                            offset_t1 = (long) ((time - transformData.getDelay()) / environment - edge * (2.0 / 3.0));
                        } else offset_t1 = 0;
                    } else {
                        if (progress <= environment) {
                            // Local time is stretched by 1 / 0.6; a local time of 900 becomes
                            // 1500.
                            offset_t1 = (long) ((time - transformData.getDelay()) / environment);
                        } else offset_t1 = (long) edge;

                    }
                    float x = transformData.getX(offset_t1);

                    transformData.applyTransform(tiltMatrix, time-transformData.getDelay());
                    // Corners are written in the order bottom-left, bottom-right, top-left,
                    // top-right; each corner is shifted by the segment's x and y offsets before
                    // the tilt matrix is applied.
                    v0f[0] = -elementLayout.halfWidth + xOffset * i + x;
                    v0f[1] = -elementLayout.halfHeight + yOffset * j + y;
                    v0f[2] = 0f;
                    v0f[3] = 1f;

                    // The input vector is cloned because the result and the right-hand vector
                    // passed to multiplyMV must not overlap.
                    Matrix.multiplyMV(v0f, 0, tiltMatrix, 0, v0f.clone(), 0);

                    vertexPt[ptIndex++] = v0f[0];
                    vertexPt[ptIndex++] = v0f[1];
                    vertexPt[ptIndex++] = v0f[2];

                    v1f[0] = -elementLayout.halfWidth + xOffset * (i + 1) + x;
                    v1f[1] = -elementLayout.halfHeight + yOffset * j + y;
                    v1f[2] = 0f;
                    v1f[3] = 1f;

                    Matrix.multiplyMV(v1f, 0, tiltMatrix, 0, v1f.clone(), 0);

                    vertexPt[ptIndex++] = v1f[0];
                    vertexPt[ptIndex++] = v1f[1];
                    vertexPt[ptIndex++] = v1f[2];

                    v2f[0] = -elementLayout.halfWidth + xOffset * i + x;
                    v2f[1] = -elementLayout.halfHeight + yOffset * (j + 1) + y;
                    v2f[2] = 0f;
                    v2f[3] = 1f;

                    Matrix.multiplyMV(v2f, 0, tiltMatrix, 0, v2f.clone(), 0);

                    vertexPt[ptIndex++] = v2f[0];
                    vertexPt[ptIndex++] = v2f[1];
                    vertexPt[ptIndex++] = v2f[2];

                    v3f[0] = -elementLayout.halfWidth + xOffset * (i + 1) + x;
                    v3f[1] = -elementLayout.halfHeight + yOffset * (j + 1) + y;
                    v3f[2] = 0f;
                    v3f[3] = 1f;

                    Matrix.multiplyMV(v3f, 0, tiltMatrix, 0, v3f.clone(), 0);

                    vertexPt[ptIndex++] = v3f[0];
                    vertexPt[ptIndex++] = v3f[1];
                    vertexPt[ptIndex++] = v3f[2];
                }
            }

            // A direct buffer in native byte order is required so GL can read the vertex data; the
            // array is 4 bytes per float.
            pos = ByteBuffer.allocateDirect(vertexPt.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            pos.put(vertexPt).position(0);
            pos.position(0);

        } else {
            // glVertexAttribPointer reads from the buffer's current position, so the shared grid
            // buffer is rewound first.
            pos.position(0);
        }

        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, pos);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        Matrix.multiplyMM(combinedMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // Produces projection * view * model; the clone keeps the operand separate from the output
        // array.
        Matrix.multiplyMM(combinedMatrix, 0, projMatrix, 0, combinedMatrix.clone(), 0);

        uv.position(0);
        GLES20.glVertexAttribPointer(
                texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        GLES20.glUniform1f(progressUniform, 0f);
        GLES20.glUniform1f(opacityUniform,
                transformData.getAlpha(time-transformData.getDelay()));
        GLES20.glUniform2f(resolutionUniform,transitionEffect.screenWidth, transitionEffect.screenHeight);
        GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, combinedMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is blended by source alpha, while the alpha channel is added from source and
        // destination.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

        // Two triangles per cell, three indices each; 4 by 3 cells draw 72 indices from the
        // layout's index buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, elementLayout.gridColumns * elementLayout.gridRows * 2 * 3, GLES20.GL_UNSIGNED_SHORT, elementLayout.gridIndices);

        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("SlideShader");
    }
    private static final String VERTEX_SHADER =
            texturedVertexShader("mvpMatrixUniform", "positionAttrib", "texCoordAttrib");

    /**
     * The fragment shader blends the overlay into the base colour by fadeUniform, then multiplies
     * alpha by opacityUniform.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform sampler2D transitionTextureUniform;\n" +
            "uniform float fadeUniform;\n" +
            "uniform float progressUniform;\n" +
            "uniform float opacityUniform;\n" +
            "uniform vec2 resolutionUniform;\n" +
            "uniform mat4 modelMatrixUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(transitionTextureUniform, vTexCoord).rgb, fadeUniform);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * opacityUniform);\n" +
            "}\n";

    /**
     * Looks up locations by the same names the shader sources declare, so renaming a uniform or
     * attribute in the GLSL needs the matching string changed here.
     */
    public SlideShader(MicroMovieActivity activity, ScreenInfo transitionEffect) {
        super(activity);
        this.transitionEffect = transitionEffect;
        programId = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(programId, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "texCoordAttrib");
        textureUniform = GLES20.glGetUniformLocation(programId, "textureUniform");
        transitionTextureUniform = GLES20.glGetUniformLocation(programId, "transitionTextureUniform");
        fadeUniform = GLES20.glGetUniformLocation(programId, "fadeUniform");
        progressUniform = GLES20.glGetUniformLocation(programId, "progressUniform");
        opacityUniform = GLES20.glGetUniformLocation(programId, "opacityUniform");
        resolutionUniform = GLES20.glGetUniformLocation(programId, "resolutionUniform");
        modelMatrixUniform = GLES20.glGetUniformLocation(programId, "modelMatrixUniform");
        mvpMatrixUniform = GLES20.glGetUniformLocation(programId, "mvpMatrixUniform");
        combinedMatrix = new float[16];
    }


    /**
     * Builds no program and leaves transitionEffect null; draw() relies on both being set up by
     * the public constructor.
     */
    protected SlideShader() {
        super(null);
    }
}
