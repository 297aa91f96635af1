/*
 * Draws one element quad and cuts its fragments along a straight edge that sweeps with transition
 * progress. The shader compares the interpolated vPosition against offsetUniform in the direction
 * modeUniform selects, and multiplies alpha by the segment alpha. draw finds the segment for the
 * elapsed time, then binds one of two sources. Mode 110 uploads a bitmap built by BitmapCache onto
 * this object's own quad and then proceeds as mode 101. Other modes use the slot texture,
 * optionally mixed with an overlay, on the layout's quad. The mode code then sets the shader mode
 * and edge offset from segment progress. initVertexBuffer must run before a mode-110 draw, since
 * that path reads its buffer.
 */
package com.teltario.microfilm.shader;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.ColorConstants;
import com.teltario.microfilm.media.TextureManager;
import com.teltario.microfilm.preview.MicroMovieActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * Draws an element quad with cover transition offsets.
 */
public class CoverEffect extends BaseShader {
    private int programHandle;
    private int positionAttrib;
    private int texCoordAttrib;
    private int textureUniform;
    private int textureUniform1;
    private int progressUniform;
    private int projectionUniform;
    private int modelUniform;
    private int resolutionUniform;
    private int offsetUniform;
    private int effectEnabledUniform;
    private int modeUniform;
    private int flagUniform;
    private int blendUniform;
    private int BitmapModelUniform;
    private int pointsUniform;
    private int typeUniform;
    /**
     * Scratch projection × view × model result, reused on every draw.
     */
    private float[] matrix;
    private ScreenInfo screen;
    private static final String VERTEX_SHADER =
            modelPositionVertexShader("projectionUniform", "modelUniform", "positionAttrib", "texCoordAttrib");

