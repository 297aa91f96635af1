package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.teltario.microfilm.app.ScreenInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.effect.TransitionControl;
import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.BitmapCache;
import com.teltario.microfilm.media.TextureManager.TextureSlot;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** OpenGL ES 2.0 shader renderer for a photo or an image.
 *  The photo is drawn over a quad in a color and can be zoomed by narrowing
 *  its texture coordinates.
 */
public class PhotoRenderer extends BaseShader {

	private ScreenInfo settings;

	private int program;
	/** Uniform locations for manipulating vertex position **/
	private int mvpLocation;
	private int progressLocation;
	private int modeLocation; // 1.0 for the color pass, 0.0 for the photo pass
	/** Uniform locations for texture photo **/
	private int textureLocation;
	private int overlayTextureLocation;
	private int overlayAlphaLocation;
	/** Uniform location for border color **/
	private int colorLocation;
	private int resolutionLocation;
	
	/** Attribute locations **/
	private int positionAttrib;
	private int texCoordAttrib;
	
	// Additional matrices.
    private float[] mvpMatrix;
    private static final String VERTEX_SHADER =
            texturedVertexShader("mvpLocation", "positionAttrib", "texCoordAttrib");

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform vec3 colorLocation;\n" +
            "uniform float progressLocation;\n" +
            "uniform float modeLocation;\n" +
            "uniform sampler2D textureLocation;\n" +
            "uniform sampler2D overlayTextureLocation;\n" +
            "uniform float overlayAlphaLocation;\n" +
            "uniform vec2 resolutionLocation;\n" +
            "void main() {\n" +
            "    if (modeLocation > 0.5) {\n" +
            "        gl_FragColor = vec4(colorLocation, progressLocation);\n" +
            "    } else {\n" +
            "        vec4 color = texture2D(textureLocation, vTexCoord);\n" +
            "        color.rgb = mix(color.rgb, texture2D(overlayTextureLocation, vTexCoord).rgb, overlayAlphaLocation);\n" +
            "        gl_FragColor = vec4(color.rgb, color.a * progressLocation);\n" +
            "    }\n" +
            "}\n";

    public PhotoRenderer(MicroMovieActivity activity, ScreenInfo settings) {
        super(activity);
        this.settings = settings;
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoordAttrib");
        colorLocation = GLES20.glGetUniformLocation(program, "colorLocation");
        progressLocation = GLES20.glGetUniformLocation(program, "progressLocation");
        modeLocation = GLES20.glGetUniformLocation(program, "modeLocation");
        mvpLocation = GLES20.glGetUniformLocation(program, "mvpLocation");
        textureLocation = GLES20.glGetUniformLocation(program, "textureLocation");
        overlayTextureLocation = GLES20.glGetUniformLocation(program, "overlayTextureLocation");
        overlayAlphaLocation = GLES20.glGetUniformLocation(program, "overlayAlphaLocation");
        resolutionLocation = GLES20.glGetUniformLocation(program, "resolutionLocation");
        mvpMatrix = new float[16];
    }

    
    protected PhotoRenderer() {
        super(null);
    }
    
    /**
     * Draws in two passes with the same matrix: the full quad in a solid color with mode 1, then
     * the photo on the inset quad with mode 0. Nothing is drawn without a transition at the
     * current time.
     */
    @Override
    public void draw (float[] modelMatrix, float[] viewMatrix, float[] projectMatrix, TextureSlot textureSlot, ElementLayout layout, int layer) {
    	long time = layout.transform.elapsed();
    	TransitionControl transitionCtrl = layout.projection.findSegment(time);
		if (transitionCtrl == null) {
			return;
		}
		
    	float progress = transitionCtrl.getAlpha(time - transitionCtrl.getDelay());
    	
 		GLES20.glUseProgram(program);
 		
 		// Set the texture
 		GLES20.glActiveTexture(textureSlot.textureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot.textureId);
		
 		int transitionLayer = transitionCtrl.getLayer();
 		FloatBuffer textureCoordinateBuffer = layout.quadTexCoords;
 		
		// Texture coordinate window for zooming, kept inside the texture
		float scaleRate = transitionCtrl.getZoom(time - transitionCtrl.getDelay());
		float xOffset = layout.centerX;
		float yOffset = layout.centerY;
		
		// Shifts the window center so that center ± half size stays within 0 to 1, e.g. centerX
		// 0.1 and width 0.4 give xOffset 0.2. If both edges spill over, the later check wins.
		if (layout.centerX - layout.width/2.0f < 0.0f) {
			xOffset = layout.centerX + Math.abs(layout.centerX - layout.width/2.0f);
		}
		if (layout.centerX + layout.width/2.0f > 1.0f) {
			xOffset = layout.centerX - Math.abs(layout.centerX + layout.width/2.0f - 1.0f);
		}
		if (layout.centerY - layout.height/2.0f < 0.0f) {
			yOffset = layout.centerY + Math.abs(layout.centerY - layout.height/2.0f);
		}
		if (layout.centerY + layout.height/2.0f > 1.0f) {
			yOffset = layout.centerY - Math.abs(layout.centerY + layout.height/2.0f - 1.0f);
		}
		// Half size of the zoomed window: width 0.4 at zoom 2 gives 0.1, so x spans 0.1 to 0.3
		// around 0.2. The window is only used for zoom above 1, so it stays inside the clamped
		// one.
		float deltaX = layout.width/scaleRate/2.0f;
		float deltaY = layout.height/scaleRate/2.0f;
		
		// Vertices of the photo inside its colored quad
		float borderHalfWidth = layout.scaleX * settings.curveScale - layout.scaleY * 0.04f;
		float borderHalfHeight = layout.scaleY * 0.96f;
		float[] borderVertexArray = new float[] {-borderHalfWidth, -borderHalfHeight, 0.0f,
												 borderHalfWidth, -borderHalfHeight, 0.0f,
												 -borderHalfWidth, borderHalfHeight, 0.0f,
												 borderHalfWidth, borderHalfHeight, 0.0f};
 		// Client-side vertex arrays need a direct buffer in native byte order.
 		FloatBuffer borderVertexBuffer = ByteBuffer.allocateDirect(borderVertexArray.length * 4).
 				   order(ByteOrder.nativeOrder()).
 				   asFloatBuffer();
 		((Buffer) borderVertexBuffer.put(borderVertexArray)).position(0);
 		
 		// Only transition layer 601 zooming in uses narrowed texture coordinates and the
 		// transition's own matrix; otherwise layout.quadTexCoords and the caller's matrix are
 		// used.
 		if (transitionLayer == 601) {
 			if (scaleRate > 1.0f) {
				// Adjust the texture coordinate for zooming or translation
				float[] textureCoordinateArray = new float[8];
				int deltaIndex = 0;
				// Corners run bottom-left, bottom-right, top-left, top-right, matching
				// borderVertexArray for the triangle strip.
				textureCoordinateArray[deltaIndex++] = xOffset - deltaX;
				textureCoordinateArray[deltaIndex++] = yOffset - deltaY;
				textureCoordinateArray[deltaIndex++] = xOffset + deltaX;
				textureCoordinateArray[deltaIndex++] = yOffset - deltaY;
				textureCoordinateArray[deltaIndex++] = xOffset - deltaX;
				textureCoordinateArray[deltaIndex++] = yOffset + deltaY;
				textureCoordinateArray[deltaIndex++] = xOffset + deltaX;
				textureCoordinateArray[deltaIndex++] = yOffset + deltaY;

				textureCoordinateBuffer = ByteBuffer.allocateDirect(textureCoordinateArray.length * 4).
						   order(ByteOrder.nativeOrder()).
						   asFloatBuffer();
				((Buffer) textureCoordinateBuffer.put(textureCoordinateArray)).position(0);
				
 				// Use the transition's own model matrix
 				Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, buildPhotoMatrix(transitionCtrl, time - transitionCtrl.getDelay()), 0);
 			} else {
 				// Use the given model matrix
 				Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
 			}
 		} else {
 			// Use the given model matrix
			Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
 		}
		
