/*
 * Draws one element as a full quad and, for mirrored segments with code 209 or 210, hides part of
 * it behind a straight diagonal edge that sweeps across the screen. draw takes the active segment,
 * lets its easing value replace the transition code, and binds the texture and the optional
 * overlay. It then picks a mode and an edge position for the fragment shader before a single
 * four-vertex strip draw. The fragment shader keeps or drops each pixel by the side of the line x
 * + y = edge it falls on.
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

public class LatticeBlendShader extends BaseShader {

    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int textureLoc;
    private int modeLoc;
    private int intensityLoc;
    private int maskTextureLoc;
    private int mvpLoc;
    private int sizeLoc;
    private int paramLoc;
	private int alphaLoc;
	private float[] tempMatrix;
	private ScreenInfo renderState;

    @Override
    public void draw(float[] model, float[] view, float[] proj, TextureManager.TextureSlot slot, ElementLayout elem, int trans) {
        long time = elem.transform.elapsed();
        TransitionControl curTrans = elem.projection.findSegment(time);
        if(curTrans==null) return;
        // A non-zero easing replaces the code except for 211; for example, easing 209 selects case
        // 209 whatever code was passed in.
        if (curTrans.getEasing()!=0 && trans != 211) trans = curTrans.getEasing();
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
            GLES20.glUniform1f(intensityLoc, 0.0f);
        }
        // For 211 the quad attributes are not set here, so the draw uses whatever position and
        // texture-coordinate arrays are currently bound.
        if (trans != 211) {
            elem.quadTexCoords.position(0);
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, elem.quadTexCoords);
            GLES20.glEnableVertexAttribArray(texCoordLoc);
            elem.quadVertices.position(0);
            GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, elem.quadVertices);
            GLES20.glEnableVertexAttribArray(positionLoc);
        }
        // The edge is reset to 0 so that a value from an earlier draw of this program does not
        // carry over.
        GLES20.glUniform1f(paramLoc, 0);
        // sizeLoc is given as a constant vertex attribute rather than an array, and the screen
        // size reaches the fragment shader through vSize.
        GLES20.glVertexAttrib2f(sizeLoc, renderState.screenWidth, renderState.screenHeight);
        if(curTrans.isMirrored()) {
            float pro = curTrans.getProgress(time-curTrans.getDelay());
            switch(trans) {
                case 209:
                    // Mode 1 keeps pixels with x + y at or below the edge, so the shown part grows
                    // from the lower-left corner as the edge rises.
                    GLES20.glUniform1f(modeLoc, 1);
                    // pro from 0 to 1 moves the edge from -3 to 3. On a 1080 by 1920 screen x + y
                    // stays within about ±1.56, so the sweep starts and ends off-screen; at pro
                    // 0.5 the edge is 0 and the line passes through the centre.
                    GLES20.glUniform1f(paramLoc, pro*6f-3f);
                    break;
                case 210:
                    // Mode 2 is the complement, pixels at or above the edge, so the shown part
                    // shrinks toward the upper-right.
                    GLES20.glUniform1f(modeLoc, 2);
                    GLES20.glUniform1f(paramLoc, pro*6f-3f);
                    break;
                default:
                    // Unsupported transition: nothing is drawn
                    return;
            }
        } else {
            GLES20.glUniform1f(modeLoc, 0);
        }
		Matrix.multiplyMM(tempMatrix, 0, view, 0, model, 0);
		// multiplyMM's output must not overlap its inputs, hence the clone.
		Matrix.multiplyMM(tempMatrix, 0, proj, 0, tempMatrix.clone(), 0);
		GLES20.glUniform1f(alphaLoc, curTrans.getAlpha(time-curTrans.getDelay()));
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, tempMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("LatticeShader");
    }
    /** Also the vertex shader of the other lattice shaders. */
    static final String VERTEX_SHADER =
            "uniform mat4 mvpLoc;\n" +
            "attribute vec4 positionLoc;\n" +
            "attribute vec2 texCoordLoc;\n" +
            "attribute vec2 sizeLoc;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vSize;\n" +
            "void main() {\n" +
            "    vTexCoord = texCoordLoc;\n" +
            "    vSize = sizeLoc;\n" +
            "    gl_Position = mvpLoc * positionLoc;\n" +
            "}\n";

    /**
     * p centres the window position on the screen, with y from -1 to 1 and x scaled by the aspect
     * ratio; for example, the top-right of 1080 by 1920 gives p = (0.5625, 1). Mode 1 keeps x + y
     * <= paramLoc, mode 2 keeps x + y >= paramLoc, and mode 0 keeps everything.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vSize;\n" +
            "uniform sampler2D textureLoc;\n" +
            "uniform sampler2D maskTextureLoc;\n" +
            "uniform float intensityLoc;\n" +
            "uniform float paramLoc;\n" +
            "uniform float modeLoc;\n" +
            "uniform float alphaLoc;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureLoc, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(maskTextureLoc, vTexCoord).rgb, intensityLoc);\n" +
            "    vec2 p = (2.0 * gl_FragCoord.xy - vSize) / vSize.y;\n" +
            "    float shown = 1.0;\n" +
            "    if (modeLoc > 0.5 && modeLoc < 1.5) {\n" +
            "        shown = step(p.x + p.y, paramLoc);\n" +
            "    } else if (modeLoc > 1.5) {\n" +
            "        shown = step(paramLoc, p.x + p.y);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaLoc * shown);\n" +
            "}\n";

    /**
     * Builds the program from the shared lattice vertex shader, so it needs a current GL context.
     */
    public LatticeBlendShader(MicroMovieActivity activity, ScreenInfo renderState) {
        super(activity);
        this.renderState = renderState;
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLoc = GLES20.glGetAttribLocation(program, "positionLoc");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoordLoc");
        sizeLoc = GLES20.glGetAttribLocation(program, "sizeLoc");
        textureLoc = GLES20.glGetUniformLocation(program, "textureLoc");
        maskTextureLoc = GLES20.glGetUniformLocation(program, "maskTextureLoc");
        intensityLoc = GLES20.glGetUniformLocation(program, "intensityLoc");
        paramLoc = GLES20.glGetUniformLocation(program, "paramLoc");
        modeLoc = GLES20.glGetUniformLocation(program, "modeLoc");
        alphaLoc = GLES20.glGetUniformLocation(program, "alphaLoc");
        mvpLoc = GLES20.glGetUniformLocation(program, "mvpLoc");
        tempMatrix = new float[16];
    }


    protected LatticeBlendShader() {
        super(null);
    }
}
