/*
 * Draws one textured page element with OpenGL ES 2.0, blends in an overlay texture when one is
 * enabled, and can fold the page for mirrored transitions. draw finds the transition segment for
 * the layout's elapsed time and binds the textures and uniforms. It then picks the vertex buffer
 * and model matrix by layer and draws the grid as indexed triangles with blending. For layers 454
 * and 455 it rebuilds the grid's vertices on each call through rotationMatrix, which draw fills
 * before transformPoint reads it. Layers 450 to 453 instead take a model matrix from
 * buildPageMatrix, which rotates the flattened page about a pivot that depends on the layer.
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/** OpenGL ES 2.0 shader renderer for page curl effect.
 */
public class PageCurlRenderer extends BaseShader {

	/**
	 * Supplies the overlay slot and alpha, the screen size and the curveScale factor used for
	 * pivot offsets.
	 */
	private ScreenInfo settings;
	
	private int program;
	/** Uniform locations **/
	private int resolutionLocation;
	private int modelMatrixLocation;
	private int progressLocation;
	private int shadowLocation;
	/** Uniform locations for texture overlay **/
	private int overlayTextureLocation;
	private int overlayAlphaLocation;
	/** Texture, attribute and matrix locations **/
	private int textureLocation;
	private int positionAttrib;
	private int texCoordAttrib;
	private int mvpLocation;
	
	/**
	 * Reused on every draw to hold projection times view times model, so no matrix is allocated
	 * for it per frame.
	 */
	private float[] mvpMatrix;
	/**
	 * Written by draw for layers 454 and 455 and read by transformPoint, so it must be set before
	 * any vertex is transformed.
	 */
	private float[] rotationMatrix;
    /**
     * Built by the inherited helper from the same attribute and uniform names that the constructor
     * looks up, so a renamed string must change in both places.
     */
    private static final String VERTEX_SHADER =
            texturedVertexShader("mvpLocation", "positionAttrib", "texCoordAttrib");

    /**
     * The output depends only on the two textures, the overlay amount and progressLocation. An
     * overlay alpha of 0 leaves the page color unchanged, and progress scales the final alpha.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureLocation;\n" +
            "uniform sampler2D overlayTextureLocation;\n" +
            "uniform float overlayAlphaLocation;\n" +
            "uniform float shadowLocation;\n" +
            "uniform float progressLocation;\n" +
            "uniform vec2 resolutionLocation;\n" +
            "uniform mat4 modelMatrixLocation;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(textureLocation, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(overlayTextureLocation, vTexCoord).rgb, overlayAlphaLocation);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * progressLocation);\n" +
            "}\n";

    /**
     * Compiles the program, then caches every location, so that draw only has to set values.
     */
    public PageCurlRenderer(MicroMovieActivity activity, ScreenInfo settings) {
        super(activity);
        this.settings = settings;
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionAttrib = GLES20.glGetAttribLocation(program, "positionAttrib");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoordAttrib");
        textureLocation = GLES20.glGetUniformLocation(program, "textureLocation");
        overlayTextureLocation = GLES20.glGetUniformLocation(program, "overlayTextureLocation");
        overlayAlphaLocation = GLES20.glGetUniformLocation(program, "overlayAlphaLocation");
        shadowLocation = GLES20.glGetUniformLocation(program, "shadowLocation");
        progressLocation = GLES20.glGetUniformLocation(program, "progressLocation");
        resolutionLocation = GLES20.glGetUniformLocation(program, "resolutionLocation");
        modelMatrixLocation = GLES20.glGetUniformLocation(program, "modelMatrixLocation");
        mvpLocation = GLES20.glGetUniformLocation(program, "mvpLocation");
        mvpMatrix = new float[16];
        rotationMatrix = new float[16];
    }

	
    /**
     * Builds no program and allocates no matrices, so every location stays 0 and both matrix
     * fields stay null.
     */
    protected PageCurlRenderer() {
        super(null);
    }

