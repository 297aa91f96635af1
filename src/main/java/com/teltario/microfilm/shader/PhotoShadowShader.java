/*
 * Draws one element's texture with a drop shadow, in two blended passes that share one GL program.
 * draw() looks up the active TransitionControl for the element's elapsed time and returns early
 * when there is none. Otherwise it derives alpha, zoom and a shadow quad sized from the layout's
 * scale and the screen aspect ratio. The first pass uploads one of two pre-filled translucent
 * bitmaps to the shared bitmap slot and draws it over the layout's quad vertices. The second pass
 * samples the element's texture, with optional overlay mixing, over the computed shadow quad. Both
 * passes use the MVP matrix, which is built once per call.
 */
package com.teltario.microfilm.shader;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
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

/**
 * Every handle field is resolved once by name in the constructor against the program built there,
 * so these names must stay identical to the GLSL identifiers in VERTEX_SHADER and FRAGMENT_SHADER.
 */
public class PhotoShadowShader extends BaseShader {

    /**
     * Shadow images for landscape and portrait layouts, filled once in the constructor and
     * uploaded to the GPU again on every draw.
     */
    private Bitmap mHorizontalBitmap;
    private Bitmap mVerticalBitmap;
    /**
     * Long-side pixel lengths of the two bitmaps; draw() halves the chosen one and uses it as the
     * divisor for the shadow insets.
     */
    private int mHorizontalSize;
    private int mVerticalSize;

    private int mProgramHandle;
    private int mPositionHandle;
    private int mTextureHandle;
    private int mTexCoordHandle;
    private int mShadowOffsetHandle;
    private int mIntensityHandle;
    private int mAlphaHandle;
    private int mMvpMatrixHandle;
    private int mSecondTextureHandle;
    private int mShadowSizeHandle;
    private int mLightDirectionHandle;
    private int mShadowStrengthHandle;

    /**
     * Shared render state that supplies the aspect ratio, the shadow and overlay texture slots,
     * the texture manager and the screen size.
     */
    private ScreenInfo mRenderState;

