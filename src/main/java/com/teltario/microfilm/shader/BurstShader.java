/*
 * Draws a textured element as a grid of tiles that the vertex shader pushes apart while the
 * current transition segment is mirrored. Each draw looks up the TransitionControl for the
 * layout's total elapsed time and binds the element texture, plus an overlay texture when one is
 * enabled. It then either rebuilds the tile vertices with a per-tile index in z or reuses the
 * layout's own tile vertices. The vertex shader uses that index and the ten points prepared in the
 * constructor to find each tile's nearest point and move the tile away from it in proportion to
 * progress. Attribute and uniform locations are looked up once in the constructor, so it has to
 * run while the GL context is current.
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

public class BurstShader extends BaseShader {
    private int program;
    private int positionAttrib;
    private int texCoordAttrib;
    private int mvpUniform;
    private int alphaUniform;
    private int textureUniform;
    private int transformUniform;
    private int resolutionUniform;
    private int burstFlagUniform;
    private int progressUniform;
    private int scaleUniform;
    private int gridSizeUniform;
    private int pointsUniform;
    private int overlayAlphaUniform;
    private int overlayTextureUniform;
    private int blendUniform;
    /**
     * Ten x,y pairs flattened into 20 floats and sent as the vec2 array pointsUniform[10]; the
     * array is handed to spread once in the constructor and reused on every draw.
     */
    private float[] burstPoints;
    private ScreenInfo effect;
    /**
     * A scratch matrix reused across draws. It first holds view times tapped matrix and then
     * projection times that product.
     */
    private float[] mvpMatrix;
    /**
     * For mirrored draws positionAttrib.z holds the tile index i. With grid (cols, rows), the row
     * is floor((i + 0.5) / cols), where the 0.5 keeps an index stored slightly below a whole
     * number in the right row, and centre is the tile's cell centre in 0..1. Example: on a 4 by 3
     * grid, i = 6 gives row 1, column 2, centre (2.5/4, 1.5/3) = (0.625, 0.5). The tile then moves
     * by (centre - nearest point) * 2 * (width/height, 1) * progress, so the offset grows linearly
     * with progress and is larger for tiles farther from their point.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 mvpUniform;\n" +
            "uniform vec2 resolutionUniform;\n" +
            "uniform float burstFlagUniform;\n" +
            "uniform float progressUniform;\n" +
            "uniform float scaleUniform;\n" +
            "uniform vec2 gridSizeUniform[1];\n" +
            "uniform vec2 pointsUniform[10];\n" +
            "attribute vec4 positionAttrib;\n" +
            "attribute vec2 texCoordAttrib;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    vTexCoord = texCoordAttrib;\n" +
            "    vec4 position = vec4(positionAttrib.xy, 0.0, 1.0);\n" +
            "    if (burstFlagUniform > 0.5) {\n" +
            "        vec2 grid = gridSizeUniform[0];\n" +
            "        float row = floor((positionAttrib.z + 0.5) / grid.x);\n" +
            "        vec2 centre = (vec2(positionAttrib.z - row * grid.x, row) + 0.5) / grid;\n" +
            "        vec2 point = pointsUniform[0];\n" +
            "        for (int i = 1; i < 10; i++) {\n" +
            "            if (distance(centre, pointsUniform[i]) < distance(centre, point)) {\n" +
            "                point = pointsUniform[i];\n" +
            "            }\n" +
            "        }\n" +
            "        vec2 halfSize = vec2(resolutionUniform.x / resolutionUniform.y, 1.0);\n" +
            "        position.xy += (centre - point) * 2.0 * halfSize * progressUniform;\n" +
            "    }\n" +
            "    gl_Position = mvpUniform * position;\n" +
            "}\n";

    /**
     * The element texture is sampled and the overlay colour is mixed in by overlayAlphaUniform,
     * where 0 leaves the element unchanged. The texture's alpha is then scaled by alphaUniform.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform sampler2D overlayTextureUniform;\n" +
            "uniform float overlayAlphaUniform;\n" +
            "uniform float blendUniform;\n" +
            "uniform float alphaUniform;\n" +
            "uniform mat4 transformUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(overlayTextureUniform, vTexCoord).rgb, overlayAlphaUniform);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaUniform);\n" +
            "}\n";

    public BurstShader(MicroMovieActivity activity, ScreenInfo effect) {
        super(activity);
        this.effect = effect;
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoordAttrib");
        textureUniform = GLES20.glGetUniformLocation(program, "textureUniform");
        overlayTextureUniform = GLES20.glGetUniformLocation(program, "overlayTextureUniform");
        overlayAlphaUniform = GLES20.glGetUniformLocation(program, "overlayAlphaUniform");
        blendUniform = GLES20.glGetUniformLocation(program, "blendUniform");
        alphaUniform = GLES20.glGetUniformLocation(program, "alphaUniform");
        resolutionUniform = GLES20.glGetUniformLocation(program, "resolutionUniform");
        transformUniform = GLES20.glGetUniformLocation(program, "transformUniform");
        mvpUniform = GLES20.glGetUniformLocation(program, "mvpUniform");
        burstFlagUniform = GLES20.glGetUniformLocation(program, "burstFlagUniform");
        progressUniform = GLES20.glGetUniformLocation(program, "progressUniform");
        scaleUniform = GLES20.glGetUniformLocation(program, "scaleUniform");
        gridSizeUniform = GLES20.glGetUniformLocation(program, "gridSizeUniform");
        pointsUniform = GLES20.glGetUniformLocation(program, "pointsUniform");
        burstPoints = new float[20];
        mvpMatrix = new float[16];
        spread(burstPoints, 0.35f);
    }


    /**
     * This constructor builds no GL program and looks up no locations, and burstPoints and
     * mvpMatrix stay null.
     */
    protected BurstShader() {
        super(null);
    }

    @Override
    public void draw(float[] tappedXYMatrix, float[] viewMatrix, float[] projectionMatrix, TextureSlot slot, ElementLayout layout, int style) {
        // The same total-duration value, less the control's delay, later drives both alpha and
        // progress. A null result means no segment covers this time, and nothing is drawn.
        long elapsed = layout.transform.getTotalDuration();
        TransitionControl control = layout.projection.findSegment(elapsed);
        if (control == null) {
            return;
        }

        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(slot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.textureId);
        GLES20.glUniform1i(textureUniform, slot.index);

        // The overlay is bound only when the screen reports it enabled and BitmapCache has a
        // bitmap at 5. Otherwise an overlay alpha of 0 makes the fragment shader's mix leave the
        // colour untouched, whatever unit overlayTextureUniform last pointed at.
        if (effect.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(effect.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, effect.overlaySlot.textureId);
            GLES20.glUniform1i(overlayTextureUniform, effect.overlaySlot.index);
            GLES20.glUniform1f(overlayAlphaUniform, effect.getOverlayAlpha());
        } else {
            GLES20.glUniform1f(overlayAlphaUniform, 0.f);
        }

        float flag = 0.f;

        // A mirrored segment turns the burst on: flag 1 tells the vertex shader to displace tiles,
        // and the vertex data is rebuilt so that each vertex carries its tile index in z.
        if (control.isMirrored()) {
            flag = 1.f;
            // The element spans 2*halfWidth by 2*halfHeight, split into tileCount columns and
            // tileRows rows. Each tile takes 4 vertices of 3 floats, so 4 by 3 tiles need 144
            // floats.
            float xs = layout.halfWidth * 2.f / layout.tileCount;
            float ys = layout.halfHeight * 2.f / layout.tileRows;
            float[] newVertices = new float[3 * layout.tileCount * layout.tileRows * 4];
            int pos = 0;

            for (int y = 0; y < layout.tileRows; ++y) {
                for (int x = 0; x < layout.tileCount; ++x) {
                    // Each tile writes its corners in the order lower-left, lower-right,
                    // upper-left, upper-right, and all four share z = y * tileCount + x, so the
                    // whole tile moves as one piece. Only the first three entries of each
                    // temporary array are copied into the buffer.
                    float[] tmpVertex = new float[]{
                            -layout.halfWidth + x * xs,
                            -layout.halfHeight + y * ys,
                            y * layout.tileCount + x,
                            1.f
                    };

                    newVertices[pos++] = tmpVertex[0];
                    newVertices[pos++] = tmpVertex[1];
                    newVertices[pos++] = tmpVertex[2];

                    tmpVertex = new float[]{
                            -layout.halfWidth + (x + 1) * xs,
                            -layout.halfHeight + y * ys,
                            y * layout.tileCount + x,
                            1.f
                    };

                    newVertices[pos++] = tmpVertex[0];
                    newVertices[pos++] = tmpVertex[1];
                    newVertices[pos++] = tmpVertex[2];

                    tmpVertex = new float[]{
                            -layout.halfWidth + x * xs,
                            -layout.halfHeight + (y + 1) * ys,
                            y * layout.tileCount + x,
                            1.f
                    };

                    newVertices[pos++] = tmpVertex[0];
                    newVertices[pos++] = tmpVertex[1];
                    newVertices[pos++] = tmpVertex[2];

                    tmpVertex = new float[]{
                            -layout.halfWidth + (x + 1) * xs,
                            -layout.halfHeight + (y + 1) * ys,
                            y * layout.tileCount + x,
                            1.f
                    };

                    newVertices[pos++] = tmpVertex[0];
                    newVertices[pos++] = tmpVertex[1];
                    newVertices[pos++] = tmpVertex[2];
                }
            }

            FloatBuffer vertices = layout.tileVertices;
            // A new direct buffer in native byte order is allocated on every mirrored draw,
            // because GL reads client-side vertex arrays from native memory; position(0) makes GL
            // start reading at the first float.
            vertices = ByteBuffer.allocateDirect(newVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(newVertices).position(0);
            vertices.position(0);
            GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(positionAttrib);
            checkGlError("BurstShader");
        } else {
            // When the segment is not mirrored, the layout's tile vertices are used as they are
            // and flag stays 0, so the shader leaves every position where it is.
            layout.tileVertices.position(0);
            GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, layout.tileVertices);
            GLES20.glEnableVertexAttribArray(positionAttrib);
        }

        // This is the first half of the MVP, view times the tapped matrix; the projection is
        // multiplied in front of it further down.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, tappedXYMatrix, 0);

        // Texture coordinates come from the layout in both branches, so they have to pair up
        // vertex for vertex with the four-per-tile order built above.
        layout.tileTexCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, layout.tileTexCoords);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        GLES20.glUniform1f(blendUniform, 0.f);
        GLES20.glUniform1f(alphaUniform, control.getAlpha(elapsed - control.getDelay()));
        GLES20.glUniform2f(resolutionUniform, effect.screenWidth, effect.screenHeight);
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, tappedXYMatrix, 0);

        // The clone is passed because multiplyMM must not write into an array it is also reading.
        // The result is projection * view * tapped matrix.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix.clone(), 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);

        float[] gridSize = new float[]{layout.tileCount, layout.tileRows};
        // This value is computed directly rather than through getProgress, so it is not clamped:
        // it goes below 0 during the delay and above 1 after the segment ends. Example: elapsed
        // 1300, delay 300 and duration 2000 give 0.5. Style 490 runs it backwards, so tiles start
        // at full offset and reach their places at the end.
        float progress = (float) (elapsed - control.getDelay()) / control.getDuration();

        if (style == 490) {
            progress = 1.f - progress;
        }

        GLES20.glUniform1f(burstFlagUniform, flag);
        GLES20.glUniform1f(progressUniform, progress);
        GLES20.glUniform1f(scaleUniform, 1.f);
        GLES20.glUniform2fv(gridSizeUniform, 1, gridSize, 0);
        GLES20.glUniform2fv(pointsUniform, 10, burstPoints, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is blended by source alpha over what is already drawn, while the alpha channel
        // adds the source and destination alphas. Blending is turned off again after the draw so
        // that later draws do not inherit it.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // The draw uses six indices per tile (two triangles), read as unsigned shorts from
        // layout.tileIndices. Unsigned shorts can address at most 65536 vertices, which is 16384
        // tiles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6 * layout.tileRows * layout.tileCount, GLES20.GL_UNSIGNED_SHORT, layout.tileIndices);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("BurstShader");
    }
}
