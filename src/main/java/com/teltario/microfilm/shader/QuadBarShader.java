/*
 * Draws an element as a grid of cell quads and, for mirrored segments, animates its columns as
 * sliding bars. draw() finds the active TransitionControl for the element's elapsed time and
 * returns when there is none. For mirrored segments it rebuilds every cell's four vertices each
 * frame, offsetting columns by fboType and by which column is current. It then sets a rectangle
 * over that column and a gradient value that the fragment shader multiplies into alpha inside it.
 * Otherwise the layout's stored grid is drawn, with the segment's alpha over a rectangle covering
 * the whole grid. Both paths end with one indexed, blended draw of six indices per cell.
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

/**
 * Every handle is resolved once by name in the constructor, so these names must match the GLSL
 * identifiers.
 */
public class QuadBarShader extends BaseShader {
    private int mProgramHandle;

    private int mPositionHandle;

    private int mTextureHandle;

    private int mMvpMatrixHandle;

    private int mModelMatrixHandle;

    private int mProgressHandle;

    private int mOverlayAlphaHandle;

    private int mTexCoordHandle;

    private int mSecondTextureHandle;

    private int mTexelSizeHandle;

    private int mStartPointHandle;

    private int mEndPointHandle;

    private int mGradientHandle;

    /**
     * Scratch matrix rewritten on each draw as projection * view * model.
     */
    private float mMvpMatrix[];

