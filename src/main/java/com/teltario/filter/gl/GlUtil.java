/*
 * Compiles and links GLSL shaders into a program object for the current GL context, and holds two
 * preset 4x4 matrices. Compile and link failures become RuntimeExceptions carrying GL's info log,
 * and any shader made along the way is deleted on those failure paths.
 */
package com.teltario.filter.gl;

import android.opengl.GLES30;
import android.opengl.Matrix;

public class GlUtil {

    private static final String TAG = "e";

    static final float IDENTITY_MATRIX[];
    private static final float[] FLIP_MATRIX;

    static {
        IDENTITY_MATRIX = new float[16];
        Matrix.setIdentityM( IDENTITY_MATRIX, 0 );
        // The flip matrix is the identity scaled by -1 on y, which mirrors coordinates top to
        // bottom.
        FLIP_MATRIX = new float[16];
        Matrix.setIdentityM( FLIP_MATRIX, 0 );
        Matrix.scaleM( FLIP_MATRIX, 0, 1, -1, 1 );
    }

    private static int compileShader( int shaderType, String source ) {
        int shader = GLES30.glCreateShader( shaderType );
        // glCreateShader gives 0 on failure; that 0 is returned unchanged, and createProgram turns
        // it into an exception.
        if( shader != 0 ) {
            GLES30.glShaderSource( shader, source );
            GLES30.glCompileShader( shader );
            int[] compiled = new int[1];
            GLES30.glGetShaderiv( shader, GLES30.GL_COMPILE_STATUS, compiled, 0 );
            if( compiled[ 0 ] == 0 ) {
                String info = "Could not compile shader " + shaderType + ":\n" + GLES30.glGetShaderInfoLog( shader );
                GLES30.glDeleteShader( shader );
                throw new RuntimeException( info );
            }
        }
        return shader;
    }

    public static int createProgram( String vertexSource, String fragmentSource ) {
        int vertexShader = compileShader( android.opengl.GLES30.GL_VERTEX_SHADER, vertexSource );
        if( vertexShader == 0 ) {
            throw new RuntimeException(
                    "Load vertex shader failed, shader:\n" + vertexSource );
        }

        int pixelShader;
        try {
            // A fragment compile error must still free the vertex shader that already compiled
            // before the exception goes on.
            pixelShader = compileShader( android.opengl.GLES30.GL_FRAGMENT_SHADER, fragmentSource );
        } catch( RuntimeException e ) {
            GLES30.glDeleteShader( vertexShader );
            throw e;
        }
        if( pixelShader == 0 ) {
            GLES30.glDeleteShader( vertexShader );
            throw new RuntimeException(
                    "Load fragment shader failed, shader:\n" + fragmentSource );
        }

        int program = GLES30.glCreateProgram( );
        if( program != 0 ) {
            GLES30.glAttachShader( program, vertexShader );
            GLES30.glAttachShader( program, pixelShader );
            GLES30.glLinkProgram( program );
            // Deleting the shaders right after linking only flags them; GL frees them when the
            // program is deleted, so no handle needs keeping.
            GLES30.glDeleteShader( vertexShader );
            GLES30.glDeleteShader( pixelShader );
            int[] linkStatus = new int[1];
            GLES30.glGetProgramiv( program, GLES30.GL_LINK_STATUS, linkStatus, 0 );
            if( linkStatus[ 0 ] != GLES30.GL_TRUE ) {
                String info = "Could not create program:\n" + GLES30.glGetProgramInfoLog( program );
                GLES30.glDeleteProgram( program );
                throw new RuntimeException( info );
            }
        } else {
            // If glCreateProgram gives 0, both shaders are freed and 0 is returned without an
            // exception.
            GLES30.glDeleteShader( vertexShader );
            GLES30.glDeleteShader( pixelShader );
        }
        return program;
    }
}