    /**
     * Scratch matrix rewritten on each draw; after the two multiplies it holds projection * view *
     * model, or projection * view * shadow matrix on the zoom path.
     */
    private float mMvpMatrix[];
    @Override
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix,
            TextureSlot textureSlot, ElementLayout elementLayout, int fboType) {
        // Each later per-segment query (alpha, zoom, shadow matrix) is passed this time minus the
        // segment's delay, so segments animate from their own start.
        long currentTime = elementLayout.transform.elapsed();
        TransitionControl transitionControl = elementLayout.projection
                .findSegment(currentTime);
        // With no active segment for this time, nothing is drawn and no GL state is touched.
        if (transitionControl == null) {
            return;
        }

        float alpha = transitionControl.getAlpha(currentTime - transitionControl.getDelay());

        GLES20.glUseProgram(mProgramHandle);

        GLES20.glActiveTexture(textureSlot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot.textureId);
        // The layer value selects the zoomed-crop path below; any value other than 601 keeps the
        // layout's own texture coordinates and the caller's model matrix.
        int displayMode = transitionControl.getLayer();
        FloatBuffer texCoords = elementLayout.quadTexCoords;
        FloatBuffer vertices = elementLayout.quadVertices;

        float fakeZoom = transitionControl.getZoom(currentTime - transitionControl
                .getDelay());
        // Move the crop center so that the crop window stays inside the texture
        float texCenterX = elementLayout.centerX;
        float texCenterY = elementLayout.centerY;
        // Each check slides the center back by the amount the window overflows. Example: centerX
        // 0.1 and width 0.4 give a left edge of -0.1, so texCenterX becomes 0.2 and the window
        // spans 0 to 0.4. When a window is wider than 1, both X branches fire and the right-edge
        // one wins, because each starts from the original center.
        if (elementLayout.centerX - elementLayout.width / 2f < 0f) {
            texCenterX = elementLayout.centerX
                    + Math.abs(elementLayout.centerX - elementLayout.width / 2f);
        }
        if (elementLayout.centerX + elementLayout.width / 2f > 1f) {
            texCenterX = elementLayout.centerX
                    - Math.abs(elementLayout.centerX + elementLayout.width / 2f - 1f);
        }
        if (elementLayout.centerY - elementLayout.height / 2f < 0f) {
            texCenterY = elementLayout.centerY
                    + Math.abs(elementLayout.centerY - elementLayout.height / 2f);
        }
        if (elementLayout.centerY + elementLayout.height / 2f > 1f) {
            texCenterY = elementLayout.centerY
                    - Math.abs(elementLayout.centerY + elementLayout.height / 2f - 1f);
        }
        float[] tex_coordinate;

        Bitmap shadowBitmap;
        float shadowSize = 0.0f;
        // Shadow half-extents: the width is the aspect-corrected X scale less 6% of the Y scale,
        // and the height is 94% of the Y scale. Example: scaleX*aspectRatio 1.6 and scaleY 1 give
        // 1.54 by 0.94.
        float shadowWidth = (elementLayout.scaleX * mRenderState.aspectRatio - (elementLayout.scaleY * 0.06f));
        float shadowHeight = (elementLayout.scaleY) * 0.94f;
        // A layout at least as wide as it is tall, after aspect correction, takes the landscape
        // bitmap; ties also go to landscape.
        if (elementLayout.scaleX * mRenderState.aspectRatio >= elementLayout.scaleY) {
            shadowBitmap = mHorizontalBitmap;
            shadowSize = mHorizontalSize * 0.5f;
        } else {
            shadowBitmap = mVerticalBitmap;
            shadowSize = mVerticalSize * 0.5f;
        }
        // The insets grow with scaleY and shrink as the bitmap grows. With size 160, shadowSize is
        // 80, so scaleY 1 gives 0.0625 on the left and bottom and 0.2 on the right and top, which
        // makes the quad asymmetric.
        float shadowDepth = elementLayout.scaleY * 5.0f / shadowSize;
        float shadowDepthW = elementLayout.scaleY * 16.0f / shadowSize;
        // The four corners are in triangle-strip order (bottom-left, bottom-right, top-left,
        // top-right), each with z 0. Continuing the example above: x runs from -1.4775 to 1.34 and
        // y from -0.8775 to 0.74.
        float shadow_coordinate[] = new float[12];
        shadow_coordinate[0] = -shadowWidth + shadowDepth;
        shadow_coordinate[1] = -shadowHeight + shadowDepth;
        shadow_coordinate[2] = 0.0f;
        shadow_coordinate[3] = shadowWidth - shadowDepthW;
        shadow_coordinate[4] = -shadowHeight + shadowDepth;
        shadow_coordinate[5] = 0.0f;
        shadow_coordinate[6] = -shadowWidth + shadowDepth;
        shadow_coordinate[7] = shadowHeight - shadowDepthW;
        shadow_coordinate[8] = 0.0f;
        shadow_coordinate[9] = shadowWidth - shadowDepthW;
        shadow_coordinate[10] = shadowHeight - shadowDepthW;
        shadow_coordinate[11] = 0.0f;
        FloatBuffer shadow_vertex = null;
        // GLES20 takes vertex data from a direct buffer in native byte order, at 4 bytes per
        // float; a new buffer is allocated on every draw.
        shadow_vertex = ByteBuffer.allocateDirect(shadow_coordinate.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        shadow_vertex.put(shadow_coordinate).position(0);
        // Only this layer with a zoom above 1 crops the texture and takes its model transform from
        // the segment; every other case keeps the caller's modelMatrix and the layout's texture
        // coordinates.
        if (displayMode == 601) {

            if (fakeZoom > 1) {
                // Crop window of width/zoom by height/zoom around the clamped center, with corners
                // in the same strip order as the vertices. Example: width and height 1, zoom 2 and
                // center 0.5 give 0.25 to 0.75 on both axes.
                float coordinate[] = new float[8];
                coordinate[0] = texCenterX - elementLayout.width / fakeZoom / 2f;
                coordinate[1] = texCenterY - elementLayout.height / fakeZoom / 2f;
                coordinate[2] = texCenterX + elementLayout.width / fakeZoom / 2f;
                coordinate[3] = texCenterY - elementLayout.height / fakeZoom / 2f;
                coordinate[4] = texCenterX - elementLayout.width / fakeZoom / 2f;
                coordinate[5] = texCenterY + elementLayout.height / fakeZoom / 2f;
                coordinate[6] = texCenterX + elementLayout.width / fakeZoom / 2f;
                coordinate[7] = texCenterY + elementLayout.height / fakeZoom / 2f;
                texCoords = ByteBuffer.allocateDirect(coordinate.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                texCoords.put(coordinate).position(0);
                // The caller's modelMatrix is ignored here; buildShadowMatrix supplies the
                // translation and the segment's transform at the segment-relative time.
                Matrix.multiplyMM(mMvpMatrix, 0, viewMatrix, 0,
                        buildShadowMatrix(transitionControl, currentTime - transitionControl.getDelay()), 0);
            } else {
                Matrix.multiplyMM(mMvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            }
        } else {
            Matrix.multiplyMM(mMvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        }

        // Prepends the projection; the clone keeps the output array from also being an input to
        // multiplyMM.
        Matrix.multiplyMM(mMvpMatrix, 0, projectionMatrix, 0, mMvpMatrix.clone(), 0);

        // Set shadow bitmap to GL texture
        TextureSlot shadowSlot = mRenderState.bitmapSlot;
        // bindAndConfigure binds the shared slot's texture on this unit, then texImage2D uploads
        // the chosen shadow bitmap into it on every draw.
        GLES20.glActiveTexture(shadowSlot.textureUnit);
        mRenderState.textureManager.bindAndConfigure(GLES20.GL_TEXTURE_2D,
                shadowSlot.textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, shadowBitmap, 0);
        // Sampler uniforms take a unit number, so shadowSlot.index must correspond to
        // shadowSlot.textureUnit selected above.
        GLES20.glUniform1i(mTextureHandle, shadowSlot.index);

        // Update texture coordinate
        tex_coordinate = new float[8];
        // These coordinates cover the whole bitmap, so the shadow image stretches over the full
        // quad whatever the crop or zoom.
        tex_coordinate[0] = 0.0f;
        tex_coordinate[1] = 0.0f;
        tex_coordinate[2] = 1.0f;
        tex_coordinate[3] = 0.0f;
        tex_coordinate[4] = 0.0f;
        tex_coordinate[5] = 1.0f;
        tex_coordinate[6] = 1.0f;
        tex_coordinate[7] = 1.0f;
        FloatBuffer tex_vertex;
        tex_vertex = ByteBuffer.allocateDirect(tex_coordinate.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        tex_vertex.put(tex_coordinate).position(0);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT,
                false, 0, tex_vertex);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);

        // Rewinds the buffer because GL reads from its current position; this first pass draws the
        // shadow bitmap over the layout's own quad vertices.
        elementLayout.quadVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                false, 0, elementLayout.quadVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glUniform1f(mAlphaHandle, alpha);
        // A strength of 1 makes the fragment shader skip the overlay mix for this pass.
        GLES20.glUniform1f(mShadowStrengthHandle, 1f);

        GLES20.glUniformMatrix4fv(mMvpMatrixHandle, 1, false, mMvpMatrix, 0);

        // Colour blends by source alpha, while the alpha channel is added (ONE, ONE), so
        // destination alpha accumulates across both passes.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE,
                GLES20.GL_ONE
        );
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);  // Disable blending after drawing shadow

        // Second pass: the sampler switches back to the element's texture, which was bound to its
        // unit at the start of draw.
        GLES20.glUniform1i(mTextureHandle, textureSlot.index);
        float overlayIntensity = 0f;
        // Overlay mixing needs both the overlay flag and a cached bitmap under key 5; otherwise an
        // intensity of 0 leaves the colour unchanged.
        if (mRenderState.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(mRenderState.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRenderState.overlaySlot.textureId);
            GLES20.glUniform1i(mSecondTextureHandle, mRenderState.overlaySlot.index);
            overlayIntensity = mRenderState.getOverlayAlpha();
            GLES20.glUniform1f(mIntensityHandle, overlayIntensity);
        } else {
            GLES20.glUniform1f(mIntensityHandle, 0.0f);
        }
        // A disabled segment with positive easing sends the easing value and its RGB colour;
        // otherwise size 0 is sent, and the colour uniform keeps whatever value was last uploaded
        // to this program.
        int order = transitionControl.getEasing();
        if (!transitionControl.isEnabled() && order > 0) {
            float color[] = transitionControl.getColor();
            GLES20.glUniform1f(mShadowSizeHandle, order);
            GLES20.glUniform3f(mLightDirectionHandle, color[0], color[1], color[2]);
        } else {
            GLES20.glUniform1f(mShadowSizeHandle, 0.0f);
        }
        // texCoords is either the layout's quadTexCoords or the zoom crop built above, and it is
        // paired here with the shadow-quad positions.
        texCoords.position(0);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT,
                false, 0, texCoords);

        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        shadow_vertex.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                false, 0, shadow_vertex);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform1f(mAlphaHandle, alpha);

        GLES20.glUniform2f(mShadowOffsetHandle, mRenderState.screenWidth,
                mRenderState.screenHeight);
        // A strength of 0 enables the overlay mix in the fragment shader for this pass.
        GLES20.glUniform1f(mShadowStrengthHandle, 0f);
        GLES20.glUniformMatrix4fv(mMvpMatrixHandle, 1, false, mMvpMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA,
                GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE,
                GLES20.GL_ONE
        );
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("PhotoShadowShader");
    }

    /**
     * Builds a new 4x4 matrix each call. It starts as the identity, is translated by the segment's
     * X and Y at the given time (the caller passes time relative to the delay), and is then passed
     * to applyTransform, whose result is returned.
     */
    public float[] buildShadowMatrix(TransitionControl transitionControl, long currentTime){
        float mShadowMatrix[] = new float[16];
        Matrix.setIdentityM(mShadowMatrix, 0);
        Matrix.translateM(mShadowMatrix, 0, transitionControl.getX(currentTime), transitionControl.getY(currentTime), 0.0f);
        return transitionControl.applyTransform(mShadowMatrix, currentTime);
    }
    private static final String VERTEX_SHADER =
            texturedVertexShader("mMvpMatrixHandle", "mPositionHandle", "mTexCoordHandle");

    /**
     * Samples the bound texture and, when the strength is below 0.5, mixes in the second texture
     * by the intensity; the output alpha is the texture alpha times the alpha uniform.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D mTextureHandle;\n" +
            "uniform float mAlphaHandle;\n" +
            "uniform float mShadowStrengthHandle;\n" +
            "uniform sampler2D mSecondTextureHandle;\n" +
            "uniform float mIntensityHandle;\n" +
            "uniform float mShadowSizeHandle;\n" +
            "uniform vec3 mLightDirectionHandle;\n" +
            "uniform vec2 mShadowOffsetHandle;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(mTextureHandle, vTexCoord);\n" +
            "    if (mShadowStrengthHandle < 0.5) {\n" +
            "        color.rgb = mix(color.rgb, texture2D(mSecondTextureHandle, vTexCoord).rgb, mIntensityHandle);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * mAlphaHandle);\n" +
            "}\n";

    /**
     * Builds the program and resolves each handle using the identifiers from the GLSL sources;
     * these GL calls require a current GL context on the calling thread.
     */
    public PhotoShadowShader(MicroMovieActivity activity, ScreenInfo mRenderState) {
        super(activity);
        this.mRenderState = mRenderState;
        mProgramHandle = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "mPositionHandle");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgramHandle, "mTexCoordHandle");
        mTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "mTextureHandle");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgramHandle, "mAlphaHandle");
        mShadowStrengthHandle = GLES20.glGetUniformLocation(mProgramHandle, "mShadowStrengthHandle");
        mMvpMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "mMvpMatrixHandle");
        mSecondTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "mSecondTextureHandle");
        mIntensityHandle = GLES20.glGetUniformLocation(mProgramHandle, "mIntensityHandle");
        mShadowSizeHandle = GLES20.glGetUniformLocation(mProgramHandle, "mShadowSizeHandle");
        mLightDirectionHandle = GLES20.glGetUniformLocation(mProgramHandle, "mLightDirectionHandle");
        mShadowOffsetHandle = GLES20.glGetUniformLocation(mProgramHandle, "mShadowOffsetHandle");
        mMvpMatrix = new float[16];
        // The shadows are half-transparent black, 16:9 for landscape layouts and 9:16 for
        // portrait ones.
        mHorizontalSize = 160;
        mVerticalSize = 160;
        // With integer math, 160*9/16 = 90, so the bitmaps are 160x90 and 90x160 pixels.
        mHorizontalBitmap = Bitmap.createBitmap(mHorizontalSize, mHorizontalSize * 9 / 16, Bitmap.Config.ARGB_8888);
        mHorizontalBitmap.eraseColor(0x80000000);
        mVerticalBitmap = Bitmap.createBitmap(mVerticalSize * 9 / 16, mVerticalSize, Bitmap.Config.ARGB_8888);
        mVerticalBitmap.eraseColor(0x80000000);
    }


    /**
     * Creates no GL program and fills no bitmaps: every handle stays 0, and mRenderState,
     * mMvpMatrix and both bitmaps stay null.
     */
    protected PhotoShadowShader() {
        super(null);
    }
}
