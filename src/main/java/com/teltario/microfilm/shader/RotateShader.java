/*
 * Draws an element's photo as a single textured disc over the element's circle vertices, with an
 * optional overlay texture mixed into its colour. draw() finds the active transition segment and
 * does nothing without one. When the effect value passed in is 2073, it builds texture coordinates
 * on every call: an ellipse around the element's centre, shifted inward near the photo's edges,
 * whose size follows the current zoom divided by the largest scale the segment reaches. Any other
 * effect value uses the layout's own circle texture coordinates. Alpha comes from the segment, and
 * the matrices are combined as projection × camera × modelView.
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

public class RotateShader extends BaseShader {

    private int program;
    private int mvpUniform;
    private int alphaUniform;
    private int positionAttrib;
    private int texCoordAttrib;
    private int vertexCount;
    private int textureUniform;
    private int maskTextureUniform;
    private int sizeUniform;
    private int fadeUniform;

    /**
     * Supplies the aspect ratio, the screen size, and the overlay texture together with its switch
     * and alpha.
     */
    private ScreenInfo settings;
    /**
     * Scratch array for the combined matrix, reused by each draw().
     */
    private float[] matrix;

    @Override
    public void draw(float[] modelView, float[] camera, float[] projection,
                     TextureSlot slot, ElementLayout element, int type) {
        // Segment values are read at time minus the segment's delay; with no segment the element
        // is skipped before any GL call.
        long time = element.transform.elapsed();
        TransitionControl tc = element.projection.findSegment(time);
        if (tc == null) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(slot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.textureId);
        GLES20.glUniform1i(textureUniform, slot.index);
        // Here fadeUniform is the overlay's mix weight: the overlay's alpha when the overlay is on
        // and bitmap cache entry 5 is present, and 0 otherwise, which leaves the photo colour
        // alone.
        if (settings.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(settings.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                    settings.overlaySlot.textureId);
            GLES20.glUniform1i(maskTextureUniform, settings.overlaySlot.index);
            GLES20.glUniform1f(fadeUniform, settings.getOverlayAlpha());
        } else {
            GLES20.glUniform1f(fadeUniform, 0.0f);
        }

        float zoom = tc.getZoom(time - tc.getDelay());

        float bottomCircleX;
        float bottomCircleY;
        float topCircleX;
        float topCircleY;

        // type is the effect value that ShaderManager.draw passes through; only 2073 gets texture
        // coordinates computed here.
        if (type == 2073) {
            // 432 floats = 72 wedges × 3 vertices × 2 texture coordinates.
            float mCircleIWSArray[] = new float[432];
            double i = 0;
            int mCircleIndex = 0;
            float leftT;
            float topT;
            double circle_angle;
            double next_circle_angle;

            // Scale the zoom down by the largest scale reached during the transition
            float smallZoom;
            // A zoom of 0 or less gives zero radii, so every texture point is the centre and the
            // whole disc samples one spot of the photo.
            if (zoom <= 0.0f) {
                smallZoom = 0.0f;
            } else {
                // The peak starts at the segment's end scale. The segment is sampled at every
                // integer time from 0 to its duration only when the end scale differs from the
                // start scale, so a segment that returns to its start scale is treated as peaking
                // there.
                smallZoom = tc.getScale(tc.getDuration());
                if (tc.getScale(tc.getDuration()) != tc.getScale(0)) {
                    for (int j = 0; j <= tc.getDuration(); j++) {
                        float scale = tc.getScale(j);
                        if (smallZoom < scale)
                            smallZoom = scale;
                    }
                }

                // Example: zoom 1.5 with a peak of 3 gives 0.5, while a peak of 0.8 or exactly 1
                // leaves 1.5.
                if (smallZoom > 1) {
                    smallZoom = zoom / smallZoom;
                } else {
                    smallZoom = zoom;
                }
            }
            // Unlike RotatePhotoShader, the radii grow with the factor here, so a larger factor
            // shows more of the photo; width 0.5, aspectRatio 1 and smallZoom 0.5 give radius
            // 0.125.
            float radius = element.width / 2 / settings.aspectRatio * smallZoom;
            float radian = element.height / 2 * smallZoom;
            // Same edge correction as in RotatePhotoShader: the centre moves inward by as far as
            // the element's bounds cross 0 or 1, and the right or bottom check wins when both
            // sides overflow.
            leftT = element.centerX;
            topT = element.centerY;
            float left = element.centerX - element.width / 2 / settings.aspectRatio;
            float right = element.centerX + element.width / 2 / settings.aspectRatio;
            float top = element.centerY - element.height / 2;
            float bottom = element.centerY + element.height / 2;
            if (left < 0) {
                leftT = element.centerX + Math.abs(left);
            }
            if (right > 1) {
                leftT = element.centerX - Math.abs(right - 1);
            }
            if (top < 0) {
                topT = element.centerY + Math.abs(element.centerY - element.height / 2);
            }
            if (bottom > 1) {
                topT = element.centerY - Math.abs(bottom - 1);
            }
            // 72 iterations of 5°, each writing the centre and two rim points, for 216 texture
            // points in all, starting at the top of the ellipse.
            while (Math.ceil(i) < 360) {
                circle_angle = Math.toRadians(i);
                i += 5;
                next_circle_angle = Math.toRadians(i);
                // 圆心
                mCircleIWSArray[mCircleIndex++] = leftT;
                mCircleIWSArray[mCircleIndex++] = topT;

                bottomCircleX = (float) (leftT - radius * Math.sin(circle_angle));
                bottomCircleY = (float) (topT + radian * Math.cos(circle_angle));
                // The bottom circle.
                mCircleIWSArray[mCircleIndex++] = bottomCircleX;
                mCircleIWSArray[mCircleIndex++] = bottomCircleY;

                topCircleX = (float) (leftT - radius * Math.sin(next_circle_angle));
                topCircleY = (float) (topT + radian * Math.cos(next_circle_angle));
                // The next top (right) circle.
                mCircleIWSArray[mCircleIndex++] = topCircleX;
                mCircleIWSArray[mCircleIndex++] = topCircleY;
            }
            FloatBuffer mCircleIWS = ByteBuffer.allocateDirect(mCircleIWSArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mCircleIWS.put(mCircleIWSArray).position(0);
            // Set texture coordinate and vertex buffers

            mCircleIWS.position(0);
            // The computed ellipse feeds the texture-coordinate attribute, while the positions
            // still come from the layout.
            GLES20.glVertexAttribPointer(texCoordAttrib, 2,
                    GLES20.GL_FLOAT, false, 0, mCircleIWS);
            GLES20.glEnableVertexAttribArray(texCoordAttrib);

            // GL reads both attribute arrays in step, so the k-th texture point goes with the k-th
            // circle vertex, and each buffer is read for vertexCount entries.
            element.circleVertices.position(0);
            GLES20.glVertexAttribPointer(positionAttrib, 3,
                    GLES20.GL_FLOAT, false, 0, element.circleVertices);
            GLES20.glEnableVertexAttribArray(positionAttrib);
            Matrix.multiplyMM(matrix, 0, camera, 0, modelView, 0);
        } else {
            // Default path: the layout supplies both the texture coordinates and the positions.
            element.circleTexCoords.position(0);
            GLES20.glVertexAttribPointer(texCoordAttrib, 2,
                    GLES20.GL_FLOAT, false, 0, element.circleTexCoords);

            GLES20.glEnableVertexAttribArray(texCoordAttrib);

            element.circleVertices.position(0);
            GLES20.glVertexAttribPointer(positionAttrib, 3,
                    GLES20.GL_FLOAT, false, 0, element.circleVertices);
            GLES20.glEnableVertexAttribArray(positionAttrib);

            Matrix.multiplyMM(matrix, 0, camera, 0, modelView, 0);
        }

        // The segment's alpha scales the fragment's alpha in the shader.
        float alpha = tc.getAlpha(time - tc.getDelay());
        GLES20.glUniform1f(alphaUniform, alpha);
        GLES20.glUniform2f(sizeUniform, settings.screenWidth, settings.screenHeight);
        // multiplyMM must not write into one of its inputs, so the camera × modelView product is
        // cloned before the projection is applied.
        Matrix.multiplyMM(matrix, 0, projection, 0, matrix.clone(), 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, matrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends by source alpha, while alpha values add onto the destination.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);

        // vertexCount is 216, the same count with which RotatePhotoShader draws the layout's
        // circle vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("DefaultShader");
    }
    /**
     * Samples the photo, mixes its rgb toward the overlay texture by fadeUniform, and scales alpha
     * by alphaUniform; e.g. fadeUniform 0.25 keeps three quarters of the photo colour.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform sampler2D maskTextureUniform;\n" +
            "uniform float fadeUniform;\n" +
            "uniform float alphaUniform;\n" +
            "uniform vec2 sizeUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(maskTextureUniform, vTexCoord).rgb, fadeUniform);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaUniform);\n" +
            "}\n";

    /**
     * Needs a current GL context because it compiles the program; the location names must match
     * those in TEXTURED_VERTEX_SHADER and FRAGMENT_SHADER.
     */
    public RotateShader(MicroMovieActivity activity, ScreenInfo settings) {
        super(activity);
        this.settings = settings;
        program = buildProgram(TEXTURED_VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoordAttrib");
        textureUniform = GLES20.glGetUniformLocation(program, "textureUniform");
        maskTextureUniform = GLES20.glGetUniformLocation(program, "maskTextureUniform");
        fadeUniform = GLES20.glGetUniformLocation(program, "fadeUniform");
        alphaUniform = GLES20.glGetUniformLocation(program, "alphaUniform");
        sizeUniform = GLES20.glGetUniformLocation(program, "sizeUniform");
        mvpUniform = GLES20.glGetUniformLocation(program, "mvpUniform");
        matrix = new float[16];
        // The element's circle: 72 triangles of 3 vertices, as the other circle shaders draw it.
        vertexCount = 216;
    }


    /**
     * Builds no program and leaves settings and matrix null, vertexCount 0 and every GL handle 0.
     */
    protected RotateShader() {
        super(null);
    }
}
