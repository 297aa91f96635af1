/*
 * Draws an element's photo as a disc in two passes of one program. draw() first finds the
 * element's active transition segment, and with none it draws nothing. It then fills the layout's
 * circle vertices in white and, over them, a textured disc that it builds on each call with radius
 * 0.96 × layout.scaleY, whose texture coordinates trace an ellipse around the element's centre in
 * the photo. The segment's layer picks the mode: 601 (with zoom above 1) moves and rotates the
 * disc by buildModelMatrix, 607 scales the caller's matrix by the segment's starting scale, and
 * other values keep the layout's texture coordinates and the caller's matrix.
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

public class RotatePhotoShader extends BaseShader {

    private int program;
    private int mvpUniform;
    private int alphaUniform;
    private int positionAttrib;
    private int texCoordAttrib;
    private int textureUniform;
    private int maskTextureUniform;
    private int maskStrengthUniform;
    private int sizeUniform;
    private int fadeUniform;
    /**
     * Supplies the aspect ratio, the screen size, and the overlay texture together with its switch
     * and alpha.
     */
    private ScreenInfo settings;
    /**
     * Scratch array reused by every draw() for projection × camera × modelView; allocated in the
     * public constructor.
     */
    private float[] mvMatrix;

    @Override
    public void draw(float[] modelView, float[] camera, float[] projection,
                     TextureSlot slot, ElementLayout layout, int type) {
        // The elapsed time picks the transition segment; its animation values are then read at
        // time minus the segment's delay.
        long time = layout.transform.elapsed();
        TransitionControl tc = layout.projection.findSegment(time);
        // No segment covers this time, so the element is skipped before any GL call.
        if (tc == null) {
            return;
        }
        float alpha = tc.getAlpha(time - tc.getDelay());

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(slot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.textureId);
        // The segment's layer value selects the texture-coordinate mode further down.
        int uiMode = tc.getLayer();
        FloatBuffer texcoord = layout.circleTexCoords;
        FloatBuffer vertex = layout.circleVertices;
        float leftT;
        float topT;
        float zoom;
        float radius;
        float radian;
        float bottomCircleX;
        float bottomCircleY;
        float topCircleX;
        float topCircleY;
        zoom = tc.getZoom(time - tc.getDelay());
        // The ellipse centre in texture space starts at the element centre and is moved inward
        // below when the element's bounds cross the 0..1 texture range.
        leftT = layout.centerX;
        topT = layout.centerY;
        // These are the element bounds in texture space. Horizontal extents are divided by
        // settings.aspectRatio and vertical ones are not.
        float left = layout.centerX - layout.width / 2 / settings.aspectRatio;
        float right = layout.centerX + layout.width / 2 / settings.aspectRatio;
        float top = layout.centerY - layout.height / 2;
        float bottom = layout.centerY + layout.height / 2;

        // Keep the circle's center far enough from the texture edges
        if (left < 0) {
            leftT = layout.centerX + Math.abs(left);
        }
        if (right > 1) {
            leftT = layout.centerX - Math.abs(right - 1);
        }
        if (top < 0) {
            // The amount added equals |top|, the same kind of shift as for the left edge.
            topT = layout.centerY + Math.abs(layout.centerY - layout.height / 2);
        }
        if (bottom > 1) {
            topT = layout.centerY - Math.abs(bottom - 1);
        }

        // Half the element's texture-space extent divided by zoom, with radius horizontal and
        // radian vertical. A larger zoom samples a smaller part of the photo, which magnifies it;
        // e.g. width 0.5, aspectRatio 1 and zoom 2 give radius 0.125.
        radius = layout.width / zoom / settings.aspectRatio / 2;
        radian = layout.height / zoom / 2;
        // Both position radii use scaleY, so the drawn disc is round in model units whatever the
        // element's width.
        float radiusMax = layout.scaleY * 0.96f;
        float radianMax = layout.scaleY * 0.96f;
        // 72 wedges of 5° × 3 vertices × 3 floats = 648. Each wedge stores the origin, the point
        // at the current angle and the point at the next one; x = -r·sin and y = r·cos start the
        // sweep at the top (0, r) and move toward -x.
        float[] mCircleIWSArray = new float[648];
        int mCircleIndex = 0;
        int i = 0;
        while (Math.ceil(i) < 360) {
            double circle_angle = Math.toRadians(i);
            i += 5;
            double next_circle_angle = Math.toRadians(i);
            // 圆心
            mCircleIWSArray[mCircleIndex++] = 0.0f;
            mCircleIWSArray[mCircleIndex++] = 0.0f;
            mCircleIWSArray[mCircleIndex++] = 0.0f;
            bottomCircleX = (float) (-radiusMax * Math.sin(circle_angle));
            bottomCircleY = (float) (radianMax * Math.cos(circle_angle));
            mCircleIWSArray[mCircleIndex++] = bottomCircleX;
            mCircleIWSArray[mCircleIndex++] = bottomCircleY;
            mCircleIWSArray[mCircleIndex++] = 0.0f;
            topCircleX = (float) (-radiusMax * Math.sin(next_circle_angle));
            topCircleY = (float) (radianMax * Math.cos(next_circle_angle));
            mCircleIWSArray[mCircleIndex++] = topCircleX;
            mCircleIWSArray[mCircleIndex++] = topCircleY;
            mCircleIWSArray[mCircleIndex++] = 0.0f;
        }
        // GL reads client-side vertex arrays from direct buffers in native byte order; position(0)
        // rewinds after the put so that drawing starts at the first float.
        FloatBuffer mCircleIWS = ByteBuffer.allocateDirect(mCircleIWSArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mCircleIWS.put(mCircleIWSArray).position(0);
        float mCircleTWSArray[];
        // Mode 601 rotates a zoomed circle, mode 607 uses the fixed start scale
        if (uiMode == 601 && zoom > 1) {
            // 216 vertices × 2 floats, in the same wedge order as the position buffer, so each
            // texture point pairs with the position at the same index.
            mCircleTWSArray = new float[216 * 2];
            mCircleIndex = 0;
            i = 0;
            while (Math.ceil(i) < 360) {
                double circle_angle = Math.toRadians(i);
                i += 5;
                double next_circle_angle = Math.toRadians(i);

                // Each wedge maps onto the ellipse centred at (leftT, topT) with radii radius and
                // radian, so the disc shows an elliptical window of the photo.
                mCircleTWSArray[mCircleIndex++] = leftT;
                mCircleTWSArray[mCircleIndex++] = topT;
                mCircleTWSArray[mCircleIndex++] = (float) (leftT - radius * Math.sin(circle_angle));
                mCircleTWSArray[mCircleIndex++] = (float) (topT + radian * Math.cos(circle_angle));
                mCircleTWSArray[mCircleIndex++] = (float) (leftT - radius * Math.sin(next_circle_angle));
                mCircleTWSArray[mCircleIndex++] = (float) (topT + radian * Math.cos(next_circle_angle));
            }

            texcoord = ByteBuffer.allocateDirect(mCircleTWSArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texcoord.put(mCircleTWSArray).position(0);

            // The caller's modelView is discarded here; the segment's translation and rotation
            // become the model-view to which the camera and projection are applied.
            modelView = buildModelMatrix(tc, time - tc.getDelay());
        } else if (uiMode == 607) {
            // Uses the segment's scale at time 0 instead of the current zoom, so the window into
            // the photo does not change during the segment; e.g. width 0.5, aspectRatio 1 and
            // scale 2 give radius 0.125.
            zoom = tc.getScale(0);
            radius = layout.width / zoom / settings.aspectRatio / 2;
            radian = layout.height / zoom / 2;

            mCircleTWSArray = new float[216 * 2];
            mCircleIndex = 0;
            i = 0;
            while (Math.ceil(i) < 360) {
                double circle_angle = Math.toRadians(i);
                i += 5;
                double next_circle_angle = Math.toRadians(i);

                mCircleTWSArray[mCircleIndex++] = leftT;
                mCircleTWSArray[mCircleIndex++] = topT;
                mCircleTWSArray[mCircleIndex++] = (float) (leftT - radius * Math.sin(circle_angle));
                mCircleTWSArray[mCircleIndex++] = (float) (topT + radian * Math.cos(circle_angle));
                mCircleTWSArray[mCircleIndex++] = (float) (leftT - radius * Math.sin(next_circle_angle));
                mCircleTWSArray[mCircleIndex++] = (float) (topT + radian * Math.cos(next_circle_angle));
            }

            texcoord = ByteBuffer.allocateDirect(mCircleTWSArray.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texcoord.put(mCircleTWSArray).position(0);

            // Scales the caller's array in place by 1/scale(0) on x and y and by 0 on z, which
            // flattens depth; with scale(0) = 2 the disc is drawn at half size.
            Matrix.scaleM(modelView, 0, 1.0f / tc.getScale(0), 1.0f / tc.getScale(0), 0);
        }

        Matrix.multiplyMM(mvMatrix, 0, camera, 0, modelView, 0);
        // Android's multiplyMM leaves the result undefined when it overlaps an input, so mvMatrix
        // is cloned before the projection is applied.
        Matrix.multiplyMM(mvMatrix, 0, projection, 0, mvMatrix.clone(), 0);

        layout.quadVertices.position(0);
        // The white pass takes its positions from the layout's circle vertices, three floats each.
        // Its texture coordinates do not matter, because fadeUniform 1 mixes the colour fully to
        // white.
        GLES20.glVertexAttribPointer(positionAttrib, 3,
                GLES20.GL_FLOAT, false, 0, layout.circleVertices);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glUniform1f(alphaUniform, alpha);
        // fadeUniform 1 turns the fragment into opaque white before alphaUniform scales its alpha.
        GLES20.glUniform1f(fadeUniform, 1.0f);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends over the frame by source alpha, while alpha values add, so the
        // destination's alpha only grows.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 216);

        GLES20.glDisable(GLES20.GL_BLEND);

        // The texture sampler is assigned only after the white pass, which ignores the texture
        // colour.
        GLES20.glUniform1i(textureUniform, slot.index);
        float overlayAlpha;
        // The overlay is mixed in only when it is switched on and the bitmap cache holds entry 5;
        // otherwise strength 0 keeps the mask sampler from affecting the colour.
        if (settings.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(settings.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                    settings.overlaySlot.textureId);
            GLES20.glUniform1i(maskTextureUniform, settings.overlaySlot.index);
            overlayAlpha = settings.getOverlayAlpha();
        } else {
            overlayAlpha = 0.0f;
        }
        GLES20.glUniform1f(maskStrengthUniform, overlayAlpha);

        // Second pass: the textured disc from this call's own buffers, drawn after the white pass
        // so that it lands on top.
        texcoord.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2,
                GLES20.GL_FLOAT, false, 0, texcoord);

        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        mCircleIWS.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 3,
                GLES20.GL_FLOAT, false, 0, mCircleIWS);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glUniform1f(alphaUniform, alpha);
        GLES20.glUniform2f(sizeUniform, settings.screenWidth, settings.screenHeight);
        // fadeUniform 0 leaves the texture colour, with any overlay mixed in, as it is.
        GLES20.glUniform1f(fadeUniform, 0.0f);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);
        // Drawn as a fan of 216 vertices although the data holds separate triangles. Every fan
        // triangle that includes a repeated origin has zero area, so only the 72 wedges show.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 216);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("RotatePhotoShader");
    }

    /**
     * Returns a new matrix equal to translation × rotation: vertices are rotated about the model
     * origin first and then moved to the segment's x and y at animTime.
     */
    public float[] buildModelMatrix(TransitionControl tc, long animTime) {
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, tc.getX(animTime), tc.getY(animTime), 0);
        float deg;
        // Motion types 1, 2 and 3 rotate about the X, Y and Z axis
        switch (tc.getMotionType()) {
            case 1:
                deg = tc.getRotation(animTime);
                Matrix.rotateM(model, 0, deg, 1, 0, 0);
                break;
            case 2:
                deg = tc.getRotation(animTime);
                Matrix.rotateM(model, 0, deg, 0, 1, 0);
                break;
            case 3:
                deg = tc.getRotation(animTime);
                Matrix.rotateM(model, 0, deg, 0, 0, 1);
                break;
        }
        return model;
    }
    /**
     * Samples the photo, mixes its rgb toward the overlay texture by maskStrengthUniform and then
     * toward opaque white by fadeUniform, and scales alpha by alphaUniform; e.g. fade 1 and alpha
     * 0.5 yield white at half opacity.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform float alphaUniform;\n" +
            "uniform float fadeUniform;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform sampler2D maskTextureUniform;\n" +
            "uniform float maskStrengthUniform;\n" +
            "uniform vec2 sizeUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(maskTextureUniform, vTexCoord).rgb, maskStrengthUniform);\n" +
            "    color = mix(color, vec4(1.0), fadeUniform);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaUniform);\n" +
            "}\n";

    /**
     * Needs a current GL context because it compiles the program. The location names must match
     * the uniform and attribute names in TEXTURED_VERTEX_SHADER and FRAGMENT_SHADER.
     */
    public RotatePhotoShader(MicroMovieActivity activity, ScreenInfo settings) {
        super(activity);
        this.settings = settings;
        program = buildProgram(TEXTURED_VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoordAttrib");
        alphaUniform = GLES20.glGetUniformLocation(program, "alphaUniform");
        fadeUniform = GLES20.glGetUniformLocation(program, "fadeUniform");
        mvpUniform = GLES20.glGetUniformLocation(program, "mvpUniform");
        textureUniform = GLES20.glGetUniformLocation(program, "textureUniform");
        maskTextureUniform = GLES20.glGetUniformLocation(program, "maskTextureUniform");
        maskStrengthUniform = GLES20.glGetUniformLocation(program, "maskStrengthUniform");
        sizeUniform = GLES20.glGetUniformLocation(program, "sizeUniform");
        mvMatrix = new float[16];
    }


    /**
     * Builds no program and leaves settings and mvMatrix null and every GL handle 0.
     */
    protected RotatePhotoShader() {
        super(null);
    }
}
