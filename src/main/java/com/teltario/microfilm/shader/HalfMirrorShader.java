/*
 * Draws one layout element as a grid of cells with the active transition applied cell by cell, and
 * for codes 401 and 402 mirrors that transition on one half of the grid. draw finds the
 * TransitionControl segment for the element's elapsed time and binds the element texture and the
 * optional overlay. For segments whose isMirrored() is true it then rebuilds every grid vertex on
 * the CPU; otherwise it reuses the element's prebuilt grid. The projection-view-model product
 * reaches the vertex shader through the paramLoc uniform, and the fragment shader mixes in the
 * overlay and scales alpha.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.TextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class HalfMirrorShader extends BaseShader {

    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int textureLoc;
    private int alphaLoc;
    private int screenSizeLoc;
    private int mvpLoc;
    private int paramLoc;
    private int phaseLoc;
    private int intensityLoc;
    private int maskTextureLoc;
    /**
     * Scratch space for the projection-view-model product sent to paramLoc. The grid loop declares
     * a local of the same name for each cell, so this field is only written after the loop.
     */
    private float[] tempMatrix;
    private ScreenInfo renderState;

    @Override
    public void draw(float[] model, float[] view, float[] proj, TextureManager.TextureSlot slot, ElementLayout elem, int trans) {
        // Every per-segment query below uses time minus the segment's delay, which is the time
        // measured from the start of the active segment.
        long time = elem.transform.elapsed();
        TransitionControl curTrans = elem.projection.findSegment(time);
        // With no segment for this time the element is skipped before any GL state is changed.
        if(curTrans==null) return;

        GLES20.glUseProgram(program);
        // Set texture
        GLES20.glActiveTexture(slot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.textureId);
        GLES20.glUniform1i(textureLoc, slot.index);
        // Overlay
        if(renderState.isOverlayEnabled(true)&&BitmapCache.getBitmap(5)!=null) {
            GLES20.glActiveTexture(renderState.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderState.overlaySlot.textureId);
            GLES20.glUniform1i(maskTextureLoc, renderState.overlaySlot.index);
            GLES20.glUniform1f(intensityLoc, renderState.getOverlayAlpha());
        } else {
            // Zero intensity makes the shader's mix return the element colour unchanged, whatever
            // the mask sampler points at.
            GLES20.glUniform1f(intensityLoc, 0.0f);
        }
        // Rebuild the grid, flipping the transform on the mirrored half (401: right half, 402: upper rows)
        if(curTrans.isMirrored()) {
            float scale = curTrans.getScale(time-curTrans.getDelay());
            // Overwrites the caller's model array with a uniform XY scale; the z factor of 0
            // flattens every vertex onto z = 0.
            Matrix.setIdentityM(model, 0);
            Matrix.scaleM(model, 0, scale, scale, 0f);
            // Four corners of three floats per cell; for example, 4 columns by 3 rows gives 48
            // vertices and 144 floats.
            float[] vts = new float[elem.gridColumns*elem.gridRows*4*3];
            float xStep = elem.halfWidth*2f/elem.gridColumns;
            float yStep = elem.halfHeight*2f/elem.gridRows;
            // Integer division: with 5 columns halfColumns is 2, so columns 2, 3 and 4, including
            // the centre one, count as the mirrored half for 401.
            int halfColumns = elem.gridColumns/2;
            for (int index = 0, i = 0; i < elem.gridRows; i++) {
                for (int j = 0; j < elem.gridColumns; j++) {
                    // The offsets are added to the corner positions before the matrix is applied,
                    // and they are negated on the mirrored half below.
                    float dx = curTrans.getX(time-curTrans.getDelay());
                    float dy = curTrans.getY(time-curTrans.getDelay());
                    float[] tempMatrix = new float[16];
                    Matrix.setIdentityM(tempMatrix, 0);
                    // && binds tighter than ||, so this reads as (401 and column index at least
                    // halfColumns) or (402 and row index at least half the rows); any other code
                    // always takes the else branch.
                    if(trans == 401 && j >= halfColumns || trans == 402 && i >= elem.gridRows/2) {
                        if (trans == 401) dx *= -1;
                        if (trans == 402) dy *= -1;
                        if (trans == 401) {
                            // scaleM post-multiplies, which gives S·T·S with S = diag(-1,1,1).
                            // Conjugating by the flip mirrors the segment's transform across the y
                            // axis, so any translation or rotation it holds acts as a mirror image
                            // on this half.
                            Matrix.scaleM(tempMatrix, 0, -1f, 1f, 1f);
                            curTrans.applyTransform(tempMatrix, time-curTrans.getDelay());
                            Matrix.scaleM(tempMatrix, 0, -1f, 1f, 1f);
                        } else if (trans == 402) {
                            // The same conjugation with a y flip mirrors the transform across the
                            // x axis for the upper-index rows.
                            Matrix.scaleM(tempMatrix, 0, 1f, -1f, 1f);
                            curTrans.applyTransform(tempMatrix, time-curTrans.getDelay());
                            Matrix.scaleM(tempMatrix, 0, 1f, -1f, 1f);
                        }
                    } else {
                        curTrans.applyTransform(tempMatrix, time-curTrans.getDelay());
                    }
                    // Corners lie on a regular grid from (-halfWidth, -halfHeight) in steps of
                    // xStep and yStep, shifted by dx and dy; for example, halfWidth 1 with 4
                    // columns gives xStep 0.5, so column 3 spans x 0.5 to 1.0.
                    float[] vecLeftTop = new float[] { -elem.halfWidth+j*xStep+dx, -elem.halfHeight+i*yStep+dy, 0f, 1f };
                    // The input is cloned because multiplyMV must not write into the vector it
                    // reads.
                    Matrix.multiplyMV(vecLeftTop, 0, tempMatrix, 0, vecLeftTop.clone(), 0);
                    vts[index++] = vecLeftTop[0];
                    vts[index++] = vecLeftTop[1];
                    vts[index++] = vecLeftTop[2];
                    float[] vecRightTop = new float[] { -elem.halfWidth+(j+1)*xStep+dx, -elem.halfHeight+i*yStep+dy, 0f, 1f };
                    Matrix.multiplyMV(vecRightTop, 0, tempMatrix, 0, vecRightTop.clone(), 0);
                    vts[index++] = vecRightTop[0];
                    vts[index++] = vecRightTop[1];
                    vts[index++] = vecRightTop[2];
                    float[] vecLeftBottom = new float[] { -elem.halfWidth+j*xStep+dx, -elem.halfHeight+(i+1)*yStep+dy, 0f, 1f };
                    Matrix.multiplyMV(vecLeftBottom, 0, tempMatrix, 0, vecLeftBottom.clone(), 0);
                    vts[index++] = vecLeftBottom[0];
                    vts[index++] = vecLeftBottom[1];
                    vts[index++] = vecLeftBottom[2];
                    float[] vecRightBottom = new float[] { -elem.halfWidth+(j+1)*xStep+dx, -elem.halfHeight+(i+1)*yStep+dy, 0f, 1f };
                    Matrix.multiplyMV(vecRightBottom, 0, tempMatrix, 0, vecRightBottom.clone(), 0);
                    vts[index++] = vecRightBottom[0];
                    vts[index++] = vecRightBottom[1];
                    vts[index++] = vecRightBottom[2];
                }
            }
            FloatBuffer vertexBuffer = elem.gridVertices;
            // A new direct buffer in native byte order is built on every mirrored draw, since GL
            // reads client-side vertex arrays only from direct buffers.
            vertexBuffer = ByteBuffer.allocateDirect(vts.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(vts).position(0);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        } else {
            // The rewind makes GL read the prebuilt grid from its first float.
            elem.gridVertices.position(0);
            GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, elem.gridVertices);
        }
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Set uniforms
        Matrix.multiplyMM(tempMatrix, 0, view, 0, model, 0);
        Matrix.multiplyMM(tempMatrix, 0, proj, 0, tempMatrix.clone(), 0);
        // Set texCoords
        elem.gridTexCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, elem.gridTexCoords);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glUniform1f(phaseLoc, 0);
        GLES20.glUniform1f(alphaLoc, curTrans.getAlpha(time-curTrans.getDelay()));
        GLES20.glUniform2f(screenSizeLoc, renderState.screenWidth, renderState.screenHeight);
        // The vertex shader multiplies positions by paramLoc, so the full projection-view-model
        // product goes there; mvpLoc receives the model matrix alone.
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, model, 0);
        GLES20.glUniformMatrix4fv(paramLoc, 1, false, tempMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // Six indices per cell make two triangles each; for example, 4 by 3 cells draws 72
        // indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, elem.gridColumns*elem.gridRows*6, GLES20.GL_UNSIGNED_SHORT, elem.gridIndices);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("HalfMirrorShader");
    }
    private static final String VERTEX_SHADER =
            "uniform mat4 mvpLoc;\n" +
            "uniform mat4 paramLoc;\n" +
            "attribute vec4 positionLoc;\n" +
            "attribute vec2 texCoordLoc;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    vTexCoord = texCoordLoc;\n" +
            "    gl_Position = paramLoc * positionLoc;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureLoc;\n" +
            "uniform sampler2D maskTextureLoc;\n" +
            "uniform float intensityLoc;\n" +
            "uniform float phaseLoc;\n" +
            "uniform float alphaLoc;\n" +
            "uniform vec2 screenSizeLoc;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureLoc, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(maskTextureLoc, vTexCoord).rgb, intensityLoc);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaLoc);\n" +
            "}\n";

    /**
     * Compiles and links the program and caches its locations, so it needs a current GL context on
     * the calling thread.
     */
    public HalfMirrorShader(MicroMovieActivity activity, ScreenInfo renderState) {
        super(activity);
        this.renderState = renderState;
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLoc = GLES20.glGetAttribLocation(program, "positionLoc");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoordLoc");
        textureLoc = GLES20.glGetUniformLocation(program, "textureLoc");
        maskTextureLoc = GLES20.glGetUniformLocation(program, "maskTextureLoc");
        intensityLoc = GLES20.glGetUniformLocation(program, "intensityLoc");
        phaseLoc = GLES20.glGetUniformLocation(program, "phaseLoc");
        alphaLoc = GLES20.glGetUniformLocation(program, "alphaLoc");
        screenSizeLoc = GLES20.glGetUniformLocation(program, "screenSizeLoc");
        mvpLoc = GLES20.glGetUniformLocation(program, "mvpLoc");
        paramLoc = GLES20.glGetUniformLocation(program, "paramLoc");
        tempMatrix = new float[16];
    }


    /**
     * Builds no program and stores no render state; every location stays 0 and renderState stays
     * null.
     */
    protected HalfMirrorShader() {
        super(null);
    }
}
