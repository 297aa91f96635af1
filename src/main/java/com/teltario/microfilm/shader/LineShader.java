/*
 * Draws a white outline around an element, fading it with the current transition segment's alpha.
 * The program and the corner buffer are built in init, not in the constructor, so draw returns
 * early until init has run. Each draw scales a copy of modelView by the element's half sizes,
 * composes it with the camera and projection matrices, and draws the four corners as a closed line
 * loop.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.TextureManager.TextureSlot;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the outline of the element's quad as a white line whose opacity is the transition's alpha.
 */
public class LineShader extends BaseShader {
    /**
     * Positions only: the outline has no texture coordinates.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 mvpUniform;\n" +
            "attribute vec4 positionAttrib;\n" +
            "void main() {\n" +
            "    gl_Position = mvpUniform * positionAttrib;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 colorUniform;\n" +
            "void main() {\n" +
            "    gl_FragColor = colorUniform;\n" +
            "}\n";

    /**
     * Stored but not read by the shown code.
     */
    private ScreenInfo settings;
    private int program;
    private int positionAttrib;
    private int mvpUniform;
    private int colorUniform;
    private float[] mvpMatrix = new float[16];
    /**
     * Null until init runs; draw checks it.
     */
    private FloatBuffer outline;

    public LineShader(MicroMovieActivity activity, ScreenInfo settings) {
        super(activity);
        this.settings = settings;
    }

    /**
     * Builds the program and the outline of a unit quad, which the element's half sizes scale.
     */
    public void init() {
        // As with any GLES call, this needs a current GL context.
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        mvpUniform = GLES20.glGetUniformLocation(program, "mvpUniform");
        colorUniform = GLES20.glGetUniformLocation(program, "colorUniform");
        // Four corners, counterclockwise, at z = 0, spanning -1..1 on each axis.
        float[] corners = {-1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f, -1f, 1f, 0f};
        // A direct native-order buffer lets GL read the floats outside the Java heap; 12 floats at
        // 4 bytes each make 48 bytes.
        outline = ByteBuffer.allocateDirect(corners.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The buffer is rewound after put so that reading starts at the first corner.
        outline.put(corners).position(0);
    }

    @Override
    public void draw(float[] modelView, float[] camera, float[] projection, TextureSlot slot, ElementLayout element, int effect) {
        long time = element.transform.elapsed();
        TransitionControl control = element.projection.findSegment(time);
        if (control == null || outline == null) {
            return;
        }
        GLES20.glUseProgram(program);
        // Cloned so that scaling does not alter the caller's matrix. Example: halfWidth 2 and
        // halfHeight 1.5 move corner (1,1) to (2,1.5).
        float[] model = modelView.clone();
        Matrix.scaleM(model, 0, element.halfWidth, element.halfHeight, 1f);
        Matrix.multiplyMM(mvpMatrix, 0, camera, 0, model, 0);
        // The right-hand side is a clone because multiplyMM's result array must not overlap its
        // inputs.
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, mvpMatrix.clone(), 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
        GLES20.glUniform4f(colorUniform, 1f, 1f, 1f, control.getAlpha(time - control.getDelay()));
        outline.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, outline);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Unlike DefaultShader, the same factors apply to both colour and alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // LINE_LOOP joins the fourth corner back to the first, closing the rectangle.
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("LineShader");
    }
}