    /**
     * Shared render state that supplies the overlay slot, the overlay alpha and the screen size.
     */
    private ScreenInfo mRenderState;
    @Override
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix,
            TextureSlot textureSlot, ElementLayout elementLayout, int fboType) {
        // Every segment query below uses t = currentTime minus the segment's delay, so timing
        // restarts at each segment's start.
        long currentTime = elementLayout.transform.elapsed();
        TransitionControl transitionControl = elementLayout.projection.findSegment(currentTime);
        if (transitionControl == null) {
            return;
        }

        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(textureSlot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot.textureId);
        // Sampler uniforms take a unit number, so textureSlot.index must correspond to
        // textureSlot.textureUnit.
        GLES20.glUniform1i(mTextureHandle, textureSlot.index);
        
        // Overlay mixing needs the overlay flag and a cached bitmap under key 5; otherwise an
        // alpha of 0 makes the shader's mix leave the colour unchanged.
        if (mRenderState.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(mRenderState.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRenderState.overlaySlot.textureId);
            GLES20.glUniform1i(mSecondTextureHandle, mRenderState.overlaySlot.index);
            GLES20.glUniform1f(mOverlayAlphaHandle, mRenderState.getOverlayAlpha());
        } else {
            GLES20.glUniform1f(mOverlayAlphaHandle, 0.0f);
        }
        
        // The default rectangle spans twice the half extents on each side, which contains every
        // grid vertex (within ±halfWidth and ±halfHeight), so the gradient applies across the grid
        // unless the bar path narrows it.
        float startX = elementLayout.halfWidth * (-2f);
        float startY = elementLayout.halfHeight * (-2f);
        float endX = elementLayout.halfWidth * 2f;
        float endY = elementLayout.halfHeight * 2f;

        if (transitionControl.isMirrored()) {
            FloatBuffer grid_vertices = elementLayout.gridVertices;
            // Twelve floats per cell: four vertices of x, y and z. Example: 8 columns by 2 rows
            // give 192 floats.
            float grid_vertex[] = new float[elementLayout.gridColumns * elementLayout.gridRows * 4 * 3];
            // Cell size in layout units; the columns divide the full width of 2*halfWidth, and the
            // rows divide the full height.
            float vLayoutWidth = elementLayout.halfWidth * 2f / elementLayout.gridColumns;
            float vLayoutHeight = elementLayout.halfHeight * 2f / elementLayout.gridRows;

            int quarterColumns = elementLayout.gridColumns / 4;
            // Integer durations: each column gets a quarter of the duration. A duration below 4
            // (below 2 for halfTime) makes the divisor 0, and the long division below then throws
            // ArithmeticException.
            int quarterTime = transitionControl.getDuration() / 4;
            int halfTime = transitionControl.getDuration() / 2;

            // Column of the bar that is currently moving
            int frame;
            // The first case group walks columns left to right and the second right to left; 435
            // steps by half durations, and any other value stays on column 0. Example: duration
            // 1000 and t 600 give quarterTime 250 and frame 2; the reversed group with 8 columns
            // gives 5.
            switch (fboType) {
                case 430:
                case 438:
                case 436:
                case 442:
                case 432:
                case 440:
                    frame = (int) ((currentTime - transitionControl.getDelay()) / quarterTime);
                    break;
                case 431:
                case 439:
                case 437:
                case 443:
                case 433:
                case 441:
                    frame = elementLayout.gridColumns - 1
                            - (int) ((currentTime - transitionControl.getDelay()) / quarterTime);
                    break;
                case 435:
                    frame = (int) ((currentTime - transitionControl.getDelay()) / halfTime);
                    break;
                default:
                    frame = 0;
                    break;
            }

            // Progress of the moving bar within its time slot
            float finalOffset;
            // f is the fraction of the current quarter already elapsed, in [0,1). The cases map it
            // to 1-f (430, 431), f (438, 439), f-1 (436, 437) or -f (442, 443), and the reversed
            // cases recompute the slot from t because their frame counts down. Example: f =
            // 100/250 = 0.4, so 430 gives 0.6 and 442 gives -0.4; every other case gets 0.
            switch (fboType) {
                case 430:
                    finalOffset = 1.0f - (float) (currentTime - transitionControl.getDelay()
                            - frame * quarterTime) / quarterTime;
                    break;
                case 438:
                    finalOffset = (float) (currentTime - transitionControl.getDelay()
                            - frame * quarterTime) / quarterTime;
                    break;
                case 431:
                    finalOffset = 1.0f - (float) (currentTime - transitionControl.getDelay()
                            - (int) ((currentTime - transitionControl.getDelay()) / quarterTime) * quarterTime)
                            / quarterTime;
                    break;
                case 439:
                    finalOffset = (float) (currentTime - transitionControl.getDelay()
                            - (int) ((currentTime - transitionControl.getDelay()) / quarterTime) * quarterTime)
                            / quarterTime;
                    break;
                case 436:
                    finalOffset = (float) (currentTime - transitionControl.getDelay()
                            - frame * quarterTime) / quarterTime + -1.0f;
                    break;
                case 442:
                    finalOffset = (currentTime - transitionControl.getDelay()
                            - frame * quarterTime) * -1.0f / quarterTime;
                    break;
                case 437:
                    finalOffset = (float) (currentTime - transitionControl.getDelay()
                            - (int) ((currentTime - transitionControl.getDelay()) / quarterTime) * quarterTime)
                            / quarterTime + -1.0f;
                    break;
                case 443:
                    finalOffset = (currentTime - transitionControl.getDelay()
                            - (int) ((currentTime - transitionControl.getDelay()) / quarterTime) * quarterTime)
                            * -1.0f / quarterTime;
                    break;
                default:
                    finalOffset = 0.0f;
                    break;
            }

            int index = 0;
            // Cells are emitted row by row, with columns inside each row. moveOffsetX stays 0 in
            // every case except 435, and Y shifts are either 2*finalOffset or a full 2.
            for (int j = 0; j < elementLayout.gridRows; j++) {

                for (int i = 0; i < elementLayout.gridColumns; i++) {
                    float moveOffsetX;
                    float moveOffsetY;

                    // Here i >= frame && i < frame + 1 means i == frame. This group keeps earlier
                    // columns in place, lifts the current column by 2*finalOffset and lifts later
                    // columns by 2; with finalOffset 0.6 the current column rises by 1.2.
                    switch (fboType) {
                        case 430:
                        case 439:
                        case 436:
                        case 443:
                            if (i >= frame) {
                                if (i >= frame && i < frame + 1) {
                                    moveOffsetY = finalOffset * 2;
                                } else {
                                    moveOffsetY = 2f;
                                }
                                moveOffsetX = 0f;
                            } else {
                                moveOffsetX = 0f;
                                moveOffsetY = 0f;
                            }
                            break;
                        case 431:
                        case 438:
                        case 437:
                        case 442:
                            // Reverse of the group above: earlier columns are lifted by 2, the
                            // current one by 2*finalOffset, and later ones stay in place.
                            if (i >= frame) {
                                if (i >= frame && i < frame + 1) {
                                    moveOffsetY = finalOffset * 2;
                                    moveOffsetX = 0f;
                                } else {
                                    moveOffsetX = 0f;
                                    moveOffsetY = 0f;
                                }
                            } else {
                                moveOffsetX = 0f;
                                moveOffsetY = 2f;
                            }
                            break;
                        case 432:
                        case 441:
                            // Columns up to and including frame stay in place; later columns are
                            // lifted by 2.
                            if (i < frame || i >= frame && i < frame + 1) {
                                moveOffsetX = 0f;
                                moveOffsetY = 0f;
                            } else {
                                moveOffsetX = 0f;
                                moveOffsetY = 2f;
                            }
                            break;
                        case 433:
                        case 440:
                            // Columns from frame onward stay in place; earlier columns are lifted
                            // by 2.
                            if (i >= frame) {
                                int rightColumn = frame + 1;
                                moveOffsetX = 0f;
                                moveOffsetY = 0f;
                            } else {
                                moveOffsetX = 0f;
                                moveOffsetY = 2f;
                            }
                            break;
                        case 435:
                            // Even and odd columns move in opposite directions
                            if (i % 2 == 0) {
                                moveOffsetX = transitionControl
                                        .getX(currentTime - transitionControl.getDelay());
                                moveOffsetY = transitionControl
                                        .getY(currentTime - transitionControl.getDelay());
                            } else {
                                moveOffsetX = -transitionControl
                                        .getX(currentTime - transitionControl.getDelay());
                                moveOffsetY = -transitionControl
                                        .getY(currentTime - transitionControl.getDelay());
                            }
                            break;
                        default:
                            moveOffsetX = 0f;
                            moveOffsetY = 0f;
                            break;
                    }
                    // Corners go bottom-left, bottom-right, top-left, top-right, each with z 0.
                    // This per-cell order must match what gridIndices addresses, since the draw
                    // reads 6 indices per cell from it.
                    grid_vertex[index++] = -elementLayout.halfWidth + i * vLayoutWidth + moveOffsetX;
                    grid_vertex[index++] = -elementLayout.halfHeight + j * vLayoutHeight
                            + moveOffsetY;
                    grid_vertex[index++] = 0f;

                    grid_vertex[index++] = -elementLayout.halfWidth + (i + 1) * vLayoutWidth
                            + moveOffsetX;
                    grid_vertex[index++] = -elementLayout.halfHeight + j * vLayoutHeight
                            + moveOffsetY;
                    grid_vertex[index++] = 0f;

                    grid_vertex[index++] = -elementLayout.halfWidth + i * vLayoutWidth + moveOffsetX;
                    grid_vertex[index++] = -elementLayout.halfHeight + (j + 1) * vLayoutHeight
                            + moveOffsetY;
                    grid_vertex[index++] = 0f;

                    grid_vertex[index++] = -elementLayout.halfWidth + (i + 1) * vLayoutWidth
                            + moveOffsetX;
                    grid_vertex[index++] = -elementLayout.halfHeight + (j + 1) * vLayoutHeight
                            + moveOffsetY;
                    grid_vertex[index++] = 0f;
                }
            }

            // The new direct buffer replaces only the local reference; elementLayout.gridVertices
            // itself is left unchanged.
            grid_vertices = ByteBuffer.allocateDirect(grid_vertex.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            grid_vertices.put(grid_vertex).position(0);

            grid_vertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                    false, 0, grid_vertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            // Overwrites the caller's modelMatrix in place with the identity, because the motion
            // is already in the vertices; the caller sees the cleared array after draw returns.
            Matrix.setIdentityM(modelMatrix, 0);

            // 435 keeps the default full-grid rectangle and fades it by the segment's alpha.
            if (fboType == 435) {
                GLES20.glUniform1f(mGradientHandle,
                        transitionControl.getAlpha(currentTime - transitionControl.getDelay()));

            } else {

                // The rectangle covers the current column across all rows. Its gradient value is
                // looked up at the fraction of the current quarter scaled to the full duration;
                // for example, f 0.4 with duration 1000 queries time 400.
                startX = -elementLayout.halfWidth + frame * vLayoutWidth;
                startY = -elementLayout.halfHeight;
                endX = -elementLayout.halfWidth + (frame + 1) * vLayoutWidth;
                endY = -elementLayout.halfHeight + elementLayout.gridRows * vLayoutHeight;
                float latPercent = (float) (currentTime - transitionControl.getDelay()
                        - (int) ((currentTime - transitionControl.getDelay()) / quarterTime) * quarterTime)
                        / quarterTime * transitionControl.getDuration();
                // Progress for 432 and 433, its complement 1 - progress for 440 and 441, and alpha
                // for every other bar case.
                if (fboType == 432 || fboType == 433) {
                    GLES20.glUniform1f(mGradientHandle, transitionControl.getProgress((long) latPercent));
                } else if (fboType == 440 || fboType == 441) {
                    GLES20.glUniform1f(mGradientHandle, 1.0f - transitionControl.getProgress((long) latPercent));
                } else {
                    GLES20.glUniform1f(mGradientHandle, transitionControl.getAlpha((long) latPercent));
                }

            }

        } else {

            // Non-mirrored segments draw the layout's prebuilt grid without moving it, and the
            // default rectangle lets the segment's alpha fade the whole grid.
            elementLayout.gridVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                    false, 0, elementLayout.gridVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            float alpha = transitionControl.getAlpha(currentTime - transitionControl.getDelay());
            GLES20.glUniform1f(mGradientHandle, alpha);
        }

        // On the mirrored path the model matrix is now the identity; the clone keeps the output
        // array from also being an input to multiplyMM.
        Matrix.multiplyMM(mMvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mMvpMatrix, 0, projectionMatrix, 0, mMvpMatrix.clone(), 0);

        // Texture coordinates come unchanged from the layout on both paths, so moved cells keep
        // their original part of the image.
        elementLayout.gridTexCoords.position(0);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT,
                false, 0, elementLayout.gridTexCoords);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);

        GLES20.glUniform1f(mProgressHandle, 0.0f);
        GLES20.glUniform2f(mStartPointHandle, startX, startY);
        GLES20.glUniform2f(mEndPointHandle, endX, endY);
        GLES20.glUniform2f(mTexelSizeHandle, mRenderState.screenWidth, mRenderState.screenHeight);
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false,
                modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mMvpMatrixHandle, 1, false,
                mMvpMatrix, 0);

        // Colour blends by source alpha, while destination alpha accumulates (ONE, ONE).
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE,
                GLES20.GL_ONE
        );
        // Reads six unsigned-short indices per cell, so gridIndices must hold at least
        // columns*rows*6 entries, and vertex numbers must fit in 16 bits (at most 65536 vertices,
        // four per cell).
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, elementLayout.gridColumns * elementLayout.gridRows * 6, GLES20.GL_UNSIGNED_SHORT,
                elementLayout.gridIndices);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("QuadBarShader");
    }
    private static final String VERTEX_SHADER =
            modelPositionVertexShader("mMvpMatrixHandle", "mModelMatrixHandle", "mPositionHandle", "mTexCoordHandle");

    /**
     * Mixes in the overlay texture by mOverlayAlphaHandle, then scales alpha by mGradientHandle
     * only for fragments whose vPosition lies inside the start/end rectangle, edges included;
     * outside it, the texture alpha is kept.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vPosition;\n" +
            "uniform sampler2D mTextureHandle;\n" +
            "uniform sampler2D mSecondTextureHandle;\n" +
            "uniform float mOverlayAlphaHandle;\n" +
            "uniform float mGradientHandle;\n" +
            "uniform float mProgressHandle;\n" +
            "uniform vec2 mStartPointHandle;\n" +
            "uniform vec2 mEndPointHandle;\n" +
            "uniform vec2 mTexelSizeHandle;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(mTextureHandle, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(mSecondTextureHandle, vTexCoord).rgb, mOverlayAlphaHandle);\n" +
            "    bool inside = all(greaterThanEqual(vPosition, mStartPointHandle)) &&\n" +
            "            all(lessThanEqual(vPosition, mEndPointHandle));\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * (inside ? mGradientHandle : 1.0));\n" +
            "}\n";

    /**
     * Builds the program and resolves each handle using the identifiers from the GLSL sources;
     * these GL calls require a current GL context on the calling thread.
     */
    public QuadBarShader(MicroMovieActivity activity, ScreenInfo mRenderState) {
        super(activity);
        this.mRenderState = mRenderState;
        mProgramHandle = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "mPositionHandle");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgramHandle, "mTexCoordHandle");
        mTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "mTextureHandle");
        mSecondTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "mSecondTextureHandle");
        mOverlayAlphaHandle = GLES20.glGetUniformLocation(mProgramHandle, "mOverlayAlphaHandle");
        mGradientHandle = GLES20.glGetUniformLocation(mProgramHandle, "mGradientHandle");
        mProgressHandle = GLES20.glGetUniformLocation(mProgramHandle, "mProgressHandle");
        mStartPointHandle = GLES20.glGetUniformLocation(mProgramHandle, "mStartPointHandle");
        mEndPointHandle = GLES20.glGetUniformLocation(mProgramHandle, "mEndPointHandle");
        mTexelSizeHandle = GLES20.glGetUniformLocation(mProgramHandle, "mTexelSizeHandle");
        mModelMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "mModelMatrixHandle");
        mMvpMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "mMvpMatrixHandle");
        mMvpMatrix = new float[16];
    }


    /**
     * Creates no GL program: every handle stays 0, and mRenderState and mMvpMatrix stay null.
     */
    protected QuadBarShader() {
        super(null);
    }
}
