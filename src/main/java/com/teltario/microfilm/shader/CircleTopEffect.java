/*
 * Draws an element through a circular window in three blended passes that share one program and
 * one matrix scratch array. The first pass is the element quad, moved by a pan offset relative to
 * the current transition segment. The second is a solid white 72-slice circle, and the third is
 * the element's texture mapped onto the same circle. draw finds the active TransitionControl for
 * the elapsed time and rebuilds the circle positions on every call. For styles 601 (only while
 * zoom exceeds 1) and 607, it also swaps in circle texture coordinates around a centre clamped so
 * the sampled window stays inside 0..1. getTransformMatrix supplies both the relative pan for the
 * quad and, for zoomed style 601, the pan-and-rotate model for the circles.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.TextureManager;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

public class CircleTopEffect extends BaseShader {
    private int programHandle;
    private int positionAttrib;
    private int texCoordAttrib;
    private int textureUniform;
    private int alphaUniform;
    private int matrixUniform;
    private int resolutionUniform;
    private int stageUniform;
    private int edge;
    private float[] matrix;
    private ScreenInfo screen;
    private static final String VERTEX_SHADER =
            texturedVertexShader("matrixUniform", "positionAttrib", "texCoordAttrib");

    /**
     * Outputs the sampled texel, or opaque white when stageUniform is above 0.5, with alpha scaled
     * by alphaUniform in both cases.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform float edge;\n" +
            "uniform float alphaUniform;\n" +
            "uniform vec2 resolutionUniform;\n" +
            "uniform float stageUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    if (stageUniform > 0.5) {\n" +
            "        color = vec4(1.0);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaUniform);\n" +
            "}\n";

    /**
     * Needs a current GL context, because the program is compiled and every attribute and uniform
     * location is looked up here once for reuse in each draw.
     */
    public CircleTopEffect(MicroMovieActivity activity, ScreenInfo screen) {
        super(activity);
        this.screen = screen;
        programHandle = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(programHandle, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(programHandle, "texCoordAttrib");
        textureUniform = GLES20.glGetUniformLocation(programHandle, "textureUniform");
        edge = GLES20.glGetUniformLocation(programHandle, "edge");
        alphaUniform = GLES20.glGetUniformLocation(programHandle, "alphaUniform");
        resolutionUniform = GLES20.glGetUniformLocation(programHandle, "resolutionUniform");
        stageUniform = GLES20.glGetUniformLocation(programHandle, "stageUniform");
        matrixUniform = GLES20.glGetUniformLocation(programHandle, "matrixUniform");
        matrix = new float[16];
    }


    /**
     * Leaves screen null, the handles at zero and matrix unallocated, so draw relies on the public
     * constructor having run.
     */
    protected CircleTopEffect() {
        super(null);
    }

    @Override
    public void draw(float[] model, float[] view, float[] projection, TextureManager.TextureSlot slot, ElementLayout layout, int mode) {
        // With no segment covering the elapsed time, nothing is drawn this frame.
        long time = layout.transform.elapsed();
        TransitionControl control = layout.projection.findSegment(time);
        if (control == null) return;

        // Control values are read at segment-local time, the elapsed time minus the segment delay;
        // zoom and the pan matrix below use the same offset.
        float alpha = control.getAlpha(time - control.getDelay());
        // prepare shader program
        glUseProgram(programHandle);
        glActiveTexture(slot.textureUnit);
        glBindTexture(GL_TEXTURE_2D, slot.textureId);
        // The sampler uniform takes the plain unit index, not the GL_TEXTUREn constant passed to
        // glActiveTexture.
        glUniform1i(textureUniform, slot.index);

        int type = control.getStyle();
        FloatBuffer FB1 = layout.circleTexCoords;
        FloatBuffer FB2 = layout.circleVertices;
        // Zoom is a divisor for the sampled window below, so a zoom of 2 halves the window on each
        // axis.
        float scale = control.getZoom(time - control.getDelay());
        float ax = layout.centerX;
        float ay = layout.centerY;
        // vH is half the element width converted by the screen aspect ratio, and vV is half its
        // height, both in 0..1 texture space.
        float vH = layout.width / 2.0f / this.screen.aspectRatio;// half view width in the view coordinate
        float vV = layout.height / 2.0f;// half view height in the view coordinate
        // If the window would cross 0 it is pushed in so that edge sits at 0, and past 1 it is
        // pulled back to 1. Example: centerX 0.1 with vH 0.25 gives ax = 0.1 + 0.15 = 0.25.
        if (layout.centerX - vH < 0) {
            ax = layout.centerX + Math.abs(layout.centerX - vH);
        }
        if (layout.centerX + vH > 1) {
            ax = layout.centerX - Math.abs(layout.centerX + vH - 1);
        }
        if (layout.centerY - vV < 0) {
            ay = layout.centerY + Math.abs(layout.centerY - vV);
        }
        if (layout.centerY + vV > 1) {
            ay = layout.centerY - Math.abs(layout.centerY + vV - 1);
        }

        // Half-size of the sampled window after zoom. Example: width 0.5, aspect ratio 1 and zoom
        // 2 give dvH = 0.125.
        float dvH = layout.width / scale / this.screen.aspectRatio / 2;
        float dvV = layout.height / scale / 2;
        // The circle radius scales with layout.scaleY and the preview width relative to 1280.
        // Example: scaleY 1 at a 1280 preview width gives 0.96.
        float cv = layout.scaleY * MicroMovieActivity.previewWidth / 1280f * 0.96f;// circle radius
        float ch = layout.scaleY * MicroMovieActivity.previewWidth / 1280f * 0.96f;
        float deg = 0.0f;
        int index = 0;
        // Five-degree steps from 0 to 360 give 72 slices; each holds a centre vertex and two rim
        // vertices of x, y, z, so 72 × 3 × 3 = 648 floats.
        float newTCBufInner[] = new float[648];// 72 segments, 3 vertices of 3 floats each

        // 72 slices × 3 vertices × 2 texture coordinates = 432 floats, filled only for style 607.
        float textCircleBufInner[] = new float[432];// 72 segments, 3 vertices of 2 floats each

        // Rim points are (-r·sin θ, r·cos θ), so the first point is straight up from the origin
        // and later points move toward negative x.
        while (Math.ceil(deg) < 360) {
            double rad1 = toRadians(deg);
            deg += 5.0f;
            double rad2 = toRadians(deg);
            double x1;
            double y1;
            double x2;
            double y2;
            // Each slice starts at the model-space origin, which centres the circle on the
            // element's model transform.
            newTCBufInner[index++] = 0;
            newTCBufInner[index++] = 0;
            newTCBufInner[index++] = 0;

            x1 = -cv * sin(rad1);
            y1 = ch * cos(rad1);

            newTCBufInner[index++] = (float) x1;
            newTCBufInner[index++] = (float) y1;
            newTCBufInner[index++] = 0;

            x2 = -cv * sin(rad2);
            y2 = cv * cos(rad2);

            newTCBufInner[index++] = (float) x2;
            newTCBufInner[index++] = (float) y2;
            newTCBufInner[index++] = 0;
        }
        // GL reads these vertices from client memory, so the buffer is direct and in native byte
        // order, then rewound so reading starts at index 0.
        FloatBuffer newFBL1 = ByteBuffer.allocateDirect(newTCBufInner.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        newFBL1.put(newTCBufInner).position(0);

        // Style 601 keeps layout.circleTexCoords and the caller's model unless zoom exceeds 1. It
        // then maps each slice onto an ellipse of half-size dvH × dvV around the clamped centre.
        if (type == 601) {
            if (scale > 1) {
                int index1 = 0;
                deg = 0.0f;
                float newTCBufInner1[] = new float[432];
                while (Math.ceil(deg) < 360) {
                    double rad1 = toRadians(deg);
                    deg += 5.0f;
                    double rad2 = toRadians(deg);

                    newTCBufInner1[index1++] = ax;
                    newTCBufInner1[index1++] = ay;

                    newTCBufInner1[index1++] = (float) (ax - dvH * sin(rad1));
                    newTCBufInner1[index1++] = (float) (ay + dvV * cos(rad1));

                    newTCBufInner1[index1++] = (float) (ax - dvH * sin(rad2));
                    newTCBufInner1[index1++] = (float) (ay + dvV * cos(rad2));
                }

                FloatBuffer newFBL2 = ByteBuffer.allocateDirect(newTCBufInner1.length * 4).
                        order(ByteOrder.nativeOrder()).asFloatBuffer();
                newFBL2.put(newTCBufInner1).position(0);
                FB1 = newFBL2;
                // The caller's model is replaced here by the segment's pan and rotation at the
                // current local time.
                model = getTransformMatrix(control, time - control.getDelay(), mode, false);
            }
        } else if (type == 607) {
            // Style 607 uses the segment's scale at local time 0 instead of the animated zoom, so
            // its sampled window stays fixed for the whole segment.
            scale = control.getScale(0);
            dvH = layout.width / scale / this.screen.aspectRatio / 2;
            dvV = layout.height / scale / 2;

            int index1 = 0;
            deg = 0;

            while (Math.ceil(deg) < 360) {
                double rad1 = toRadians(deg);
                deg += 5.0f;
                double rad2 = toRadians(deg);
                textCircleBufInner[index1++] = ax;
                textCircleBufInner[index1++] = ay;

                textCircleBufInner[index1++] = (float) (ax - dvH * sin(rad1));
                textCircleBufInner[index1++] = (float) (ay + dvV * cos(rad1));

                textCircleBufInner[index1++] = (float) (ax - dvH * sin(rad2));
                textCircleBufInner[index1++] = (float) (ay + dvV * cos(rad2));
            }

            FloatBuffer newFBL2 = ByteBuffer.allocateDirect(textCircleBufInner.length * 4).
                    order(ByteOrder.nativeOrder()).asFloatBuffer();
            newFBL2.put(textCircleBufInner).position(0);
            FB1 = newFBL2;
            // Scales the caller's model array in place by the inverse start scale; the z factor of
            // 0 flattens depth.
            Matrix.scaleM(model, 0, 1 / control.getScale(0), 1 / control.getScale(0), 0);

        }

        glUniform1f(edge, 5.0f);

        // enabled the vertex attributes and set them.

        layout.quadTexCoords.position(0);
        // The first pass draws the element's own quad with its full texture coordinates.
        glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 0, layout.quadTexCoords);
        glEnableVertexAttribArray(texCoordAttrib);

        layout.quadVertices.position(0);
        glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 0, layout.quadVertices);
        glEnableVertexAttribArray(positionAttrib);

        glUniform1f(alphaUniform, alpha);
        glUniform2f(resolutionUniform, screen.screenWidth, screen.screenHeight);
        glUniform1f(stageUniform, 0);

        float[] invertedPuzzle = new float[16];
        Matrix.setIdentityM(invertedPuzzle, 0);
        // The quad is moved by the relative pan offset, then x and y are divided by the projection
        // scales.
        float[] matrixProjectionPuzzle = getTransformMatrix(control, time - control.getDelay(), mode, true);
        Matrix.scaleM(matrixProjectionPuzzle, 0, 1 / layout.projection.getScaleX(), 1 / layout.projection.getScaleY(), 0);


        Matrix.multiplyMM(matrix, 0, view, 0, matrixProjectionPuzzle, 0);
        // multiplyMM must not write into an array it also reads, so the left-multiply by
        // projection reads a clone.
        Matrix.multiplyMM(matrix, 0, projection, 0, matrix.clone(), 0);
        glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends source-over by source alpha, while the destination alpha channel is added
        // to rather than replaced.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);


        // Both circle passes share this matrix, built from the caller's model or from the
        // replacement set for zoomed style 601.
        Matrix.multiplyMM(matrix, 0, view, 0, model, 0);
        Matrix.multiplyMM(matrix, 0, projection, 0, matrix.clone(), 0);

        layout.quadVertices.position(0);
        // The white disc takes its positions from the layout's circle vertices rather than the
        // buffer built above.
        glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 0, layout.circleVertices);
        glEnableVertexAttribArray(positionAttrib);
        glUniform1f(alphaUniform, alpha);
        // Stage 1 makes the shader ignore the texture and output white at the segment alpha.
        glUniform1f(stageUniform, 1);
        glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // 216 vertices = 72 slices × 3 vertices each.
        glDrawArrays(GL_TRIANGLE_FAN, 0, 216);
        GLES20.glDisable(GLES20.GL_BLEND);

        glUniform1i(textureUniform, slot.index);
        glUniform1f(edge, 0);
        FB1.position(0);
        // FB1 is layout.circleTexCoords unless style 601 (zoomed) or 607 replaced it with the
        // clamped window.
        glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 0, FB1);
        glEnableVertexAttribArray(texCoordAttrib);

        newFBL1.position(0);
        // Three floats per vertex, matching the x, y, z layout of the circle built above.
        glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 0, newFBL1);
        glEnableVertexAttribArray(positionAttrib);

        glUniform1f(alphaUniform, alpha);
        glUniform2f(resolutionUniform, screen.screenWidth, screen.screenHeight);
        glUniform1f(stageUniform, 0);
        glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // The textured circle is drawn over the white disc with the same matrix, alpha and
        // blending.
        glDrawArrays(GL_TRIANGLE_FAN, 0, 216);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("CircleTopOnDefaultShader");

    }

    /**
     * With relative true, returns a translation equal to the current pan minus the pan at the
     * segment end (mode 465) or at local time 0 (mode 466); any other mode gets identity. Example:
     * getX(position) 0.3 and getX(duration) 0.5 give tx = -0.2. With relative false, returns the
     * pan followed by a rotation about x, y or z for motion types 1, 2 or 3; other motion types
     * get the pan alone.
     */
    public float[] getTransformMatrix(TransitionControl control, long position, int mode, boolean relative) {
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);

        if (relative) {
            float tx = 0;
            float ty = 0;
            long time = 0;
            if (mode == 465) {
                tx = control.getX(position) - control.getX(control.getDuration());
                ty = control.getY(position) - control.getY(control.getDuration());
            } else if (mode == 466) {
                tx = control.getX(position) - control.getX(time);
                ty = control.getY(position) - control.getY(time);
            } else {
                return model;
            }
            Matrix.translateM(model, 0, tx, ty, 0);
        } else {
            // apply panning of the element
            Matrix.translateM(model, 0, control.getX(position), control.getY(position), 0);

            // apply rotation if necessary
            float angle = 0;
            // These axis components select a single rotation axis, and the angle stays 0 unless a
            // rotating motion type sets it.
            float rx = 0;
            float ry = 0;
            float rz = 0;

            switch (control.getMotionType()) {
                case 1:
                    rx = 1;
                    angle = control.getRotation(position);
                    break;
                case 2:
                    ry = 1;
                    angle = control.getRotation(position);
                    break;
                case 3:
                    rz = 1;
                    angle = control.getRotation(position);
                    break;
                default:
                    // This return still carries the pan translation applied above.
                    return model;
            }
            Matrix.rotateM(model, 0, angle, rx, ry, rz);
        }
        return model;
    }

}
