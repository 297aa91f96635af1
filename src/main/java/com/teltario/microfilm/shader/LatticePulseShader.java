/*
 * Draws one element as a full quad and, for mirrored segments with code 207 or 208, splits the
 * screen into square tiles. Each tile's pixels are shown or hidden by a diagonal edge that moves
 * through every tile at once. draw follows the same sequence as LatticeBlendShader: active
 * segment, easing override, textures and overlay, quad attributes, then a switch that sets tile
 * size, mode and edge before one strip draw. Its fragment shader is also built into
 * LatticeSwitchShader, which uses the row and column modes this class never sets.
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

public class LatticePulseShader extends BaseShader {

    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int textureLoc;
    private int modeLoc;
    private int intensityLoc;
    private int maskTextureLoc;
    private int sizeLoc;
    private int paramLoc;
    private int mvpLoc;
	private int scaleLoc;
	private int alphaLoc;
	private float[] tempMatrix;
	/**
	 * A separate view-model buffer means the second multiplyMM never writes into one of its own
	 * inputs.
	 */
	private float[] viewModelMatrix = new float[16];
	private ScreenInfo renderState;

    @Override
    public void draw(float[] model, float[] view, float[] proj, TextureManager.TextureSlot slot, ElementLayout elem, int trans) {
        long time = elem.transform.elapsed();
        TransitionControl curTrans = elem.projection.findSegment(time);
        if(curTrans==null) return;
        // A non-zero easing wins unless the code is 211, so the switch below normally sees the
        // segment's value.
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
        elem.quadTexCoords.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, elem.quadTexCoords);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        elem.quadVertices.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, elem.quadVertices);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glUniform1f(paramLoc, 0);
        GLES20.glVertexAttrib2f(sizeLoc, renderState.screenWidth, renderState.screenHeight);
        if(curTrans.isMirrored()) {
            float pro = curTrans.getProgress(time-curTrans.getDelay());
            // pro times duration turns progress back into a time within the segment for
            // ColorConstants.interpolate.
            float duration = curTrans.getDuration();
            switch(trans) {
                case 207:
                    // The tile side in pixels is half the sum of the screen sides; for example,
                    // (1080 + 1920) / 2 = 1500, so a portrait screen holds little more than one
                    // tile. Case 208 uses a quarter, 750.
                    GLES20.glUniform1f(scaleLoc, (renderState.screenWidth + renderState.screenHeight) / 2);
                    // Mode 2 keeps pixels whose tile coordinates sum to at least the edge.
                    GLES20.glUniform1f(modeLoc, 2);
                    // Subtracting 2 brings an interpolated value in 0..4 into -2..2, the range of
                    // cell.x + cell.y inside a tile.
                    GLES20.glUniform1f(paramLoc, ColorConstants.interpolate(pro*duration, 0, 4, duration) - 2);
                    break;
                case 208:
                    GLES20.glUniform1f(scaleLoc, (renderState.screenWidth + renderState.screenHeight) / 4);
                    // Mode 1 is the opposite test and keeps pixels whose sum is at or below the
                    // edge.
                    GLES20.glUniform1f(modeLoc, 1);
                    GLES20.glUniform1f(paramLoc, ColorConstants.interpolate(pro*duration, 0, 4, duration) - 2);
                    break;
                default:
                    // Unsupported transition: nothing is drawn
                    return;
            }
        } else {
            GLES20.glUniform1f(modeLoc, 0);
        }
		Matrix.multiplyMM(viewModelMatrix, 0, view, 0, model, 0);
		Matrix.multiplyMM(tempMatrix, 0, proj, 0, viewModelMatrix, 0);
		GLES20.glUniform1f(alphaLoc, curTrans.getAlpha(time-curTrans.getDelay()));
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, tempMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("LatticeShader");
    }

    /**
     * fract of the window position over scaleLoc gives each fragment tile-local coordinates from
     * -1 to 1 on both axes; for example, with scaleLoc 750, pixel x 900 gives fract(1.2) = 0.2 and
     * cell.x = -0.6. Modes 1 and 2 test the diagonal sum against paramLoc. Mode 4 and anything
     * above 9.5 test rows through cell.y + 1, modes 5 to 9 test columns, and modes 0 and 3 show
     * every pixel.
     */
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureLoc;\n" +
            "uniform sampler2D maskTextureLoc;\n" +
            "uniform float intensityLoc;\n" +
            "uniform float paramLoc;\n" +
            "uniform float scaleLoc;\n" +
            "uniform float modeLoc;\n" +
            "uniform float alphaLoc;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureLoc, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(maskTextureLoc, vTexCoord).rgb, intensityLoc);\n" +
            "    vec2 cell = fract(gl_FragCoord.xy / scaleLoc) * 2.0 - 1.0;\n" +
            "    float shown = 1.0;\n" +
            "    if (modeLoc > 0.5 && modeLoc < 1.5) {\n" +
            "        shown = step(cell.x + cell.y, paramLoc);\n" +
            "    } else if (modeLoc > 1.5 && modeLoc < 2.5) {\n" +
            "        shown = step(paramLoc, cell.x + cell.y);\n" +
            "    } else if ((modeLoc > 3.5 && modeLoc < 4.5) || modeLoc > 9.5) {\n" +
            "        shown = step(paramLoc, cell.y + 1.0);\n" +
            "    } else if (modeLoc > 4.5) {\n" +
            "        shown = step(paramLoc, cell.x + 1.0);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * alphaLoc * shown);\n" +
            "}\n";

    /**
     * Pairs the shared lattice vertex shader with this fragment shader, so it needs a current GL
     * context.
     */
    public LatticePulseShader(MicroMovieActivity activity, ScreenInfo renderState) {
        super(activity);
        this.renderState = renderState;
        program = buildProgram(LatticeBlendShader.VERTEX_SHADER, FRAGMENT_SHADER);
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


    /**
     * Builds no program and stores no render state; every field keeps its default.
     */
    protected LatticePulseShader() {
        super(null);
    }
}
