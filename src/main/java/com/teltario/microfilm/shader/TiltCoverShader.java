/*
 * Draws one textured quad with OpenGL ES 2.0 and, for mirrored segments, hides part of it along a
 * diagonal line that moves with the segment's eased progress. draw() resolves the segment for the
 * elapsed time, binds the base texture and the optional overlay texture, then sets the cover
 * uniforms from effectType and the segment's easing. For segments whose layer is 601, it crops the
 * texture coordinates around a clamped centre and replaces the model matrix with buildTransform().
 * The fragment shader reads these uniforms to choose the diagonal's direction and side. The
 * constructor compiles the program and caches locations, so it needs a current GL context.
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
import com.teltario.microfilm.media.TextureManager.TextureSlot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TiltCoverShader extends BaseShader {
    private int programId;

    private int mvpMatrixUniform;
    private int modelMatrixUniform;
    private int positionAttrib;
    private int texCoordAttrib;
    private int textureUniform;
    private int opacityUniform;
    private int progressUniform;
    private int effectTypeUniform;
    private int flipUniform;
    private int brightnessUniform;

    private int resolutionUniform;

    private float[] combinedMatrix;
    /**
     * Receives projection * combinedMatrix; because it is a separate array, that multiply needs no
     * clone.
     */
    private final float[] mvpMatrix = new float[16];

    private int secondTextureUniform;
    private int fadeUniform;
    private ScreenInfo transitionEffect;


    @Override
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projMatrix,
                     TextureSlot textureSlot, ElementLayout elementLayout, final int effectType) {
        long time = elementLayout.transform.elapsed();

        TransitionControl transformData = elementLayout.projection.findSegment(time);

        // Returns before any GL call when no segment covers the current time.
        if (transformData == null)
            return;

        GLES20.glUseProgram(programId);

        // Background image Setting
        GLES20.glActiveTexture(textureSlot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot.textureId);
        GLES20.glUniform1i(textureUniform, textureSlot.index);

        // Bind the filter texture when a filter is active and its bitmap is available
        if (transitionEffect.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null)
        {
            GLES20.glActiveTexture(transitionEffect.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, transitionEffect.overlaySlot.textureId);
            GLES20.glUniform1i(secondTextureUniform, transitionEffect.overlaySlot.index);
            GLES20.glUniform1f(fadeUniform, transitionEffect.getOverlayAlpha());
        }
        else
        {
            GLES20.glUniform1f(fadeUniform, 0.f);
        }

        //tilt
        if(transformData.isMirrored()) {
            float brightness = transitionEffect.brightness;
            float progress = transformData.getProgress(time-transformData.getDelay());

            // The eased value from interpolate() is shifted down by 1; an eased value of 0.5 gives
            // a tilt of -0.5.
            float tilt = -1.f;
            float start = 0.f;
            float end = 2.f;
            tilt += ColorConstants.interpolate(transformData.getInterpolator(), progress, start, end, 1.f);

            // Effects 118 to 125 select shader variants 1 to 8
            switch (effectType)
            {
                case 118:
                    GLES20.glUniform1f(effectTypeUniform, 1);
                    break;
                case 119:
                    GLES20.glUniform1f(effectTypeUniform, 2);
                    break;
                case 120:
                    GLES20.glUniform1f(effectTypeUniform, 3);
                    break;
                case 121:
                    GLES20.glUniform1f(effectTypeUniform, 4);
                    break;
                case 122:
                    GLES20.glUniform1f(effectTypeUniform, 5);
                    break;
                case 123:
                    GLES20.glUniform1f(effectTypeUniform, 6);
                    break;
                case 124:
                    GLES20.glUniform1f(effectTypeUniform, 7);
                    break;
                case 125:
                    GLES20.glUniform1f(effectTypeUniform, 8);
                    break;
            }
            // Easing 9 sets the flip flag, which makes the shader negate the tilt and so sweep the
            // line the other way.
            if(transformData.getEasing() == 9 )
                GLES20.glUniform1f(flipUniform, 1.f);
            else
                GLES20.glUniform1f(flipUniform, 0.f);
            GLES20.glUniform1f(progressUniform, tilt);
            GLES20.glUniform1f(brightnessUniform, brightness);
        }
        else
        {
            // With effectTypeUniform at 0, the shader skips its cover block and draws the quad
            // unmasked.
            GLES20.glUniform1f(progressUniform, 0.f);
            GLES20.glUniform1f(brightnessUniform, 0.f);
            GLES20.glUniform1f(flipUniform, 0.f);
            GLES20.glUniform1f(effectTypeUniform, 0.f);
        }
        FloatBuffer uv = elementLayout.quadTexCoords;

        if (transformData.getLayer() == 601) {
            float zoomSize = transformData.getZoom(time-transformData.getDelay());
            float centerS = elementLayout.centerX;
            float centerT = elementLayout.centerY;
            // The four checks move the centre inward so a window of width by height around it
            // stays inside 0 to 1; a centerX of 0.1 with a width of 0.4 becomes 0.2.
            if (elementLayout.centerX - elementLayout.width / 2 < 0) {
                centerS = elementLayout.centerX + Math.abs(elementLayout.centerX - elementLayout.width / 2);
            }
            if (elementLayout.centerX + elementLayout.width / 2 > 1) {
                centerS = elementLayout.centerX - Math.abs(elementLayout.centerX + elementLayout.width / 2 - 1);
            }
            if (elementLayout.centerY - elementLayout.height / 2 < 0) {
                centerT = elementLayout.centerY + Math.abs(elementLayout.centerY - elementLayout.height / 2);
            }
            if (elementLayout.centerY + elementLayout.height / 2 > 1) {
                centerT = elementLayout.centerY - Math.abs(elementLayout.centerY + elementLayout.height / 2 - 1);
            }
            if(zoomSize > 1.f) {
                // top and left hold the s bounds, and bot and right hold the t bounds; a width of
                // 0.4 at zoom 2 around an s of 0.2 gives 0.1 to 0.3.
                float top = centerS - (elementLayout.width / zoomSize) / 2f;
                float bot = centerT - (elementLayout.height / zoomSize) / 2f;
                float left = centerS + (elementLayout.width / zoomSize) / 2f;
                float right = centerT + (elementLayout.height / zoomSize) / 2f;

                // Order matches the four-vertex triangle strip: (s0,t0), (s1,t0), (s0,t1),
                // (s1,t1).
                float[] multiUV = {
                        top, bot,
                        left, bot,
                        top, right,
                        left, right};
                uv = ByteBuffer.allocateDirect(multiUV.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

                uv.put(multiUV).position(0);
                // In the zoomed case, the model matrix sent as the model uniform is still the
                // caller's one, while the MVP uses buildTransform() instead.
                Matrix.multiplyMM(combinedMatrix, 0, viewMatrix, 0, buildTransform(transformData, time-transformData.getDelay()), 0);
            } else {
                // A zoom of 1 or less keeps the layout's own texture coordinates and the caller's
                // model matrix.
                Matrix.multiplyMM(combinedMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            }
        } else {
            Matrix.multiplyMM(combinedMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        }
        GLES20.glVertexAttribPointer(
                texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        FloatBuffer pos = elementLayout.quadVertices;
        pos.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, pos);
        GLES20.glEnableVertexAttribArray(positionAttrib);

        GLES20.glUniform1f(opacityUniform,
                transformData.getAlpha(time-transformData.getDelay()));
        GLES20.glUniform2f(resolutionUniform,transitionEffect.screenWidth, transitionEffect.screenHeight);

        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, combinedMatrix, 0);
        GLES20.glUniformMatrix4fv(modelMatrixUniform, 1, false, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // Four vertices in a triangle strip form the quad; no index buffer is used.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("TiltCoverShader");
    }

    /**
     * Translates by the segment's x and y at the given time, then rotates about the axis chosen by
     * the motion type. Because rotateM post-multiplies, vertices are rotated about their own
     * origin first and translated after. Any motion type other than 1, 2 or 3 yields translation
     * only.
     */
    public float[] buildTransform(TransitionControl transition, long time) {
        float[] resultMatrix = new float[16];
        Matrix.setIdentityM(resultMatrix, 0);
        Matrix.translateM(resultMatrix, 0, transition.getX(time),
                transition.getY(time), 0f);
        // Motion type 1, 2 and 3 rotate around the x, y and z axis
        switch (transition
                .getMotionType()) {
            case 1:
                Matrix.rotateM(resultMatrix, 0, transition.getRotation(time), 1f, 0f, 0f);
                break;
            case 2:
                Matrix.rotateM(resultMatrix, 0, transition.getRotation(time), 0f, 1f, 0f);
                break;
            case 3:
                Matrix.rotateM(resultMatrix, 0, transition.getRotation(time), 0f, 0f, 1f);
                break;
            default:
                break;
        }

        return resultMatrix;
    }
    private static final String VERTEX_SHADER =
            modelPositionVertexShader("mvpMatrixUniform", "modelMatrixUniform", "positionAttrib", "texCoordAttrib");

    /**
     * For types 1 to 8, corner = (type - 1) mod 4 picks the direction (1,1), (-1,1), (1,-1) or
     * (-1,-1), and types 5 to 8 invert which side stays visible. vPosition.x is scaled by height /
     * width to correct for aspect. A fragment stays visible when half its projection onto that
     * direction is at most the tilt. The shader also multiplies rgb by brightnessUniform in this
     * case, so a brightness of 0 would draw the visible part black.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vPosition;\n" +
            "uniform sampler2D textureUniform;\n" +
            "uniform sampler2D secondTextureUniform;\n" +
            "uniform float fadeUniform;\n" +
            "uniform float effectTypeUniform;\n" +
            "uniform float flipUniform;\n" +
            "uniform float progressUniform;\n" +
            "uniform float brightnessUniform;\n" +
            "uniform float opacityUniform;\n" +
            "uniform vec2 resolutionUniform;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureUniform, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(secondTextureUniform, vTexCoord).rgb, fadeUniform);\n" +
            "    if (effectTypeUniform > 0.5) {\n" +
            "        vec2 p = vec2(vPosition.x * resolutionUniform.y / resolutionUniform.x, vPosition.y);\n" +
            "        float corner = mod(effectTypeUniform - 1.0, 4.0);\n" +
            "        vec2 dir = vec2(mod(corner, 2.0) < 0.5 ? 1.0 : -1.0, corner < 1.5 ? 1.0 : -1.0);\n" +
            "        float edge = dot(p, dir) * 0.5;\n" +
            "        float tilt = flipUniform > 0.5 ? -progressUniform : progressUniform;\n" +
            "        float shown = step(edge, tilt);\n" +
            "        if (effectTypeUniform > 4.5) {\n" +
            "            shown = 1.0 - shown;\n" +
            "        }\n" +
            "        color.rgb *= brightnessUniform;\n" +
            "        color.a *= shown;\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * opacityUniform);\n" +
            "}\n";

    /**
     * The location strings must match the uniform and attribute names in both shader sources;
     * otherwise lookups return -1 and the matching glUniform calls have no effect.
     */
    public TiltCoverShader(MicroMovieActivity activity, ScreenInfo transitionEffect) {
        super(activity);
        this.transitionEffect = transitionEffect;
        programId = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(programId, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "texCoordAttrib");
        textureUniform = GLES20.glGetUniformLocation(programId, "textureUniform");
        secondTextureUniform = GLES20.glGetUniformLocation(programId, "secondTextureUniform");
        fadeUniform = GLES20.glGetUniformLocation(programId, "fadeUniform");
        effectTypeUniform = GLES20.glGetUniformLocation(programId, "effectTypeUniform");
        flipUniform = GLES20.glGetUniformLocation(programId, "flipUniform");
        progressUniform = GLES20.glGetUniformLocation(programId, "progressUniform");
        brightnessUniform = GLES20.glGetUniformLocation(programId, "brightnessUniform");
        opacityUniform = GLES20.glGetUniformLocation(programId, "opacityUniform");
        resolutionUniform = GLES20.glGetUniformLocation(programId, "resolutionUniform");
        modelMatrixUniform = GLES20.glGetUniformLocation(programId, "modelMatrixUniform");
        mvpMatrixUniform = GLES20.glGetUniformLocation(programId, "mvpMatrixUniform");
        combinedMatrix = new float[16];
    }


    /**
     * Builds no program and leaves transitionEffect null, so draw() depends on the public
     * constructor having run.
     */
    protected TiltCoverShader() {
        super(null);
    }
}
