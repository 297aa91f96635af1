/*
 * Draws one layout element as a grid of (N+1)×(N+1) vertices with OpenGL ES 2.0, where N is the
 * layout's GRID_SEGSIZE. The transition control found for the layout's elapsed time picks three
 * things: a layer mode (crop-zoom, scissor clip, or shader-side discard band), an optional
 * page-curl bend of the vertex columns, and an optional diagonal reveal that hides grid cells by
 * rewriting the index list. draw starts from the layout's own mesh buffers. It replaces the vertex
 * or index buffer with one built by buildVertices, buildVerticesMirrored or buildIndices when a
 * curve type asks for it, then uploads uniforms and issues one indexed draw. The curvePivot field
 * carries the bend position from draw into the vertex builders, so it must be set before they run.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GridShader extends BaseShader {
    /**
     * Mesh buffers bound at draw time. draw first points them at the layout's meshVertices,
     * meshTexCoords and meshIndices, then may replace them with buffers built in this class, so
     * their contents only last until the next draw.
     */
    FloatBuffer vertexBuffer;
    FloatBuffer texCoordBuffer;
    ShortBuffer indexBuffer;

    private ScreenInfo renderConfig;
    /**
     * Column position, in grid-column units (0..N, scaled by aspect ratio), where the curl starts.
     * draw writes it just before calling buildVertices or buildVerticesMirrored, which read it for
     * every vertex.
     */
    private float curvePivot;
    
    private int mvpMatrixHandle;
    private int projectionHandle;
    private int textureHandle;
    private int secondTextureHandle;
    
    private int positionHandle;
    private int texCoordHandle;
    
    private int progressHandle;
    private int resolutionHandle;
    
    private int alphaHandle;
    private int modeHandle;
    private int paramArrayHandle;
    
    /**
     * Scratch 4×4 matrix reused on every draw. It holds mv×proj (or mv×model), then scene×that,
     * before upload to mvpMatrixHandle.
     */
    private float[] modelViewMatrix;
    
    private int programHandle;
    /**
     * The three names passed here are the attribute and uniform names the constructor queries, so
     * they must stay in step with those lookups.
     */
    private static final String VERTEX_SHADER =
            texturedVertexShader("mvpMatrixHandle", "positionHandle", "texCoordHandle");

    /**
     * gl_FragCoord is mapped to a -1..1 screen range using resolutionHandle. When modeHandle is
     * above 3.5 (modes 4 and 5), fragments whose x (mode 4) or y (mode 5) lies outside
     * paramArrayHandle[0..1] are discarded. The base texture is then mixed toward the second
     * texture by alphaHandle, so alpha 0 yields the base color and alpha 1 the overlay's RGB,
     * always keeping the base alpha.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D textureHandle;\n" +
            "uniform sampler2D secondTextureHandle;\n" +
            "uniform float alphaHandle;\n" +
            "uniform float modeHandle;\n" +
            "uniform float paramArrayHandle[2];\n" +
            "uniform float progressHandle;\n" +
            "uniform vec2 resolutionHandle;\n" +
            "uniform mat4 projectionHandle;\n" +
            "void main() {\n" +
            "    vec2 screen = gl_FragCoord.xy / resolutionHandle * 2.0 - 1.0;\n" +
            "    float edge = modeHandle > 4.5 ? screen.y : screen.x;\n" +
            "    if (modeHandle > 3.5 && (edge < paramArrayHandle[0] || edge > paramArrayHandle[1])) {\n" +
            "        discard;\n" +
            "    }\n" +
            "    vec4 color = texture2D(textureHandle, vTexCoord);\n" +
            "    color.rgb = mix(color.rgb, texture2D(secondTextureHandle, vTexCoord).rgb, alphaHandle);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a);\n" +
            "}\n";

    /**
     * Compiles and links the program, then caches every attribute and uniform location by the same
     * identifiers the GLSL source declares. This needs a current GL context on the calling thread.
     */
    public GridShader(MicroMovieActivity activity, ScreenInfo renderConfig) {
        super(activity);
        this.renderConfig = renderConfig;
        programHandle = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(programHandle, "positionHandle");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "texCoordHandle");
        textureHandle = GLES20.glGetUniformLocation(programHandle, "textureHandle");
        secondTextureHandle = GLES20.glGetUniformLocation(programHandle, "secondTextureHandle");
        alphaHandle = GLES20.glGetUniformLocation(programHandle, "alphaHandle");
        modeHandle = GLES20.glGetUniformLocation(programHandle, "modeHandle");
        paramArrayHandle = GLES20.glGetUniformLocation(programHandle, "paramArrayHandle");
        progressHandle = GLES20.glGetUniformLocation(programHandle, "progressHandle");
        resolutionHandle = GLES20.glGetUniformLocation(programHandle, "resolutionHandle");
        projectionHandle = GLES20.glGetUniformLocation(programHandle, "projectionHandle");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "mvpMatrixHandle");
        modelViewMatrix = new float[16];
    }

    
    /**
     * Creates an instance with no program and no render config. Every handle stays 0 and
     * renderConfig stays null; draw dereferences renderConfig, so drawing relies on the public
     * constructor.
     */
    protected GridShader() {
        super(null);
    }
    
    /**
     * Rebuilds vertexBuffer as a row-major grid with row i at y = 1 - 2i/N and column j at x from
     * -aspect to +aspect. Columns on one side of curvePivot are bent into a curl: att 1 bends
     * columns with j > curvePivot, and any other att bends columns with j < curvePivot.
     */
    public void buildVertices(ScreenInfo renderConfig, ElementLayout layout, int att) {
        float[] vertices = new float[(layout.GRID_SEGSIZE+1)*(layout.GRID_SEGSIZE+1)*3];//x,y,z      
        for (int i = 0; i <= layout.GRID_SEGSIZE; i++) {
            for (int j = 0; j <= layout.GRID_SEGSIZE; j++) {
                int pos = (i * (layout.GRID_SEGSIZE+1) + j) * 3;
                float x = 0, y = 0, z = 0;
                // The sine term pulls a bent column's x back toward the pivot, and the (1 - cos)
                // term lifts its y, so the sheet appears to roll up past the pivot.
                if (att == 1) {                    
                    if (j > curvePivot) {
                        // With N=10, aspect=1, curvePivot=5 and j=7: d=2, sin(0.2)·0.4≈0.0795, so
                        // x≈(0.5+0.0795)·2-1≈0.159 instead of the flat 0.4. y rises by (1-cos
                        // 0.2)·0.4≈0.008.
                        x = (float) (curvePivot / layout.GRID_SEGSIZE + Math.sin(0.1f * (j - curvePivot)) * 0.4f) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f + (float) ((1.0 - Math.cos(0.1f * (j - curvePivot))) * 0.4f);
                        z = 0.0f;
                    } else {
                        // Flat column. j=N/2 lands on x=0, and i=0 is the top edge y=1.
                        x = ((float) j / layout.GRID_SEGSIZE) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f;
                        z = 0.0f;
                    }
                } else {
                    // Here j - curvePivot is negative, so the sine term places bent columns left
                    // of the pivot. The cosine term still lifts y, because cos is even.
                    if (j < curvePivot) {
                        x = (float) (curvePivot / layout.GRID_SEGSIZE + Math.sin(0.1f * (j - curvePivot)) * 0.4f) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f + (float) ((1.0 - Math.cos(0.1f * (j - curvePivot))) * 0.4f);
                        z = 0.0f;
                    } else {
                        x = ((float) j / layout.GRID_SEGSIZE) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f;
                        z = 0.0f;
                    }
                }
                vertices[pos + 0] = x;
                vertices[pos + 1] = y;
                vertices[pos + 2] = z;
            }
        }
        // clear only resets position and limit on the previous buffer, which may be the layout's
        // own mesh. The new buffer replaces the field reference below.
        if (vertexBuffer != null) {
            vertexBuffer.clear();
        }
        // GLES20.glVertexAttribPointer with a client-side Buffer needs a direct buffer in native
        // byte order. Each float is 4 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }
    
    /**
     * Same vertex layout and curl formulas as buildVertices, including the meaning of att and the
     * use of curvePivot. draw calls this one for curve types 2111 and 2112.
     */
    public void buildVerticesMirrored(ScreenInfo renderConfig, ElementLayout layout, int att) {
        float[] vertices = new float[(layout.GRID_SEGSIZE+1)*(layout.GRID_SEGSIZE+1)*3];//x,y,z      
        for (int i = 0; i <= layout.GRID_SEGSIZE; i++) {
            for (int j = 0; j <= layout.GRID_SEGSIZE; j++) {
                int pos = (i * (layout.GRID_SEGSIZE+1) + j) * 3;
                float x = 0, y = 0, z = 0;
                if (att == 1) {                    
                    if (j > curvePivot) {
                        x = (float) (curvePivot / layout.GRID_SEGSIZE + Math.sin(0.1f * (j - curvePivot)) * 0.4f) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f + (float) ((1.0 - Math.cos(0.1f * (j - curvePivot))) * 0.4f);
                        z = 0.0f;
                    } else {
                        x = ((float) j / layout.GRID_SEGSIZE) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f;
                        z = 0.0f;
                    }
                } else {
                    if (j < curvePivot) {
                        x = (float) (curvePivot / layout.GRID_SEGSIZE + Math.sin(0.1f * (j - curvePivot)) * 0.4f) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f + (float) ((1.0 - Math.cos(0.1f * (j - curvePivot))) * 0.4f);
                        z = 0.0f;
                    } else {
                        x = ((float) j / layout.GRID_SEGSIZE) * renderConfig.aspectRatio * 2 - renderConfig.aspectRatio;
                        y = -(float) i / layout.GRID_SEGSIZE * 2.0f + 1.0f;
                        z = 0.0f;
                    }
                }
                vertices[pos + 0] = x;
                vertices[pos + 1] = y;
                vertices[pos + 2] = z;
            }
        }
        if (vertexBuffer != null) {
            vertexBuffer.clear();
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }
    
    /**
     * Fills an index list of N·N cells, two triangles each: (r1, r1+1, r2) and (r1+1, r2+1, r2),
     * where r1 is the cell's top-left vertex and r2 the vertex below it. Hidden cells get six
     * zeros, a degenerate triangle at vertex 0 that rasterizes nothing, so the draw count stays
     * N·N·6.
     */
    public void buildIndices(ElementLayout layout, int att, int attValue) {
        // Vertex indices reach (N+1)²-1 and are cast to short, so they stay correct only while N ≤
        // 180 (181²-1 = 32760 fits in a short, 182²-1 does not).
        short[] indices = new short[layout.GRID_SEGSIZE*layout.GRID_SEGSIZE*6];
        switch (att) {
        // Cases 2115 and 2116 keep the cells on or above the anti-diagonal i+j = attValue,
        // counting from the top-left corner.
        case 2115:           
            for (int i = 0; i < layout.GRID_SEGSIZE; ++i) {
                for (int j = 0; j < layout.GRID_SEGSIZE; ++j) {
                    int startX = j;
                    int startY = i;
                    int endY = i + 1;
                    int iTemp = j + i * layout.GRID_SEGSIZE;
                    int texRow1 = startX + startY * (layout.GRID_SEGSIZE+1);
                    int texRow2 = startX + endY * (layout.GRID_SEGSIZE+1);
                    
                    // With N=10 and attValue=5, the kept cells are those with i+j in 0..5, which
                    // is 1+2+…+6 = 21 cells. attValue ≥ 2N-2 keeps all of them, and a negative
                    // value keeps none.
                    if (i + j <= attValue) {
                        indices[iTemp * 6 + 0] = (short) (texRow1);
                        indices[iTemp * 6 + 1] = (short) (texRow1+1);
                        indices[iTemp * 6 + 2] = (short) (texRow2);
                        indices[iTemp * 6 + 3] = (short) (texRow1+1);
                        indices[iTemp * 6 + 4] = (short) (texRow2+1);
                        indices[iTemp * 6 + 5] = (short) (texRow2);
                    } else {
                        // A zeroed cell becomes a degenerate triangle, so hiding it needs no
                        // change to the draw count.
                        indices[iTemp * 6 + 0] = 0;
                        indices[iTemp * 6 + 1] = 0;
                        indices[iTemp * 6 + 2] = 0;
                        indices[iTemp * 6 + 3] = 0;
                        indices[iTemp * 6 + 4] = 0;
                        indices[iTemp * 6 + 5] = 0;
                    }
                }
            }
            break;  
        case 2116:
            for (int i = 0; i < layout.GRID_SEGSIZE; ++i) {
                for (int j = 0; j < layout.GRID_SEGSIZE; ++j) {
                  int startX = j;
                  int startY = i;
                  int endY = i + 1;
                  int iTemp = j + i * layout.GRID_SEGSIZE;
                  int texRow1 = startX + startY * (layout.GRID_SEGSIZE+1);
                  int texRow2 = startX + endY * (layout.GRID_SEGSIZE+1);
                  
                  if (i + j <= attValue) {
                      indices[iTemp * 6 + 0] = (short) (texRow1);
                      indices[iTemp * 6 + 1] = (short) (texRow1+1);
                      indices[iTemp * 6 + 2] = (short) (texRow2);
                      indices[iTemp * 6 + 3] = (short) (texRow1+1);
                      indices[iTemp * 6 + 4] = (short) (texRow2+1);
                      indices[iTemp * 6 + 5] = (short) (texRow2);
                  } else {
                      indices[iTemp * 6 + 0] = 0;
                      indices[iTemp * 6 + 1] = 0;
                      indices[iTemp * 6 + 2] = 0;
                      indices[iTemp * 6 + 3] = 0;
                      indices[iTemp * 6 + 4] = 0;
                      indices[iTemp * 6 + 5] = 0;
                  }
                }
            }
            break;
        // Cases 2117 and 2118 invert the test: only cells with i+j > attValue are drawn, the
        // complement of 2115/2116 for the same attValue.
        case 2117:
            for (int i = 0; i < layout.GRID_SEGSIZE; ++i) {
                for (int j = 0; j < layout.GRID_SEGSIZE; ++j) {
                    int startX = j;
                    int startY = i;
                    int endY = i + 1;
                    int iTemp = j + i * layout.GRID_SEGSIZE;
                    int texRow1 = startX + startY * (layout.GRID_SEGSIZE+1);
                    int texRow2 = startX + endY * (layout.GRID_SEGSIZE+1);
                    
                    if (i + j <= attValue) {
                        indices[iTemp * 6 + 0] = 0;
                        indices[iTemp * 6 + 1] = 0;
                        indices[iTemp * 6 + 2] = 0;
                        indices[iTemp * 6 + 3] = 0;
                        indices[iTemp * 6 + 4] = 0;
                        indices[iTemp * 6 + 5] = 0;
                    } else {
                        indices[iTemp * 6 + 0] = (short) (texRow1);
                        indices[iTemp * 6 + 1] = (short) (texRow1+1);
                        indices[iTemp * 6 + 2] = (short) (texRow2);
                        indices[iTemp * 6 + 3] = (short) (texRow1+1);
                        indices[iTemp * 6 + 4] = (short) (texRow2+1);
                        indices[iTemp * 6 + 5] = (short) (texRow2);
                    }
                }
            }
            break;
        case 2118:
            for (int i = 0; i < layout.GRID_SEGSIZE; ++i) {
                for (int j = 0; j < layout.GRID_SEGSIZE; ++j) {
                  int startX = j;
                  int startY = i;
                  int endY = i + 1;
                  int iTemp = j + i * layout.GRID_SEGSIZE;
                  int texRow1 = startX + startY * (layout.GRID_SEGSIZE+1);
                  int texRow2 = startX + endY * (layout.GRID_SEGSIZE+1);
                  
                  if (i + j <= attValue) {
                      indices[iTemp * 6 + 0] = 0;
                      indices[iTemp * 6 + 1] = 0;
                      indices[iTemp * 6 + 2] = 0;
                      indices[iTemp * 6 + 3] = 0;
                      indices[iTemp * 6 + 4] = 0;
                      indices[iTemp * 6 + 5] = 0;
                  } else {
                      indices[iTemp * 6 + 0] = (short) (texRow1);
                      indices[iTemp * 6 + 1] = (short) (texRow1+1);
                      indices[iTemp * 6 + 2] = (short) (texRow2);
                      indices[iTemp * 6 + 3] = (short) (texRow1+1);
                      indices[iTemp * 6 + 4] = (short) (texRow2+1);
                      indices[iTemp * 6 + 5] = (short) (texRow2);
                  }
                }
            }
            break;
        // Any other att, including the 2 that draw passes when the control is disabled, ignores
        // attValue and emits the full grid.
        default:
            for (int i = 0; i < layout.GRID_SEGSIZE; ++i) {
                for (int j = 0; j < layout.GRID_SEGSIZE; ++j) {
                    int startX = j;
                    int startY = i;
                    int endY = i + 1;
                    int iTemp = j + i * layout.GRID_SEGSIZE;
                    int vRow1 = startX + startY * (layout.GRID_SEGSIZE+1);
                    int vRow2 = startX + endY * (layout.GRID_SEGSIZE+1);
                    
                    indices[iTemp * 6 + 0] = (short) (vRow1);
                    indices[iTemp * 6 + 1] = (short) (vRow1+1);
                    indices[iTemp * 6 + 2] = (short) (vRow2);
                    indices[iTemp * 6 + 3] = (short) (vRow1+1);
                    indices[iTemp * 6 + 4] = (short) (vRow2+1);
                    indices[iTemp * 6 + 5] = (short) (vRow2);
                }
            }
        }
        
        if (indexBuffer != null) {
            indexBuffer.clear();
        }
        // Allocated at 4 bytes per index in native order. glDrawElements reads GL_UNSIGNED_SHORT
        // from position 0, so only the first N·N·6 shorts are used.
        ByteBuffer bb = ByteBuffer.allocateDirect(indices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        indexBuffer = bb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
    }
    

    /**
     * One frame of the element. It looks up the active transition, binds the base and optional
     * overlay textures, and applies the layer mode. It then rebuilds geometry for curve types
     * 2111–2118, uploads matrices and uniforms, and draws with blending and optional scissoring,
     * undoing both afterward.
     */
    @Override
    public void draw(float[] projMatrix, float[] mvMatrix, float[] sceneMatrix, TextureSlot texSlot,
            ElementLayout layout, int curveType) {
        // Get control ptr of current transition
        long elapsed = layout.transform.elapsed();
        // Without an active segment at this time, the method returns before touching any GL state,
        // so nothing is drawn.
        TransitionControl ctrl = layout.projection.findSegment(elapsed);
        if (ctrl == null)
            return;
        
        // Type 2070 is reset to 0 when the control is disabled. Neither value matches a case of
        // the curve switch below, so the layout's mesh is used as is.
        if (curveType == 2070) {
            if (!ctrl.isEnabled()) {
                curveType = 0;
            }
        }

        // Select the program
        GLES20.glUseProgram(programHandle);

        // Set texture0
        GLES20.glActiveTexture(texSlot.textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texSlot.textureId);
        GLES20.glUniform1i(textureHandle, texSlot.index);

        // The overlay is bound only when the config enables it and the cache holds that bitmap.
        // Its alpha then drives the shader mix.
        if (renderConfig.isOverlayEnabled(true)
                && BitmapCache.getBitmap(5) != null) {
            GLES20.glActiveTexture(renderConfig.overlaySlot.textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderConfig.overlaySlot.textureId);
            GLES20.glUniform1i(this.secondTextureHandle, renderConfig.overlaySlot.index);
            GLES20.glUniform1f(alphaHandle, renderConfig.getOverlayAlpha());
        } else {
            // With alpha 0 the mix returns the base color, so the unset second sampler contributes
            // nothing.
            GLES20.glUniform1f(alphaHandle, 0);
        }

        // Start from the layout's mesh each frame. The curve cases below may swap in a rebuilt
        // vertex or index buffer, and case 601 may swap in new texture coordinates.
        vertexBuffer = layout.meshVertices;
        texCoordBuffer = layout.meshTexCoords;
        indexBuffer = layout.meshIndices;

        int attribute = ctrl.getLayer();
        float [] params = ctrl.getPivot();
        // Scale is sampled at the time since the control's delay. Values above 1 trigger the crop
        // in case 601, and texWidth and texHeight shrink as scale grows.
        float scale = ctrl.getScale(elapsed - ctrl.getDelay());
        float centerX = layout.centerX;
        float centerY = layout.centerY;
        // Half-extent of the visible texture window. With width 1 and scale 2, texWidth is 0.25.
        float texWidth = layout.width / scale / 2.0f;
        float texHeight = layout.height / scale / 2.0f;
        float clipLeft = -1;
        float clipRight = -1;
        float clipTop = -1;
        float clipBottom = -1;
        boolean scissor = false;
        switch (attribute) {
            // Zoom layer. When scale > 1, the whole texture is not shown; the grid samples a
            // window centered on (centerX, centerY) and moves by buildModelMatrix instead of using
            // projMatrix.
            case 601:
                GLES20.glUniform1f(modeHandle, 0);
                if (scale > 1.0f) {
                    // Zoomed in: crop the texture around the center
                    float[] texCoords = new float[(layout.GRID_SEGSIZE+1)*(layout.GRID_SEGSIZE+1)*2];
                    for (int i = 0; i <= layout.GRID_SEGSIZE; i++) {
                        for (int j = 0; j <= layout.GRID_SEGSIZE; j++) {
                            int pos = (i * (layout.GRID_SEGSIZE+1) + j) * 2;
                            // Column j spans centerX-texWidth..centerX+texWidth. With centerX 0.5
                            // and texWidth 0.25, u runs 0.25 to 0.75, and v runs from
                            // centerY+texHeight at the top row down to centerY-texHeight.
                            texCoords[pos] = centerX - texWidth + 2 * texWidth * j / layout.GRID_SEGSIZE;
                            texCoords[pos + 1] = centerY + texHeight - 2 * texHeight * i / layout.GRID_SEGSIZE;
                        }
                    }
                    texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    texCoordBuffer.put(texCoords).position(0);
                    // In the zoomed case the model matrix, built from the control's position and
                    // rotation, takes projMatrix's place in the product.
                    Matrix.multiplyMM(modelViewMatrix, 0, mvMatrix, 0,
                            buildModelMatrix(ctrl, elapsed - ctrl.getDelay()), 0);
                } else {
                    Matrix.multiplyMM(modelViewMatrix, 0, mvMatrix, 0, projMatrix, 0);
                }
                break;
            case 602:
                // Horizontal clip
                GLES20.glUniform1f(modeHandle, 0);
                // Pivot values in -1..1 are mapped to a 0..1 screen fraction, so -0.5 becomes
                // 0.25. Values above 1 clamp to 1, and values below -1 leave the -1 sentinel,
                // which the scissor step reads as "no clip on this side".
                if (params[0] >= -1 && params[0] <= 1) {
                    clipLeft = (params[0] + 1) / 2;
                } else if (params[0] > 1) {
                    clipLeft = 1;
                }
                if (params[1] >= -1 && params[1] <= 1) {
                    clipRight = (params[1] + 1) / 2;
                } else if (params[1] > 1) {
                    clipRight = 1;
                }
                scissor = true;
                Matrix.multiplyMM(modelViewMatrix, 0, mvMatrix, 0, projMatrix, 0);
                break;
            case 603:
                // Vertical clip
                GLES20.glUniform1f(modeHandle, 0);
                // Same mapping as case 602, applied to the bottom and top edges. In range the
                // argument is already non-negative, so abs leaves it unchanged.
                if (params[0] >= -1 && params[0] <= 1) {
                    clipBottom = Math.abs((params[0] - (-1)) / 2);
                } else if (params[0] > 1) {
                    clipBottom = 1;
                }
                if (params[1] >= -1 && params[1] <= 1) {
                    clipTop = Math.abs((params[1] - (-1)) / 2);
                } else if (params[1] > 1) {
                    clipTop = 1;
                }
                scissor = true;
                Matrix.multiplyMM(modelViewMatrix, 0, mvMatrix, 0, projMatrix, 0);
                break;
            // Mode 4 makes the fragment shader discard pixels whose screen x falls outside the two
            // pivot values, on the -1..1 scale.
            case 604:
                GLES20.glUniform1f(modeHandle, 4);
                GLES20.glUniform1fv(paramArrayHandle, params.length, params, 0);
                Matrix.multiplyMM(modelViewMatrix, 0, mvMatrix, 0, projMatrix, 0);
                break;
            // Mode 5 applies the same discard band to screen y instead of x.
            case 605:
                GLES20.glUniform1f(modeHandle, 5);
                GLES20.glUniform1fv(paramArrayHandle, params.length, params, 0);
                Matrix.multiplyMM(modelViewMatrix, 0, mvMatrix, 0, projMatrix, 0);
                break;
            default:
                {
                    GLES20.glUniform1f(modeHandle, 0);
                    Matrix.multiplyMM(modelViewMatrix, 0, mvMatrix, 0, projMatrix, 0);
                }
                break;
        }
        
        // Curve types 2111–2114 move the curl pivot across the grid with the control's progress t
        // = (elapsed - delay)/duration and rebuild vertices. Types 2115–2118 turn t into a
        // diagonal threshold and rebuild indices.
        switch (curveType) {
        case 2111:
            if (ctrl.isEnabled()) {
                // The pivot grows with t. With aspect 1 and N=10 it goes 0→10; larger aspect
                // ratios subtract (aspect-1)·N, so the pivot starts below 0. Att 1 bends the
                // columns past the pivot.
                curvePivot = (((float) elapsed - ctrl.getDelay()) / ctrl.getDuration()) * layout.GRID_SEGSIZE * renderConfig.aspectRatio - ((renderConfig.aspectRatio - 1) * layout.GRID_SEGSIZE);
            } else {
                // Pivot N leaves no column with j > N to bend, so a disabled control gives a flat
                // sheet.
                curvePivot = layout.GRID_SEGSIZE;
            }
            buildVerticesMirrored(renderConfig, layout, 1);
            break;
        case 2112:
            if (ctrl.isEnabled()) {
                // The pivot falls from N·aspect toward 0 as t grows, and att 2 bends columns left
                // of it. When disabled, pivot 0 bends none.
                curvePivot = (layout.GRID_SEGSIZE - ((float) elapsed - ctrl.getDelay()) / ctrl.getDuration() * layout.GRID_SEGSIZE) * renderConfig.aspectRatio;
            } else {
                curvePivot = 0;
            }
            buildVerticesMirrored(renderConfig, layout, 2);
            break;
        case 2113:
            if (ctrl.isEnabled()) {
                // Like 2111 but driven by the remaining fraction 1 - t, so the pivot moves the
                // other way.
                curvePivot = (ctrl.getDuration() - ((float) elapsed - ctrl.getDelay())) / ctrl.getDuration() * layout.GRID_SEGSIZE * renderConfig.aspectRatio - ((renderConfig.aspectRatio - 1) * layout.GRID_SEGSIZE);
            } else {
                curvePivot = layout.GRID_SEGSIZE;
            }
            buildVertices(renderConfig, layout, 1);
            break;
        case 2114:
            if (ctrl.isEnabled()) {
                // Like 2112 but driven by 1 - t, so the pivot rises from 0 to N·aspect.
                curvePivot = (layout.GRID_SEGSIZE - (ctrl.getDuration() - ((float) elapsed - ctrl.getDelay())) / ctrl.getDuration() * layout.GRID_SEGSIZE) * renderConfig.aspectRatio;
            } else {
                curvePivot = 0;
            }
            buildVertices(renderConfig, layout, 2);
            break;
        case 2115:
            if (ctrl.isEnabled()) {
                // Threshold = 2N·t·aspect - (aspect-1)·N, truncated toward zero. With N=10 and
                // aspect 1, t=0.5 gives 10 and t=1 gives 20, which keeps every cell.
                buildIndices(layout, 2115,
                        (int) ((layout.GRID_SEGSIZE*2) * (((float) elapsed - ctrl.getDelay()) / ctrl.getDuration()) * renderConfig.aspectRatio - ((renderConfig.aspectRatio - 1) * layout.GRID_SEGSIZE)));
            } else {
                // A disabled control draws the full grid through buildIndices' default case.
                buildIndices(layout, 2,
                        layout.GRID_SEGSIZE*2);
            }
            break;
        case 2116:
            if (ctrl.isEnabled()) {
                // Threshold 2N minus the 2115 value, so the kept top-left region shrinks as t
                // grows. With aspect 1 it falls from 20 (all cells) to 0 (one cell).
                buildIndices(layout, 2116,
                        (layout.GRID_SEGSIZE*2) - (int) ((layout.GRID_SEGSIZE*2) * (((float) elapsed - ctrl.getDelay()) / ctrl.getDuration()) * renderConfig.aspectRatio - ((renderConfig.aspectRatio - 1) * layout.GRID_SEGSIZE)));
            } else {
                buildIndices(layout, 2,
                        layout.GRID_SEGSIZE*2);
            }
            break;
        case 2117:
            if (ctrl.isEnabled()) {
                // The same falling threshold as 2116 with the inverted test, so cells appear from
                // the bottom-right as t grows. At t=1 all cells except the top-left one are drawn.
                buildIndices(layout, 2117,
                        (layout.GRID_SEGSIZE*2) - (int) ((layout.GRID_SEGSIZE*2) * (((float) elapsed - ctrl.getDelay()) / ctrl.getDuration()) * renderConfig.aspectRatio - ((renderConfig.aspectRatio - 1) * layout.GRID_SEGSIZE)));
            } else {
                buildIndices(layout, 2,
                        layout.GRID_SEGSIZE*2);
            }
            break;
        case 2118:
            if (ctrl.isEnabled()) {
                // The same rising threshold as 2115 with the inverted test, so drawn cells vanish
                // toward the bottom-right corner as t grows.
                buildIndices(layout, 2118,
                        (int) ((layout.GRID_SEGSIZE*2) * (((float) elapsed - ctrl.getDelay()) / ctrl.getDuration()) * renderConfig.aspectRatio - ((renderConfig.aspectRatio - 1) * layout.GRID_SEGSIZE)));
            } else {
                buildIndices(layout, 2,
                        layout.GRID_SEGSIZE*2);
            }
            break;
        }
        // Link texture buffer to texCoord handle
        texCoordBuffer.position(0);
        // Two floats per vertex. The tex-coord buffer must hold (N+1)² pairs to match the vertex
        // grid.
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // Link vertex buffer to position handle
        vertexBuffer.position(0);
        // Three floats (x, y, z) per vertex, in the same row-major order as the index list.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Set transition parameters
        GLES20.glUniform1f(progressHandle, ctrl.getProgress(elapsed - ctrl.getDelay()));
        // The fragment shader divides gl_FragCoord by this, so the -1..1 mapping for modes 4 and 5
        // holds only when these are the viewport's pixel size.
        GLES20.glUniform2f(resolutionHandle, renderConfig.screenWidth, renderConfig.screenHeight);

        // Prepends the scene transform. The clone is needed because Matrix.multiplyMM's result is
        // undefined when the output array is also an input.
        Matrix.multiplyMM(modelViewMatrix, 0, sceneMatrix, 0, modelViewMatrix.clone(), 0);
        
        // projMatrix is uploaded on its own as well. The combined mvp used for positions was built
        // above.
        GLES20.glUniformMatrix4fv(projectionHandle, 1, false, projMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, modelViewMatrix, 0);

        // blend on
        GLES20.glEnable(GLES20.GL_BLEND);
        // For case 602 clipBottom stays -1, so the test depends on clipLeft; for case 603 it
        // depends on clipBottom. The unused axis is then opened to the full 0..1 range before
        // converting to pixels.
        if (scissor) {
            if (clipLeft >= 0 || clipBottom >= 0) {
                if (attribute == 602) {
                    clipBottom = 0;
                    clipTop = 1;
                } else {
                    clipLeft = 0;
                    clipRight = 1;
                }
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // Fractions are turned into pixels with +0.5 then truncation. A 1080-pixel width
                // with clip 0.25..0.75 gives x 270 and width 540.
                GLES20.glScissor((int)(renderConfig.screenWidth * clipLeft + 0.5f),
                        (int)(renderConfig.screenHeight * clipBottom + 0.5f), 
                        (int)(renderConfig.screenWidth * (clipRight - clipLeft) + 0.5f), 
                        (int)(renderConfig.screenHeight * (clipTop - clipBottom) + 0.5f));
            }
        }
        // Color uses standard source-over alpha. The alpha channel adds source and destination
        // alpha (ONE, ONE).
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);

        // Draw grid triangles
        indexBuffer.position(0);

        // Always draws all N·N·6 indices. Hidden cells are the zeroed degenerate triangles, so the
        // index buffer must hold at least that many entries.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, layout.GRID_SEGSIZE * layout.GRID_SEGSIZE * 6,
                GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        // The scissor test and blending are switched off again so later draws are not clipped or
        // blended by this element's state.
        if (scissor) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("GridShader");
    }
    
    /**
     * Returns translate(x, y) × rotate, so vertices are rotated first and then moved. Motion type
     * 1, 2 or 3 picks the x, y or z axis, with the angle in degrees as Matrix.rotateM expects; any
     * other type gives translation only. The elapsed argument is already relative to the control's
     * delay.
     */
    public float[] buildModelMatrix(TransitionControl ctrl, long elapsed) {
        float[] transMatrix = new float[16];
        Matrix.setIdentityM(transMatrix, 0);

        Matrix.translateM(transMatrix, 0, ctrl.getX(elapsed), ctrl.getY(elapsed), 0);

        // Fill model matrix by rotation angle
        switch (ctrl.getMotionType()) {
        case 1:
            Matrix.rotateM(transMatrix, 0, ctrl.getRotation(elapsed), 1, 0, 0);
            break;
        case 2:
            Matrix.rotateM(transMatrix, 0, ctrl.getRotation(elapsed), 0, 1, 0);
            break;
        case 3:
            Matrix.rotateM(transMatrix, 0, ctrl.getRotation(elapsed), 0, 0, 1);
            break;
        default:
            break;
        }
        return transMatrix;
    }
}
