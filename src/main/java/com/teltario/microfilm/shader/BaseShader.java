/*
 * Supplies what every shader subclass shares: GLSL vertex-shader source assembled from string
 * pieces, compiling and linking into a GL program, GL error reporting through the activity, and a
 * helper that places points on a circle. A subclass passes a vertex source and its own fragment
 * source to buildProgram in its constructor, then looks up attribute and uniform locations by the
 * names used in those sources. It renders in draw(), which ShaderManager.draw reaches by shader
 * type.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.teltario.microfilm.layout.ElementLayout;
import com.teltario.microfilm.media.TextureManager.TextureSlot;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.util.ResourceUtil;

public abstract class BaseShader {
    private static final String TAG = "Shader";

    /** Places the quad by mvpUniform and hands its texture coordinates to the fragment shader as vTexCoord. */
    protected static final String TEXTURED_VERTEX_SHADER =
            texturedVertexShader("mvpUniform", "positionAttrib", "texCoordAttrib");

    /** The same vertex shader under the uniform and attribute names that a shader's draw() sets. */
    protected static String texturedVertexShader(String mvp, String position, String texCoord) {
        return vertexShader(mvp, position, texCoord, "", "");
    }

    /** As texturedVertexShader, also handing the position after the model matrix on as vPosition. */
    protected static String modelPositionVertexShader(String mvp, String model, String position, String texCoord) {
        return vertexShader(mvp, position, texCoord,
                "uniform mat4 " + model + ";\n" + "varying vec2 vPosition;\n",
                "    vPosition = (" + model + " * " + position + ").xy;\n");
    }

    /**
     * Inserts declarations right after the mvp uniform and body just before gl_Position is
     * written, so passing two empty strings yields the plain textured shader. The names given here
     * must match the subclass's location lookups, since GL finds attributes and uniforms by name.
     */
    private static String vertexShader(String mvp, String position, String texCoord, String declarations, String body) {
        return "uniform mat4 " + mvp + ";\n" +
                declarations +
                "attribute vec4 " + position + ";\n" +
                "attribute vec2 " + texCoord + ";\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                "    vTexCoord = " + texCoord + ";\n" +
                body +
                "    gl_Position = " + mvp + " * " + position + ";\n" +
                "}\n";
    }

    /**
     * Used for resource strings and for error reporting in checkGlError; the subclasses' protected
     * no-argument constructors pass null here.
     */
    protected MicroMovieActivity activity;

    public BaseShader(MicroMovieActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads a string resource through the application context rather than the activity itself.
     */
    protected String loadString(int id) {
        return ResourceUtil.getString(activity.getApplicationContext(), id);
    }

    /**
     * glGetError returns and clears one recorded error flag per call, so only one error is logged
     * and reported here even if several are pending; any error also triggers
     * activity.showProcessError.
     */
    protected void checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            activity.showProcessError();
        }
    }

    /**
     * Compiles and links a program from GLSL sources; failures are logged and reported like GL
     * errors.
     */
    protected int buildProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int vertexId = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexId);
        GLES20.glAttachShader(program, fragmentId);
        GLES20.glLinkProgram(program);
        // Deleting after linking only marks the shader objects for deletion; GL keeps them while
        // they stay attached to the program.
        GLES20.glDeleteShader(vertexId);
        GLES20.glDeleteShader(fragmentId);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; the handle is returned either way, and the caller gets no
        // failure value.
        if (status[0] == 0) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        checkGlError("buildProgram");
        return program;
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Compile failures are only logged and the handle is returned regardless; linking a shader
        // that did not compile then fails in buildProgram as well.
        if (status[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Spreads points evenly on a circle of the given radius around the texture centre, as x, y
     * pairs.
     */
    protected static void spread(float[] points, float radius) {
        // Example: an 8-element array gives 4 points at 0°, 90°, 180° and 270°, and with radius
        // 0.25 they are (0.75, 0.5), (0.5, 0.75), (0.25, 0.5), (0.5, 0.25). An empty array writes
        // nothing, and an odd length leaves the last element untouched.
        int count = points.length / 2;
        for (int i = 0; i < count; i++) {
            double angle = 2 * Math.PI * i / count;
            points[2 * i] = 0.5f + radius * (float) Math.cos(angle);
            points[2 * i + 1] = 0.5f + radius * (float) Math.sin(angle);
        }
    }

    /**
     * modelView, camera and projection are the matrices a subclass combines into its MVP, slot
     * names the texture to sample, and effect is the value passed through from ShaderManager.draw.
     */
    public abstract void draw(float[] modelView, float[] camera, float[] projection,
                              TextureSlot slot, ElementLayout element, int effect);

}