    /**
     * With the effect enabled, modes 0 and 4 keep x ≤ offset and mode 1 keeps x ≥ offset. Modes 2
     * and 6 keep y ≤ offset and mode 3 keeps y ≥ offset. Mode 5 keeps |y| ≥ offset, mode 7 keeps
     * |x| ≤ offset and mode 8 keeps |y| ≤ offset. The overlay colour is mixed in by blendUniform
     * before the test.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vPosition;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform float blendUniform;\n" +
            "uniform float BitmapModelUniform;\n" +
            "uniform sampler2D textureUniform1;\n" +
            "uniform vec2 resolutionUniform;\n" +
            "uniform float modeUniform;\n" +
            "uniform float offsetUniform;\n" +
            "uniform float effectEnabledUniform;\n" +
            "uniform float flagUniform;\n" +
            "uniform float typeUniform;\n" +
            "uniform float pointsUniform[2];\n" +
            "uniform float progressUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(textureUniform1, vTexCoord).rgb, blendUniform);\n" +
            "    float shown = 1.0;\n" +
            "    if (effectEnabledUniform > 0.5) {\n" +
            "        if (modeUniform < 0.5 || abs(modeUniform - 4.0) < 0.5) {\n" +
            "            shown = step(vPosition.x, offsetUniform);\n" +
            "        } else if (modeUniform < 1.5) {\n" +
            "            shown = step(offsetUniform, vPosition.x);\n" +
            "        } else if (modeUniform < 2.5 || abs(modeUniform - 6.0) < 0.5) {\n" +
            "            shown = step(vPosition.y, offsetUniform);\n" +
            "        } else if (modeUniform < 3.5) {\n" +
            "            shown = step(offsetUniform, vPosition.y);\n" +
            "        } else if (modeUniform > 4.5 && modeUniform < 5.5) {\n" +
            "            shown = step(offsetUniform, abs(vPosition.y));\n" +
            "        } else if (modeUniform > 6.5 && modeUniform < 7.5) {\n" +
            "            shown = step(abs(vPosition.x), offsetUniform);\n" +
            "        } else if (modeUniform > 7.5 && modeUniform < 8.5) {\n" +
            "            shown = step(abs(vPosition.y), offsetUniform);\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * progressUniform * shown);\n" +
            "}\n";

    /**
     * Needs a current GL context, because the program is compiled and its attribute and uniform
     * locations are looked up once here.
     */
    public CoverEffect(MicroMovieActivity activity, ScreenInfo screen) {
        super(activity);
        this.screen = screen;
        programHandle = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(programHandle, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(programHandle, "texCoordAttrib");
        textureUniform = GLES20.glGetUniformLocation(programHandle, "textureUniform");
        blendUniform = GLES20.glGetUniformLocation(programHandle, "blendUniform");
        BitmapModelUniform = GLES20.glGetUniformLocation(programHandle, "BitmapModelUniform");
        textureUniform1 = GLES20.glGetUniformLocation(programHandle, "textureUniform1");
        resolutionUniform = GLES20.glGetUniformLocation(programHandle, "resolutionUniform");
        modeUniform = GLES20.glGetUniformLocation(programHandle, "modeUniform");
        offsetUniform = GLES20.glGetUniformLocation(programHandle, "offsetUniform");
        effectEnabledUniform = GLES20.glGetUniformLocation(programHandle, "effectEnabledUniform");
        flagUniform = GLES20.glGetUniformLocation(programHandle, "flagUniform");
        typeUniform = GLES20.glGetUniformLocation(programHandle, "typeUniform");
        pointsUniform = GLES20.glGetUniformLocation(programHandle, "pointsUniform");
        progressUniform = GLES20.glGetUniformLocation(programHandle, "progressUniform");
        modelUniform = GLES20.glGetUniformLocation(programHandle, "modelUniform");
        projectionUniform = GLES20.glGetUniformLocation(programHandle, "projectionUniform");
        matrix = new float[16];
    }


    /**
     * Leaves screen null and the handles at zero, so draw and initVertexBuffer rely on the public
     * constructor having run.
     */
    protected CoverEffect() {
        super(null);
    }

    private Bitmap loadBitmap() {
        return BitmapCache.createBitmap(MicroMovieActivity.maxDimension, MicroMovieActivity.smallSide, 3);
    }

    /**
     * Interleaved x, y, z, s, t per vertex (20 bytes each); stays null until initVertexBuffer
     * runs.
     */
    private FloatBuffer vertexBuffer;

    /**
     * Builds a quad spanning ±aspectRatio in x and ±1 in y, with corners ordered bottom-left,
     * bottom-right, top-left, top-right for a triangle strip. Texture t is 0 at the bottom edge.
     */
    public void initVertexBuffer() {
        // two triangles for a quad.
        float[] vertices = new float[20];

        // x, y, z, s, t for each of the four corners

        vertices[0] = -this.screen.aspectRatio;
        vertices[1] = -1;
        vertices[2] = 0;
        vertices[3] = 0;
        vertices[4] = 0;

        vertices[5] = this.screen.aspectRatio;
        vertices[6] = -1;
        vertices[7] = 0;
        vertices[8] = 1;
        vertices[9] = 0;

        vertices[10] = -this.screen.aspectRatio;
        vertices[11] = 1;
        vertices[12] = 0;
        vertices[13] = 0;
        vertices[14] = 1;

        vertices[15] = this.screen.aspectRatio;
        vertices[16] = 1;
        vertices[17] = 0;
        vertices[18] = 1;
        vertices[19] = 1;

        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        vertexBuffer.put(vertices).position(0);

    }

    @Override
    public void draw(float[] model, float[] view, float[] projection, TextureManager.TextureSlot slot, ElementLayout layout, int mode) {
        long time = layout.transform.elapsed();
        TransitionControl control = layout.projection.findSegment(time);
        if (control == null) return;

        // prepare shader program
        glUseProgram(programHandle);


        // Mode 110 uploads a newly created cache bitmap into the slot's texture on every call,
        // then draws it on the interleaved quad with no overlay mixing.
        if (mode == 110) {
            glActiveTexture(slot.textureUnit);
            screen.textureManager.bindAndConfigure(GL_TEXTURE_2D, slot.textureId);

            Bitmap loadedBitmap = loadBitmap();
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, loadedBitmap, 0);
            glUniform1i(textureUniform, slot.index);

            glUniform1f(blendUniform, 0);

            vertexBuffer.position(0);
            glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 5 * 4, vertexBuffer);
            glEnableVertexAttribArray(positionAttrib);

            // Moving the buffer to position 3 makes the texture attribute start at the first s
            // value, and the 20-byte stride steps over each vertex's x, y, z.
            vertexBuffer.position(3);
            glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 5 * 4, vertexBuffer);
            glEnableVertexAttribArray(texCoordAttrib);

