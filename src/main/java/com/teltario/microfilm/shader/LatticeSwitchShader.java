/*
 * Draws one element as a full quad and, for mirrored segments, reveals or hides it through a tile,
 * column or row pattern chosen by the transition code, reusing LatticePulseShader's fragment
 * shader. draw gets the active segment and lets a non-zero easing replace the code, except for 211
 * and 213 to 216. It then binds textures and the quad, and the switch sets tile size, mode and
 * edge. A mirrored code with no case of its own falls to a row wipe rather than skipping the draw,
 * and for 213 to 216 the easing value is read as a direction flag instead.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.ColorConstants;
import com.teltario.microfilm.media.TextureManager;

public class LatticeSwitchShader extends BaseShader {

    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int textureLoc;
    private int modeLoc;
    private int maskTextureLoc;
    private int intensityLoc;
    private int sizeLoc;
    private int paramLoc;
    private int scaleLoc;
    private int mvpLoc;
	private int alphaLoc;
	private float[] tempMatrix;
	private final float[] mvMatrix = new float[16];
	private ScreenInfo renderState;

    @Override
    public void draw(float[] model, float[] view, float[] proj, TextureManager.TextureSlot slot, ElementLayout elem, int trans) {
        long time = elem.transform.elapsed();
        TransitionControl curTrans = elem.projection.findSegment(time);
        if(curTrans==null) return;
        // Codes 211 and 213 to 216 keep their value, so in cases 213 to 216 their easing can serve
        // as the direction test.
        if (curTrans.getEasing() != 0 && trans != 211 && trans != 213 && trans != 214 && trans != 215 && trans != 216) trans = curTrans.getEasing();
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
        elem.quadTexCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, elem.quadTexCoords);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        elem.quadVertices.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, elem.quadVertices);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // The edge starts at 0 on each draw, and case 206's middle phase leaves it there.
        GLES20.glUniform1f(this.paramLoc, 0);
        GLES20.glVertexAttrib2f(sizeLoc, renderState.screenWidth, renderState.screenHeight);
        if(curTrans.isMirrored()) {
            float pro = curTrans.getProgress(time-curTrans.getDelay());
            float duration = curTrans.getDuration();
            switch(trans) {
                case 206:
                    // The tile side is one eighth of the summed screen sides; for example, 3000 /
                    // 8 = 375 pixels.
                    GLES20.glUniform1f(scaleLoc, (renderState.screenWidth + renderState.screenHeight) / 8);
                    // First and last 45% animate, the middle 10% holds
                    if(pro < 0.45) {
                        // Phase one uses mode 1, which keeps the lower-sum part of each tile;
                        // phase two uses mode 2, the upper-sum part.
                        GLES20.glUniform1f(modeLoc, 1);
                        // pro * 10 / 4.5 rescales 0..0.45 to 0..1, so pro 0.45 passes a full
                        // duration to interpolate.
                        GLES20.glUniform1f(this.paramLoc, ColorConstants.interpolate(pro * 10/4.5f*duration, 0, 4, duration) - 2);
                    } else if(pro > 0.55) {
                        GLES20.glUniform1f(modeLoc, 2);
                        // The second phase restarts the same rescale at 0.55; at pro 1, (1 - 0.55)
                        // * 10 / 4.5 = 1.
                        GLES20.glUniform1f(this.paramLoc, ColorConstants.interpolate((pro - 0.55f)* 10/4.5f*duration, 0, 4, duration) - 2);
                    } else {
                        // Mode 3 matches no masking branch in the shader, so the whole element
                        // shows during the hold.
                        GLES20.glUniform1f(modeLoc, 3);
                    }
                    break;
                case 201:
                    GLES20.glUniform1f(modeLoc, 5);
                    // The edge falls from 2 to 0 as pro rises, and mode 5 keeps pixels where
                    // cell.x + 1 is at least the edge. Each column therefore fills from its right
                    // side; at pro 0.5 the right half of every column shows.
                    GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    // The column width is a 35th of the screen width; for example, 1050 / 35 = 30
                    // pixels.
                    GLES20.glUniform1f(scaleLoc, renderState.screenWidth / 35);
                    break;
                case 202:
                    // Mode 4 tests cell.y + 1 instead, so each row fills from its top. Rows are a
                    // 20th of the height, for example 1920 / 20 = 96 pixels, and case 217 doubles
                    // that to 192.
                    GLES20.glUniform1f(modeLoc, 4);
                    GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    GLES20.glUniform1f(scaleLoc, renderState.screenHeight / 20);
                    break;
                case 217:
                    GLES20.glUniform1f(modeLoc, 4);
                    GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    GLES20.glUniform1f(scaleLoc, renderState.screenHeight / 10);
                    break;

                case 213:
                    // Modes 6 to 9 all fall in the shader's column branch, so 213 to 216 draw the
                    // same column wipe as mode 5 and differ only by this number.
                    GLES20.glUniform1f(modeLoc, 6);
                    GLES20.glUniform1f(scaleLoc, renderState.screenWidth / 35);
                    // Easing 9 runs the edge from 0 up to 2, so the columns empty instead of fill;
                    // any other easing fills them as in case 201.
                    if (curTrans.getEasing() == 9) {
                        GLES20.glUniform1f(this.paramLoc, pro * 2);
                    } else {
                        GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    }
                    break;
                case 214:
                    GLES20.glUniform1f(modeLoc, 7);
                    GLES20.glUniform1f(scaleLoc, renderState.screenWidth / 35);
                    if (curTrans.getEasing() == 9) {
                        GLES20.glUniform1f(this.paramLoc, pro * 2);
                    } else {
                        GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    }
                    break;

                case 215:
                    GLES20.glUniform1f(modeLoc, 8);
                    GLES20.glUniform1f(scaleLoc, renderState.screenWidth / 35);
                    if (curTrans.getEasing() == 9) {
                        GLES20.glUniform1f(this.paramLoc, pro * 2);
                    } else {
                        GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    }
                    break;

                case 216:
                    GLES20.glUniform1f(modeLoc, 9);
                    GLES20.glUniform1f(scaleLoc, renderState.screenWidth / 35);
                    if (curTrans.getEasing() == 9) {
                        GLES20.glUniform1f(this.paramLoc, pro * 2);
                    } else {
                        GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    }
                    break;

                default:
                    // Mode 10 is above 9.5, so the shader treats it as the row test of mode 4,
                    // with 96-pixel rows on a 1920-high screen.
                    GLES20.glUniform1f(modeLoc, 10);
                    GLES20.glUniform1f(this.paramLoc, (1 - pro) * 2);
                    GLES20.glUniform1f(scaleLoc, renderState.screenHeight / 20);
                    break;
            }
        } else {
            GLES20.glUniform1f(modeLoc, 0);
        }
		// mvMatrix keeps the intermediate product apart from the output, so neither multiplyMM
		// call aliases its inputs.
		Matrix.multiplyMM(mvMatrix, 0, view, 0, model, 0);
		Matrix.multiplyMM(tempMatrix, 0, proj, 0, mvMatrix, 0);
		GLES20.glUniform1f(alphaLoc, curTrans.getAlpha(time-curTrans.getDelay()));
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, tempMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("LatticeShader");
    }

    /**
     * Builds the shared lattice vertex shader with LatticePulseShader's fragment shader, so it
     * needs a current GL context.
     */
    public LatticeSwitchShader(MicroMovieActivity activity, ScreenInfo renderState) {
        super(activity);
        this.renderState = renderState;
        program = buildProgram(LatticeBlendShader.VERTEX_SHADER, LatticePulseShader.FRAGMENT_SHADER);
        positionLoc = GLES20.glGetAttribLocation(program, "positionLoc");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoordLoc");
        sizeLoc = GLES20.glGetAttribLocation(program, "sizeLoc");
        textureLoc = GLES20.glGetUniformLocation(program, "textureLoc");
        maskTextureLoc = GLES20.glGetUniformLocation(program, "maskTextureLoc");
        intensityLoc = GLES20.glGetUniformLocation(program, "intensityLoc");
        paramLoc = GLES20.glGetUniformLocation(program, "paramLoc");
        scaleLoc = GLES20.glGetUniformLocation(program, "scaleLoc");
        modeLoc = GLES20.glGetUniformLocation(program, "modeLoc");
        alphaLoc = GLES20.glGetUniformLocation(program, "alphaLoc");
        mvpLoc = GLES20.glGetUniformLocation(program, "mvpLoc");
        tempMatrix = new float[16];
    }


    protected LatticeSwitchShader() {
        super(null);
    }
}