		// Set the ModelViewProjection matrix for the shader
		float[] modelViewMatrix = mvpMatrix.clone();
		Matrix.multiplyMM(mvpMatrix, 0, projectMatrix, 0, modelViewMatrix, 0);

		int easing = transitionCtrl.getEasing();
		// White unless the transition is disabled and its easing is 13; only then is the
		// transition's color used.
		if (transitionCtrl.isEnabled() || easing != 13) {
			GLES20.glUniform3f(colorLocation, 1.0f, 1.0f, 1.0f);
		} else {
			float[] rgb = transitionCtrl.getColor();
			GLES20.glUniform3f(colorLocation, rgb[0], rgb[1], rgb[2]);
		}
		
		/** Draw the full quad in the color **/
		//Pass in the position information
		((Buffer) layout.quadVertices).position(0);
		GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, layout.quadVertices);
		GLES20.glEnableVertexAttribArray(positionAttrib);
		
		// Set the necessary uniform values
		GLES20.glUniform1f(progressLocation, progress);
		GLES20.glUniform1f(modeLocation, 1.0f);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
		// Draw the color quad
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
		
		/** Set the texture and the overlay **/
		GLES20.glUniform1i(textureLocation, textureSlot.index);
		if (settings.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
			GLES20.glActiveTexture(settings.overlaySlot.textureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, settings.overlaySlot.textureId);
			GLES20.glUniform1i(overlayTextureLocation, settings.overlaySlot.index);
			GLES20.glUniform1f(overlayAlphaLocation, settings.getOverlayAlpha());
		} else {
			GLES20.glUniform1f(overlayAlphaLocation, 0.0f);
		}
		
		/** Draw the photo inside the color quad **/
		((Buffer) textureCoordinateBuffer).position(0);
		GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureCoordinateBuffer);
		GLES20.glEnableVertexAttribArray(texCoordAttrib);
		// Pass in the position information
		((Buffer) borderVertexBuffer).position(0);
		// Positions now point at the inset quad, so the texture window maps onto it rather than
		// onto the color quad.
		GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, borderVertexBuffer);
		GLES20.glEnableVertexAttribArray(positionAttrib);
		// Set the necessary uniform values
		GLES20.glUniform1f(progressLocation, progress);
		GLES20.glUniform2f(resolutionLocation, settings.screenWidth, settings.screenHeight);
		GLES20.glUniform1f(modeLocation, 0.0f);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
		// Draw the photo with current texture unit
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
		
		checkGlError("PhotoShader");
	}
	
	/** Generates the model matrix for this photo to apply to OpenGL ES 2.0 shader
	 * @param transitionCtrl the transition that moves the photo
	 * @param time time since the transition started
	 * @return the model matrix
	 */
	public float[] buildPhotoMatrix(TransitionControl transitionCtrl, long time) {
		float[] modelMatrix = new float[16];
		
		Matrix.setIdentityM(modelMatrix, 0);
		// Move to the transition position
		Matrix.translateM(modelMatrix, 0, transitionCtrl.getX(time), transitionCtrl.getY(time), 0.0f);
		
		// Let the transition apply its own transform
		return transitionCtrl.applyTransform(modelMatrix, time);
	}

}