            glUniform1f(BitmapModelUniform, 1);
            // From here on, mode 110 sweeps exactly like mode 101.
            mode = 101;
        } else {

            glActiveTexture(slot.textureUnit);
            glBindTexture(GL_TEXTURE_2D, slot.textureId);
            glUniform1i(textureUniform, slot.index);

            // The overlay is mixed in only when it is enabled and cache entry 5 holds a bitmap;
            // its alpha becomes the rgb mix weight.
            if (screen.isOverlayEnabled(true)) {
                Bitmap tempBitmap5 = BitmapCache.getBitmap(5);
                if (tempBitmap5 != null) {
                    glActiveTexture(screen.overlaySlot.textureUnit);
                    glBindTexture(GL_TEXTURE_2D, screen.overlaySlot.textureId);
                    glUniform1i(textureUniform1, screen.overlaySlot.index);
                    glUniform1f(blendUniform, screen.getOverlayAlpha());
                } else {
                    glUniform1f(blendUniform, 0);
                }
            } else {
                glUniform1f(blendUniform, 0);
            }
            // Mode 302 sets no attribute pointers, so the draw uses whatever pointers are already
            // enabled.
            if (mode != 302) {
                layout.quadTexCoords.position(0);
                glVertexAttribPointer(texCoordAttrib, 2, GL_FLOAT, false, 0, layout.quadTexCoords);
                glEnableVertexAttribArray(texCoordAttrib);

                layout.quadVertices.position(0);
                glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 0, layout.quadVertices);
                glEnableVertexAttribArray(positionAttrib);
            }

            glUniform1f(BitmapModelUniform, 0);
        }

        glUniform2f(resolutionUniform, screen.screenWidth, screen.screenHeight);

        if (control.hasAnimation() == true) {
            // duration of the transition
            float duration = control.getDuration();

            // progress at position, scaled by the duration
            float progress = control.getProgress(time - control.getDelay()) * duration;

            switch (mode) {
                case 101:
                    glUniform1f(modeUniform, 0.0f);
                    // Subtracting half the span centres the sweep. If the interpolated value runs
                    // from 0 to 2·aspectRatio, the edge moves from -aspectRatio to +aspectRatio,
                    // the quad's left and right edges from initVertexBuffer.
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, screen.aspectRatio * 2, duration) - screen.aspectRatio);
                    break;
                case 102:
                    glUniform1f(modeUniform, 1.0f);
                    // Mirrors 101: the offset is negated and mode 1 keeps x ≥ offset, so the kept
                    // region is bounded from the opposite side.
                    glUniform1f(offsetUniform, -(ColorConstants.interpolate(progress, 0, screen.aspectRatio * 2, duration) - screen.aspectRatio));
                    break;
                case 103:
                    glUniform1f(modeUniform, 2.0f);
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, 2, duration) - 1);
                    break;
                case 104:
                    glUniform1f(modeUniform, 3.0f);
                    glUniform1f(offsetUniform, -(ColorConstants.interpolate(progress, 0, 2, duration) - 1));
                    break;
                case 105:
                    glUniform1f(modeUniform, 0.0f);
                    // Uses half the span of 101, so the edge covers ±aspectRatio/2 instead of
                    // ±aspectRatio.
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, screen.aspectRatio, duration) - screen.aspectRatio / 2);
                    break;
                case 106:
                    glUniform1f(modeUniform, 1.0f);
                    glUniform1f(offsetUniform, -(ColorConstants.interpolate(progress, 0, screen.aspectRatio, duration) - screen.aspectRatio / 2));
                    break;
                case 107:
                    glUniform1f(modeUniform, 2.0f);
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, 1, duration) - 0.5f);
                    break;
                case 108:
                    glUniform1f(modeUniform, 3.0f);
                    glUniform1f(offsetUniform, -(ColorConstants.interpolate(progress, 0, 1, duration) - 0.5f));
                    break;
                case 109:
                    glUniform1f(modeUniform, 4.0f);
                    // Same sweep as 101; shader mode 4 applies the same x ≤ offset test as mode 0.
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, screen.aspectRatio * 2, duration) - screen.aspectRatio);
                    break;
                case 111:
                    glUniform1f(modeUniform, 5.0f);
                    // With the interpolated value going from 0 to 1, the threshold falls from 1 to
                    // 0, so the band where |y| ≥ offset widens toward the centre.
                    glUniform1f(offsetUniform, 1 - ColorConstants.interpolate(progress, 0, 1, duration));
                    break;
                case 112:
                    glUniform1f(modeUniform, 0.0f);
                    float[] xxtemp2 = control.getPivot();
                    // Sweeps between pivot[0] and pivot[1] before mapping to x. Example: pivot {0,
                    // 1} and aspect ratio 1 give -1 at the start and +1 at the end.
                    glUniform1f(offsetUniform, (xxtemp2[0] + (xxtemp2[1] - xxtemp2[0]) * ColorConstants.interpolate(progress, 0, 1, duration)) * screen.aspectRatio * 2 - xxtemp2[1] * screen.aspectRatio);
                    break;
                case 114:
                    glUniform1f(modeUniform, 1.0f);
                    // Sets only the mode, so the offset keeps the value last written to this
                    // program, since uniform values persist per program.
                    break;
                case 115:
                    glUniform1f(modeUniform, 3.0f);
                    float[] xxtemp = control.getPivot();
                    glUniform1f(offsetUniform, - ((xxtemp[0] + (xxtemp[1] - xxtemp[0]) * ColorConstants.interpolate(progress, 0, 1, duration)) * 2 - xxtemp[1]));
                    break;
                case 116:
                    glUniform1f(modeUniform, 0.0f);
                    // Uses the eased interpolation over the element's own width, centred by
                    // subtracting layout.halfWidth.
                    glUniform1f(offsetUniform, ColorConstants.interpolateEased(progress, 0, layout.halfWidth * 2.0f, duration) - layout.halfWidth);
                    break;
                case 117:
                    glUniform1f(modeUniform, 1.0f);
                    glUniform1f(offsetUniform, -(ColorConstants.interpolateEased(progress, 0, layout.halfWidth * 2.0f, duration) - layout.halfWidth));
                    break;
                case 126:
                    glUniform1f(modeUniform, 6.0f);
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, 2, duration) - 1);
                    break;
                case 127:
                    glUniform1f(modeUniform, 7.0f);
                    // The threshold on |x| grows from 0, so the kept region opens outward from the
                    // vertical centre line.
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, screen.aspectRatio, duration));
                    break;
                case 128:
                    glUniform1f(modeUniform, 8.0f);
                    glUniform1f(offsetUniform, ColorConstants.interpolate(progress, 0, 1f, duration));
                    break;
                // Unlisted modes set neither mode nor offset, yet the effect is enabled below with
                // whatever values the program already holds.
                default:
                    break;
            }

            glUniform1f(effectEnabledUniform, 1);
            if(control.getMotionType() == 9){
                glUniform1f(flagUniform, 1);
            }else {
                glUniform1f(flagUniform, 0);
            }


        } else {
            // Without animation, modes 115 and 112 place the edge where their animated sweep
            // starts (interpolated value 0); every other mode disables the cut.
            if (mode == 115){
                glUniform1f(modeUniform, 3.0f);
                glUniform1f(effectEnabledUniform, 1);
                float[] xxtemp = control.getPivot();
                glUniform1f(offsetUniform, - (xxtemp[0] * 2 - xxtemp[1]));
            } else if (mode == 112){
                glUniform1f(modeUniform, 0.0f);
                glUniform1f(effectEnabledUniform, 1);
                float[] xxtemp2 = control.getPivot();
                glUniform1f(offsetUniform, xxtemp2[0] * screen.aspectRatio * 2 - xxtemp2[1] * screen.aspectRatio);
            } else {
                glUniform1f(effectEnabledUniform, 0);
            }
        }

        int type = control.getStyle();
        // Style 601 passes the layout half-width and half-height, and style 606 passes the first
        // pivot value mapped to the ±aspectRatio x range.
        if (type == 601) {
            float[] temp1 = {layout.halfWidth, layout.halfHeight};
            glUniform1f(typeUniform, 1);
            glUniform1fv(pointsUniform, temp1.length, temp1, 0);
        } else if (type == 606) {
            float[] temp1 = new float[2];
            float[] xxtemp2 = control.getPivot();
            temp1[0] = xxtemp2[0] * screen.aspectRatio * 2 - screen.aspectRatio;
            temp1[1] = 0;
            glUniform1f(typeUniform, 4);
            glUniform1fv(pointsUniform, temp1.length, temp1, 0);
        } else {
            glUniform1f(typeUniform, 0);
        }

        // setting effect parameters
        {
            // The segment alpha at local time multiplies the output alpha together with the cut
            // mask.
            glUniform1f(progressUniform, control.getAlpha(time - control.getDelay()));
        }

        // multiply the matrices
        float[] viewModel = new float[16];
        // The intermediate product goes into a separate array because multiplyMM must not write
        // into an input it is reading.
        Matrix.multiplyMM(viewModel, 0, view, 0, model, 0);
        Matrix.multiplyMM(matrix, 0, projection, 0, viewModel, 0);

        // set the transform matrices
        glUniformMatrix4fv(modelUniform, 1, false, model, 0);
        glUniformMatrix4fv(projectionUniform, 1, false, matrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends source-over by source alpha, while the destination alpha channel is added
        // to.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // draw the quad
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("CoverShader");
    }
}