	/**
	 * Returns without drawing when no transition segment covers the current time. Otherwise it
	 * sets the texture, the overlay, the positions, the texture coordinates and the uniforms, then
	 * issues one indexed draw with blending on.
	 */
	@Override
	public void draw (float[] modelMatrix, float[] viewMatrix, float[] projectMatrix, TextureSlot textureSlot, ElementLayout layout, int layer) {
		long time = layout.transform.elapsed();
		TransitionControl transitionCtrl = layout.projection.findSegment(time);
		if (transitionCtrl == null) {
			return;
		}
		
		GLES20.glUseProgram(program);
		
		// Set the sample texture
		GLES20.glActiveTexture(textureSlot.textureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot.textureId);
		// The sampler uniform takes the slot's index, while glActiveTexture above takes its
		// texture-unit enum. The two must refer to the same unit.
		GLES20.glUniform1i(textureLocation, textureSlot.index);
		
		// Set the overlay
		if (settings.isOverlayEnabled(true) && BitmapCache.getBitmap(5) != null) {
			GLES20.glActiveTexture(settings.overlaySlot.textureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, settings.overlaySlot.textureId);
			GLES20.glUniform1i(overlayTextureLocation, settings.overlaySlot.index);
			GLES20.glUniform1f(overlayAlphaLocation, settings.getOverlayAlpha());
		} else {
			// Without an overlay the mix factor is forced to 0, so the shader's mix returns the
			// page color even if another texture is bound to that unit.
			GLES20.glUniform1f(overlayAlphaLocation, 0.0f);
		}
		
		// Page vertices: a curled grid for layers 454 and 455, the plain grid otherwise
		FloatBuffer texCoordBuffer = layout.gridTexCoords;
		// Only mirrored transitions reach the folding grid and the per-layer model matrices. The
		// others draw the stored grid with the caller's model matrix.
		if (transitionCtrl.isMirrored()) {
			FloatBuffer modifiedVertices = layout.gridVertices;
			
			// Layers 454 and 455 curl the page over its horizontal center line
			if (layer == 454 || layer == 455) {
				// Generate page curl vertices
				float curlDelay = 0.5f;
				// The fraction of the segment that has elapsed. For example, a delay of 200 and a
				// duration of 1000 at time 700 gives 0.5, which is exactly where the fold switches
				// halves.
				float progress = (float)(time - transitionCtrl.getDelay()) / transitionCtrl.getDuration();
				
				Matrix.setIdentityM(rotationMatrix, 0);
				// In the first half, each layer rotates about the x axis through a pivot line at y
				// = 1 (layer 454) or y = -1 (layer 455). The angle runs from -180 or +180 at
				// progress 0 down to 0 at progress 0.5.
				if (progress <= curlDelay) {
					if (layer == 454) {
						float curlRotation = 180.0f;
						// Matrix.translateM post-multiplies, so translate, rotate and translate
						// back rotates points about the line y = 1 rather than about the origin.
						Matrix.translateM(rotationMatrix, 0, 0.0f, 1.0f, 0.0f);
						Matrix.rotateM(rotationMatrix, 0, -180.0f + (progress * curlRotation/curlDelay), 1.0f, 0.0f, 0.0f);
						Matrix.translateM(rotationMatrix, 0, 0.0f, -1.0f, 0.0f);
					} else if (layer == 455) {
						float curlRotation = 180.0f;
						Matrix.translateM(rotationMatrix, 0, 0.0f, -1.0f, 0.0f);
						Matrix.rotateM(rotationMatrix, 0, 180.0f - (progress * curlRotation)/curlDelay, 1.0f, 0.0f, 0.0f);
						Matrix.translateM(rotationMatrix, 0, 0.0f, 1.0f, 0.0f);
					}
				} else {
					// In the second half the rotation is about the x axis through the origin. For
					// layer 454 at progress 0.75, the angle is -180 + 0.25 * 180 / 0.5 = -90.
					if (layer == 454) {
						float curlRotation = 180.0f;
						Matrix.rotateM(rotationMatrix, 0, -180.0f + ((progress - curlDelay) * curlRotation)/curlDelay, 1.0f, 0.0f, 0.0f);
					} else if (layer == 455) {
						float curlRotation = 180.0f;
						Matrix.rotateM(rotationMatrix, 0, 180.0f - ((progress - curlDelay) * curlRotation)/curlDelay, 1.0f, 0.0f, 0.0f);
					}
				}
				
				// Four corners of three floats per cell. Each cell is written in the order
				// bottom-left, bottom-right, top-left, top-right, with rows counted up from
				// -halfHeight.
				float[] gridVertexArray = new float[layout.gridColumns * layout.gridRows * 4 * 3];
				float cellWidth = layout.halfWidth * 2.0f / (float)layout.gridColumns;
				float cellHeight = layout.halfHeight * 2.0f / (float)layout.gridRows;
				int gridVertexIndex = 0;
				// A row index, not a coordinate. With 4 rows it is 2, so rows 0 and 1 form the
				// lower half and rows 2 and 3 the upper half.
				int verticalCenterLine = layout.gridRows / 2;
				for (int y = 0; y < layout.gridRows; y++) {
					for (int x = 0; x < layout.gridColumns; x++) {
						// Selects the half that is currently turning: for layer 454 the upper rows
						// in the first half and the lower rows afterwards, and the reverse for
						// layer 455. Only these cells go through rotationMatrix.
						if ((progress <= curlDelay && ((layer == 454 && y >= verticalCenterLine) ||
														(layer == 455 && y < verticalCenterLine))) ||
							(progress > curlDelay && ((layer == 454 && y < verticalCenterLine) ||
													  (layer == 455 && y >= verticalCenterLine)))) {

							float[] vertex0 = new float[] {-layout.halfWidth + x * cellWidth,
									  					   -layout.halfHeight + y * cellHeight,
									  					   0.0f, 1.0f};
							float[] newVertex0 = transformPoint(vertex0);
							gridVertexArray[gridVertexIndex++] = newVertex0[0];
							gridVertexArray[gridVertexIndex++] = newVertex0[1];
							gridVertexArray[gridVertexIndex++] = newVertex0[2];

							float[] vertex1 = new float[] {-layout.halfWidth + (x + 1) * cellWidth,
														   -layout.halfHeight + y * cellHeight,
														   0.0f, 1.0f};
							float[] newVertex1 = transformPoint(vertex1);
							gridVertexArray[gridVertexIndex++] = newVertex1[0];
							gridVertexArray[gridVertexIndex++] = newVertex1[1];
							gridVertexArray[gridVertexIndex++] = newVertex1[2];

							float[] vertex2 = new float[] {-layout.halfWidth + x * cellWidth,
														   -layout.halfHeight + (y + 1) * cellHeight,
														   0.0f, 1.0f};
							float[] newVertex2 = transformPoint(vertex2);
							gridVertexArray[gridVertexIndex++] = newVertex2[0];
							gridVertexArray[gridVertexIndex++] = newVertex2[1];
							gridVertexArray[gridVertexIndex++] = newVertex2[2];

							float[] vertex3 = new float[] {-layout.halfWidth + (x + 1) * cellWidth,
														   -layout.halfHeight + (y + 1) * cellHeight,
														   0.0f, 1.0f};
							float[] newVertex3 = transformPoint(vertex3);
							gridVertexArray[gridVertexIndex++] = newVertex3[0];
							gridVertexArray[gridVertexIndex++] = newVertex3[1];
							gridVertexArray[gridVertexIndex++] = newVertex3[2];
						} else if ((progress <= curlDelay && ((layer == 454 && y < verticalCenterLine) ||
														(layer == 455 && y >= verticalCenterLine)))) {
							// In the first half the other half's cells collapse to the origin.
							// Their triangles then have zero area and draw nothing.
							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;

							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;

							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;

							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;
							gridVertexArray[gridVertexIndex++] = 0.0f;
						} else {
							// In the second half the other half's cells lie flat at their
							// untransformed positions.
							gridVertexArray[gridVertexIndex++] = -layout.halfWidth + x * cellWidth;
							gridVertexArray[gridVertexIndex++] = -layout.halfHeight + y * cellHeight;
							gridVertexArray[gridVertexIndex++] = 0.0f;

							gridVertexArray[gridVertexIndex++] = -layout.halfWidth + (x + 1) * cellWidth;
							gridVertexArray[gridVertexIndex++] = -layout.halfHeight + y * cellHeight;
							gridVertexArray[gridVertexIndex++] = 0.0f;

							gridVertexArray[gridVertexIndex++] = -layout.halfWidth + x * cellWidth;
							gridVertexArray[gridVertexIndex++] = -layout.halfHeight + (y + 1) * cellHeight;
							gridVertexArray[gridVertexIndex++] = 0.0f;

							gridVertexArray[gridVertexIndex++] = -layout.halfWidth + (x + 1) * cellWidth;
							gridVertexArray[gridVertexIndex++] = -layout.halfHeight + (y + 1) * cellHeight;
							gridVertexArray[gridVertexIndex++] = 0.0f;
						}
					}
				}

				// A direct buffer in native byte order is needed because GL reads the vertex data
				// from client memory. Put advances the position, so the position is reset to 0
				// before use.
				modifiedVertices = ByteBuffer.allocateDirect(gridVertexArray.length * 4).
						   order(ByteOrder.nativeOrder()).
						   asFloatBuffer();
				((Buffer) modifiedVertices.put(gridVertexArray)).position(0);
			}
			
			// Pass in the position information
			((Buffer) modifiedVertices).position(0);
			GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, modifiedVertices);
			GLES20.glEnableVertexAttribArray(positionAttrib);
			
			// For these layers the local modelMatrix variable now points to a new array from
			// buildPageMatrix, and the caller's array is left untouched.
			if (layer == 450 || 
				layer == 451 ||
				layer == 452 ||
				layer == 453) {
				modelMatrix = buildPageMatrix(transitionCtrl, 
						layout.projection.getPosX(), layout.projection.getPosY(),
						time - transitionCtrl.getDelay(), layer);
			} else {
				// Writes the identity into the caller's array itself, so the caller sees that
				// change after draw returns.
				Matrix.setIdentityM(modelMatrix, 0);
			}
		} else {
			((Buffer) layout.gridVertices).position(0);
			GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, layout.gridVertices);
			GLES20.glEnableVertexAttribArray(positionAttrib);			
		}
		
		Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		// The view-times-model product is cloned because Matrix.multiplyMM gives undefined results
		// when the result array overlaps an input.
		Matrix.multiplyMM(mvpMatrix, 0, projectMatrix, 0, mvpMatrix.clone(), 0);
		
		// Pass in the texture coordinate information
		((Buffer) texCoordBuffer).position(0);
		GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(texCoordAttrib);
		// Set the necessary uniform values
		GLES20.glUniform1f(shadowLocation, 0.0f);
		// This alpha is what the fragment shader multiplies into the output alpha.
		GLES20.glUniform1f(progressLocation, transitionCtrl.getAlpha(time - transitionCtrl.getDelay()));
		GLES20.glUniform2f(resolutionLocation, settings.screenWidth, settings.screenHeight);
		GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, modelMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
		// Draw a photo with current texture unit
		GLES20.glEnable(GLES20.GL_BLEND);
		// Color uses standard alpha blending, while the alpha channel adds source and destination
		// alpha together.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		
		ShortBuffer indices;
		int triangleCount;
		if (layer == 454) {
			indices = layout.gridReverseIndices;
			// The value passed is an index count: 6 indices, or two triangles, per cell. Layer 454
			// alone reads the reversed index buffer.
			triangleCount = layout.gridColumns * layout.gridRows * 6;
		} else {
			indices = layout.gridIndices;
			triangleCount = layout.gridColumns * layout.gridRows * 6;
		}
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, triangleCount, GLES20.GL_UNSIGNED_SHORT, indices);
		GLES20.glDisable(GLES20.GL_BLEND);
		
		checkGlError("PageShader");
	}	
	
	/**
	 * Multiplies a homogeneous point by rotationMatrix and returns a new 4-float array. A null
	 * input yields all zeros.
	 */
	public float[] transformPoint(float[] vertex) {
		float[] newVertex = new float[4];
		if (vertex != null) {
			Matrix.multiplyMV(newVertex, 0, rotationMatrix, 0, vertex, 0);
		}
		return newVertex;
	}
	
	/** Generates the model matrix for this page to apply to OpenGL ES 2.0 shader
	 * @param transitionCtrl the transition that moves the page
	 * @param xOffset horizontal offset of the projection
	 * @param yOffset vertical offset of the projection
	 * @param time time since the transition started
	 * @param layer layer of the page, 450 to 453 are offset before rotating
	 * @return the model matrix
	 */
	public float[] buildPageMatrix(TransitionControl transitionCtrl, float xOffset, float yOffset, long time, int layer) {
		float[] modelMatrix = new float[16];
		
		Matrix.setIdentityM(modelMatrix, 0);
		// Move to the transition position
		Matrix.translateM(modelMatrix, 0, transitionCtrl.getX(time), transitionCtrl.getY(time), 0.0f);
		// Flatten the z axis
		Matrix.scaleM(modelMatrix, 0, 1.0f, 1.0f, 0.0f);
		// Offset of the rotation center for the layer
		float translateX = 0.0f;
		float translateY = 0.0f;
		
		// The pivot ends up at minus this offset. For example, for layer 451 with curveScale 1 and
		// xOffset 0.5, translateX is -0.5 and the page turns about x = 0.5.
		if (layer == 451) {
			translateX = -settings.curveScale*xOffset;
		} else if (layer == 450) {
			translateX = +settings.curveScale*xOffset;
		} else if (layer == 452) {
			translateY = -yOffset;
		} else if (layer == 453) {
			translateY = yOffset;
		}
		// Shifting by the negated offset, rotating, then shifting back moves the rotation center
		// off the origin. Because the z scale of 0 is applied after the rotation, the rotated page
		// is drawn flat.
		Matrix.translateM(modelMatrix, 0, -translateX, -translateY, 0.0f);
		
		// Rotate around the axis chosen by the transition
		switch (transitionCtrl.getMotionType()) {
			// Motion type 3 rotates about z, 1 about x and 2 about y. Any other value leaves the
			// page unrotated.
			case 3: {
				float rotationAngle = transitionCtrl.getRotation(time);
				Matrix.rotateM(modelMatrix, 0, rotationAngle, 0.0f, 0.0f, 1.0f);
				break;
			}
			case 1: {
				float rotationAngle = transitionCtrl.getRotation(time);
				Matrix.rotateM(modelMatrix, 0, rotationAngle, 1.0f, 0.0f, 0.0f);
				break;
			}
			case 2: {
				float rotationAngle = transitionCtrl.getRotation(time);
				Matrix.rotateM(modelMatrix, 0, rotationAngle, 0.0f, 1.0f, 0.0f);
				break;
			}
			default:
				break;
		}
		Matrix.translateM(modelMatrix, 0, translateX, translateY, 0.0f);
		
		return modelMatrix;
	}

}
